package com.allelor.capture

/**
 * 通知分类，由 [NotificationTypeClassifier] 给出。
 */
enum class NotificationType {
    /** 常驻通知 */
    TYPE_WAS_ONGOING,
    /** 会话类通知 */
    TYPE_CONVERSATION,
    /** 带媒体会话 */
    TYPE_MEDIA,
    /** 含图片 */
    TYPE_CONTAIN_PIC,
    /** 含大图标 */
    TYPE_CONTAIN_LARGE_ICON,
    /** 静音通知 */
    TYPE_NO_SOUND,
    /** 普通通知 */
    TYPE_NORMAL
}
