/*
 * Checks model bytes against an expected hash and size, comparing size first so the digest is only
 * computed when lengths match.
 */
package com.allelor.engine.ai

import java.security.MessageDigest

object AiModelIntegrity {
    /** 计算 SHA-256（小写 hex） */
    fun sha256Hex(bytes: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
        // string.
        return d.joinToString("") { "%02x".format(it) }
    }

    /** 校验字节：SHA-256 + size 双重匹配 */
    fun verify(bytes: ByteArray, spec: AiFileSpec): Boolean {
        if (bytes.size.toLong() != spec.size) return false
        return sha256Hex(bytes).equals(spec.sha256, ignoreCase = true)
    }

    fun verify(bytes: ByteArray, expectedSha256: String, expectedSize: Long): Boolean {
        if (bytes.size.toLong() != expectedSize) return false
        return sha256Hex(bytes).equals(expectedSha256, ignoreCase = true)
    }
}
