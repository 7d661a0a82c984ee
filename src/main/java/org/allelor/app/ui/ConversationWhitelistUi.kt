/*
 * Android-free helpers for the whitelist page. stateOf parses the stored list, falls back to the
 * built-in list when nothing parses and records malformed entries. The text functions turn that
 * State into status, hint, summary and error strings. The editor text and the saved text both come
 * from parsePackages, joined with one entry per line.
 */
package org.allelor.app.ui

import com.allelor.capture.ConversationGate
import com.allelor.capture.ConversationGateSettings

/**
 * 真人会话白名单页 UI 的纯逻辑(无 Android 依赖):
 * 包名校验 / 内置·自定义 判定 / 展示文案 / 状态折叠。
 */
object ConversationWhitelistUi {

    /** 放行开关默认开。 */
    const val DEFAULT_ENABLED = true

    /** 兜底开关默认开。 */
    const val DEFAULT_FALLBACK_IM = true

    // 包名形态:字母开头,点分段,每段字母开头。拒绝空、纯数字段、裸串、含空格/通配符。
    private val PACKAGE_SHAPE = Regex("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$")

    /** 用户当前清单(空=用内置)的组合状态:展示 + 校验一次性给齐。 */
    data class State(
        val enabled: Boolean,
        val fallbackIm: Boolean,
        /** 是否使用自定义清单(false = 内置)。 */
        val custom: Boolean,
        /** 生效清单(自定义 或 内置)。 */
        val effective: List<String>,
        /** 自定义清单里形如不合法的条目(仅自定义来源才可能非空)。 */
        val invalid: List<String>,
    ) {
        // Size of whichever list is effective, so it counts the built-in entries when no custom
        // list exists.
        val count: Int get() = effective.size
    }

    fun stateOf(enabled: Boolean?, fallbackIm: Boolean?, whitelistCsv: String): State {
        val custom = ConversationGateSettings.parsePackages(whitelistCsv).toList()
        // A null switch value means it was never stored, and it takes the default of true.
        val on: Boolean = enabled ?: DEFAULT_ENABLED
        val fb: Boolean = fallbackIm ?: DEFAULT_FALLBACK_IM
        val wasCustom = custom.isNotEmpty()
        // Example: if parsing yields [com.example.app, foo], custom is true, effective holds both
        // and invalid is [foo]. If parsing yields nothing, the built-in list is used and invalid
        // stays empty.
        val effective = if (custom.isEmpty()) ConversationGate.BUILT_IN_WHITELIST.toList() else custom
        return State(
            enabled = on,
            fallbackIm = fb,
            custom = wasCustom,
            effective = effective,
            invalid = invalidOf(custom),
        )
    }

    /** 存储文本 -> 编辑框展示行(每行一包名)。 */
    fun editorText(whitelistCsv: String): String =
        ConversationGateSettings.parsePackages(whitelistCsv).joinToString("\n")

    /** 用户输入 -> 规范文本(每行一包名)。 */
    fun normalize(input: String): String =
        ConversationGateSettings.parsePackages(input).joinToString("\n")

    /**
     * Trims first, so surrounding spaces pass, and needs at least one dot: "a.b" passes, while
     * "abc" and "com.1app" fail.
     */
    fun isValidPackage(value: String): Boolean = PACKAGE_SHAPE.matches(value.trim())

    fun invalidOf(packages: List<String>): List<String> =
        packages.filterNot(::isValidPackage)

    /** 保存按钮是否应禁用:自定义清单存在不合法包名。 */
    fun saveBlocked(state: State): Boolean = state.invalid.isNotEmpty()

    /** 不合法包名的错误文案;合法时返回 null。 */
    fun errorText(invalid: List<String>): String? {
        if (invalid.isEmpty()) return null
        // Example: with five invalid entries, the message previews the first three and appends a
        // total of 5.
        val preview = invalid.take(3).joinToString("、")
        val more = if (invalid.size > 3) " 等 ${invalid.size} 个" else ""
        return "有 ${invalid.size} 个包名不合法：$preview$more。包名形如 com.example.app（字母开头的点分段）。"
    }

    /** 顶部状态行。 */
    fun statusText(state: State): String =
        if (state.custom) {
            "当前生效：自定义清单 ${state.count} 项（整体替换内置 ${ConversationGate.BUILT_IN_WHITELIST.size} 项）"
        } else {
            "当前生效：内置清单 ${state.count} 项"
        }

    /** 兜底开关的说明文案(开/关两态不同)。 */
    fun fallbackText(state: State): String =
        if (state.fallbackIm) {
            "兜底已开：名单里 IM 应用的非群聊汇总消息，即使没有联系人或会话 ID 也算会话（短信应用不享受兜底）"
        } else {
            "兜底已关：只认真正的真人会话特征（联系人 / 与会话关联的 shortcutId）"
        }

    /** 摘要:自定义 N 项 / 内置 N 项,拼上兜底态。 */
    fun summary(state: State): String {
        val scope = if (state.custom) "自定义 ${state.count} 项" else "内置 ${state.count} 项"
        val fb = if (state.fallbackIm) "兜底开" else "兜底关"
        // A disabled whitelist gets a prefix; when it is enabled nothing is added.
        val on = if (state.enabled) "" else "白名单已关 · "
        return "$on$scope · $fb"
    }
}
