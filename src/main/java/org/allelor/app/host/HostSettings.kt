package org.allelor.app.host

/** 宿主侧的轻量设置开关。 */
object HostSettings {
    /** priority 通知开关，默认开启。 */
    @Volatile
    @get:JvmName("isPriorityNotifyEnabled")
    var priorityNotifyEnabled: Boolean = true
}
