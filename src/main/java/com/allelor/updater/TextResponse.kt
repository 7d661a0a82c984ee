/*
 * Result of fetching manifest text: body plus final URL, or error code.
 */
package com.allelor.updater

/** 文本（manifest）获取结果。 */
sealed class TextResponse {
    data class Ok(val body: String, val finalUrl: String) : TextResponse()
    data class Failed(val code: UpdateErrorCode) : TextResponse()
}
