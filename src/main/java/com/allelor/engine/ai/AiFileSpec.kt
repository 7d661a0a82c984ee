package com.allelor.engine.ai

/** manifest 单文件规约：sha256 + size。 */
data class AiFileSpec(val sha256: String, val size: Long)
