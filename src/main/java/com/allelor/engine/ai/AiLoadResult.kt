/*
 * Because the class is sealed, a when over Loaded and Unavailable needs no else branch; detail
 * defaults to null.
 */
package com.allelor.engine.ai

/**
 * 类型化加载结果。
 * - [Loaded]：加载成功，携带 [AiBundle]。
 * - [Unavailable]：加载失败，携带错误码、原因与可选细节。
 */
sealed class AiLoadResult {
    data class Loaded(val bundle: AiBundle) : AiLoadResult()
    data class Unavailable(val errorCode: String, val reason: String, val detail: String? = null) : AiLoadResult()
}
