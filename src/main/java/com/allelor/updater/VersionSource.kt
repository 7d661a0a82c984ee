/*
 * Supplies the installed app version; as a fun interface, it can be implemented by a lambda.
 */
package com.allelor.updater

/**
 * 当前安装版本来源（便于测试注入字面 [AppVersion]）。
 */
fun interface VersionSource {
    fun currentVersion(): AppVersion
}
