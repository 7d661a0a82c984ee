/*
 * Abstraction over the updater's private file storage, addressed by path strings; apkPath names
 * the file for one version and belongsToStore tells whether a given path lies inside that storage.
 */
package com.allelor.updater

import java.io.FileNotFoundException
import java.io.OutputStream

/**
 * 更新文件私有存储（注入抽象）。
 */
interface UpdateFileStore {
    /** 打开 [path] 的输出流。 */
    @Throws(FileNotFoundException::class)
    fun openOutput(path: String): OutputStream

    fun exists(path: String): Boolean

    fun size(path: String): Long

    /**
     * Returns whether the file was removed.
     */
    fun delete(path: String): Boolean

    /** 删除更新目录内的文件，返回删除条数。 */
    fun deleteAll(): Int

    /**
     * 是否为更新目录内的文件路径。
     */
    fun belongsToStore(path: String): Boolean

    /** 按版本生成 APK 路径。 */
    fun apkPath(versionCode: Int, versionName: String): String
}
