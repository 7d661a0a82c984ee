package com.allelor.capture.exec

/**
 * 队列恢复结果
 *
 * @param executed  立即执行的条数
 * @param scheduled 重排的未到期任务条数
 * @param expired   丢弃的已过期条数
 */
data class QueueRecoveryResult(
    val executed: Int = 0,
    val scheduled: Int = 0,
    val expired: Int = 0,
) {
    /** 本次恢复处理的条目总数（executed + scheduled + expired） */
    val handled: Int get() = executed + scheduled + expired
}
