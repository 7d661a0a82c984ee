package com.allelor.updater

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Gerçek güncelleme dosya deposu — [rootDir] altında, versionCode başına bir
 * dizin kullanır. Ad düzeni:
 *     <rootDir>/<versionCode>/notifyzen-<sanitize(versionName)>.apk
 *
 *     - versionName temizlenir: harf, rakam, nokta, alt çizgi ve kısa çizgi
 *       dışındaki karakterler alt çizgiye çevrilir; baştaki/sondaki nokta, alt
 *       çizgi ve kısa çizgiler atılır, BOŞ kalırsa "app" kullanılır.
 */
class FileUpdateFileStore(private val rootDir: File) : UpdateFileStore {

    override fun apkPath(versionCode: Int, versionName: String): String {
        val versionDir = File(rootDir, versionCode.toString())
        // Checking isDirectory after a failed mkdirs accepts a directory that another caller
        // created in between.
        if (!versionDir.exists() && !versionDir.mkdirs() && !versionDir.isDirectory) {
            throw IOException("cannot create ${versionDir.absolutePath}")
        }
        // Sanitizing stops versionName from adding path separators, e.g. "1.2/../x" becomes
        // "1.2_.._x".
        val safe = sanitize(versionName)
        return File(versionDir, "notifyzen-$safe.apk").absolutePath
    }

    override fun exists(path: String): Boolean = File(path).isFile

    override fun size(path: String): Long = File(path).length()

    @Throws(FileNotFoundException::class)
    override fun openOutput(path: String): OutputStream =
        File(path).let { f ->
            f.parentFile?.let { p -> if (!p.exists()) p.mkdirs() }
            FileOutputStream(f)
        }

    override fun delete(path: String): Boolean {
        val f = File(path)
        // A missing file counts as deleted, so repeated deletes still return true.
        return !f.exists() || f.delete()
    }

    /** Mutlak yolun kök dizinin altında olup olmadığını önek karşılaştırmasıyla denetler. */
    override fun belongsToStore(path: String): Boolean {
        val root = rootDir.absoluteFile
        val candidate = File(path).absoluteFile
        // The trailing separator stops a sibling such as "<root>-old" from matching, and the root
        // itself never matches.
        return candidate.path.startsWith(root.path + File.separator)
    }

    override fun deleteAll(): Int {
        // listFiles returns null when rootDir is missing or unreadable, which counts as nothing
        // removed.
        val children = rootDir.listFiles() ?: return 0
        var removed = 0
        for (child in children) {
            if (child.deleteRecursively()) removed++
        }
        return removed
    }

    private fun sanitize(versionName: String): String {
        val raw = versionName.trim()
        val sb = StringBuilder(raw.length)
        for (c in raw.toCharArray()) {
            sb.append(
                when {
                    c.isLetterOrDigit() || c == '.' || c == '-' || c == '_' -> c
                    else -> '_'
                }
            )
        }
        // For example, "-v1.0-" becomes "v1.0", and "///" becomes "___", then empty, then "app".
        val cleaned = sb.toString().trim('.', '_', '-')
        return cleaned.ifEmpty { "app" }
    }
}
