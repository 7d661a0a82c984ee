/*
 * Decides by regex and word-list rules, not a model, whether a notification looks like chat. Title
 * and body are joined for the burst and @-all checks, while the name check reads the title alone.
 * The patterns are built once and no state is kept between calls.
 */
package com.allelor.engine.ai

import com.allelor.engine.NotifyEvent
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * 对话类通知兜底判定（规则驱动，非模型）。满足任一条件即返回 true：
 *  - **burst**：标题或正文中某行以 `[数字 条]发言人:` 开头（合并消息）；
 *  - **单人 DM + 媒体/表情**：标题=人名（2-16 个人名字符、不含业务停用词）且正文以媒体/表情
 *    标签（[图片]/[红包]/[微笑]…）开头；
 *  - **群广播召集**：标题或正文含 `@所有人`。
 */
object AiChatGuard {

    // 合并消息 `[12条]某人: ……` 形式的行首前缀。
    private val BURST = Regex("""^[ \t]*\[\d{1,3}\s*条\][^\n]{1,24}?[:：]""", RegexOption.MULTILINE)

    // 人名形标题：2-16 个人名字符（汉字/字母数字/中点/空格）。
    private val NAME_ONLY = Regex("""^[A-Za-z0-9\u4e00-\u9fff·\s]{2,16}$""")

    // 媒体/表情正文：`[图片]` `[红包]` `[微笑]` ……（聊天应用的占位标签）。
    private val MEDIA_LEAD = Regex(
        """^\s*\[(图片|动画表情|视频|语音|表情|文件|位置|链接|转账|红包|旺柴|捂脸|破涕为笑|""" +
            """呲牙|微笑|流泪|偷笑|憨笑|社会社会|强|弱|抱拳|合十|OK|ok)\]""",
    )

    // 群/店铺运营通知常见词：含这些的标题（哪怕长得像人名）不算单人会话。
    private val NAME_STOPWORDS = listOf(
        "地图", "支付", "音乐", "视频", "天气", "助手", "服务", "中心", "系统", "商城",
        "银行", "电话", "短信", "信息", "提醒", "通知", "日历", "健康", "运动",
        "外卖", "淘宝", "京东", "美团", "拼多多", "闪购", "商城", "超市", "钱包",
        "头条", "新闻",
    )

    // `@所有人` —— 群广播召集标记。
    private val AT_ALL = Regex("""@所有人""")

    fun looksLikeConversation(event: NotifyEvent): Boolean {
        val title = event.title?.trim() ?: ""
        // Falls back to bigText only when text is null or empty; with both absent the body is an
        // empty string.
        val body = event.text?.takeIf { it.isNotEmpty() } ?: event.bigText ?: ""
        // The newline lets BURST's multiline ^ anchor match a prefix at the start of the body as
        // well as the title.
        val hay = if (title.isEmpty()) body else "$title\n$body"
        if (BURST.containsMatchIn(hay)) return true
        if (AT_ALL.containsMatchIn(hay)) return true // 群广播召集
        // E.g. title 张三 with body [图片] passes; 支付助手 fits NAME_ONLY but holds the stopword 支付, and
        // an empty title fails the 2-character minimum.
        if (NAME_ONLY.matches(title) &&
            NAME_STOPWORDS.none { title.contains(it) } &&
            MEDIA_LEAD.containsMatchIn(body)
        ) return true
        return false
    }
}
