package com.allelor.updater

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * Akış/dosya üzerinde SHA-256 sindirimi ve hex dizesi yardımcısı.
 */
object Sha256 {

    fun newDigest(): MessageDigest = MessageDigest.getInstance("SHA-256")

    /** [MessageDigest] sonucundan küçük harf hex üretir. */
    fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking with 0xFF undoes sign extension, e.g. byte -1 becomes 255, written "ff".
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4])
            sb.append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /** [file] için SHA-256'ı (küçük harf hex) hesaplar. */
    @Throws(IOException::class)
    fun ofFile(file: File): String {
        val md = newDigest()
        FileInputStream(file).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                // Only a negative count ends the loop; a zero-length read adds nothing.
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    /** [input] için SHA-256'ı (küçük harf hex) hesaplar; akışı kapatmaz. */
    @Throws(IOException::class)
    fun ofStream(input: InputStream): String {
        // Reads to the end of the stream but leaves closing it to the caller, unlike ofFile.
        val md = newDigest()
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        return hex(md.digest())
    }

    private val HEX = "0123456789abcdef".toCharArray()
}
