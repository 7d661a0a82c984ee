/*
 * Acknowledges a cache-clear command. toJson always writes ok, cleared and error, using JSON null
 * when there is no error.
 */
package com.allelor.capture.command

import org.json.JSONObject

data class CacheAck(override val ok: Boolean, val cleared: Int = 0,
                    override val error: String? = null) : CommandResult {
    override fun toJson(): JSONObject = JSONObject().put("ok", ok).put("cleared", cleared)
        .put(
            "error",
            if (error == null) org.json.JSONObject.NULL else error
        )
}
