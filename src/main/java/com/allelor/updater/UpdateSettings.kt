package com.allelor.updater

/**
 * 更新设置存取（注入抽象）。
 */
interface UpdateSettings {
    /** 读取键；缺失返回 `null`。 */
    fun get(key: String): String?

    /** 写入键。 */
    fun put(key: String, value: String)
}
