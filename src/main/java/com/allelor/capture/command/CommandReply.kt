package com.allelor.capture.command

import org.json.JSONObject

/** 一次派发的结构化结果。 */
data class CommandReply(
    val cmd: String,
    val ok: Boolean,
    val error: String?,
    /** 回执 JSON。 */
    val json: JSONObject,
)
