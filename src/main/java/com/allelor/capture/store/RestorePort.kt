package com.allelor.capture.store

import com.allelor.engine.record.NotificationRecord

/**
 * 恢复出口端口：将记录重新投递为本机通知。
 */
interface RestorePort {
    /** 重新投递副本，返回是否投出。 */
    fun repostCopy(record: NotificationRecord): Boolean
}
