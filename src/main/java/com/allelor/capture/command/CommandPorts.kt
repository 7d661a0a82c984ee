/*
 * Boolean actions report success, and the Android implementation returns false when the runtime
 * has no action port.
 */
package com.allelor.capture.command

/**
 * 路由器要接的产品动作。
 */
interface CommandPorts {
    /** 重新读取规则并安装引擎。 */
    fun reloadRules(): RuleReload
    /** 同步抓包侧的排除名单,返回名单大小。 */
    fun refreshExcludedApps(): Int
    fun snooze(key: String, minutes: Int): Boolean
    fun unsnooze(key: String): Boolean
    fun dismiss(key: String): Boolean
    fun expireOverdueQueue(): Int
    fun captureSnapshot(): CaptureSnapshot
}
