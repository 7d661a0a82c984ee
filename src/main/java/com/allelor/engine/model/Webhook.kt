/*
 * Immutable request description: url, Int method code (POST by default, otherwise METHOD_GET),
 * optional headers and body.
 */
package com.allelor.engine.model

data class Webhook(
    val url: String,
    val method: Int = METHOD_POST,
    val headers: String? = null,
    val body: String? = null,
    val distinct: Boolean = false,
) {
    companion object {
        const val METHOD_POST = 0
        const val METHOD_GET = 1
    }
}
