package com.allelor.engine.json

import java.util.ArrayDeque
import java.util.logging.Logger

/**
 * 规则 JSON 读取期的降级诊断。
 *
 * `notifyAction.action` 取值未知时不拒绝导入，而是按 NOTHING(-1) 处理；
 * 本对象记录处理次数与最近的原始值，并写一条警告日志。
 */
object RuleJsonDiagnostics {

    const val LOGGER_NAME = "com.allelor.engine.RuleJson"

    private const val MAX_RECENT = 8

    /** 未知 / 缺失的 action 降级为 NOTHING（保持导入不中断）。*/
    private const val NO_ACTION = -1

    /**
     * 未知 `notifyAction.action` 次数，便于观测降级频率。
     */
    private var unknownNotifyActionCount: Long = 0L

    private val logger: Logger = Logger.getLogger(LOGGER_NAME)

    /**
     * 最近若干条未知 `notifyAction.action` 原始值，便于排查信息丢失。
     */
    private val recent = ArrayDeque<String>()

    /**
     * 记录一次未知的 `notifyAction.action` 值，返回降级用的默认值 [NO_ACTION]。
     *
     * @param raw JSON 中 `action` 字段的原始值（null / 非字符串 也要尽量落日志）。
     * @return 降级后使用的 action 枚举值（始终为 -1，即 NOTHING）。
     */
    @Synchronized
    fun unknownNotifyAction(raw: Any?): Int {
        // A null raw value is logged and sampled as the text "null", the same as a string "null".
        val rendered = raw?.toString() ?: "null"
        unknownNotifyActionCount++
        if (recent.size == MAX_RECENT) recent.removeFirst()
        // At most MAX_RECENT (8) samples are kept; when full, the oldest was just dropped, so a
        // ninth call evicts the first.
        recent.addLast(rendered)
        logger.warning(
            "notifyAction.action 取值未知：$rendered → 按 NOTHING($NO_ACTION) 处理（规则照常导入）",
        )
        return NO_ACTION
    }

    /** 未知 action 的累计次数。*/
    @Synchronized
    fun unknownNotifyActionCount(): Long = unknownNotifyActionCount

    /** 最近若干条未知 action 原始值。*/
    @Synchronized
    fun recentUnknownNotifyActions(): List<String> = recent.toList()

    /** 清空计数与采样。*/
    @Synchronized
    fun reset() {
        // The counter and the samples are cleared under one lock, so readers never see only one of
        // them reset.
        unknownNotifyActionCount = 0
        recent.clear()
    }
}
