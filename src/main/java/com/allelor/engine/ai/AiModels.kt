package com.allelor.engine.ai

/** 开启通讯排除时不交 AI 评分的通知类别。 */
val CHAT_CATEGORIES: Set<String> = setOf("msg", "email")

/** 默认排除的通讯类 App 包名。 */
val DEFAULT_EXCLUDE_PACKAGES: List<String> = listOf(
    "com.tencent.mm",                    // 微信
    "com.alibaba.android.rimet",         // 钉钉
    "com.tencent.mobileqq",              // QQ
    "org.telegram.messenger",            // Telegram
    "com.microsoft.teams",               // Teams
    "com.microsoft.teams.lite",          // Teams Lite
    "com.skype.raider",                  // Skype
    "us.zoom.videomeetings",             // Zoom
    "com.ss.android.lark",               // Lark
    "com.larksuite.suite",               // Lark International
    "com.tencent.wework",                // WeCom
    "com.slack",                         // Slack
    "com.discord",                       // Discord
    "com.whatsapp",                      // WhatsApp
    "com.whatsapp.w4b",                  // WhatsApp Business
    "jp.naver.line.android",             // LINE
    "org.thoughtcrime.securesms",        // Signal
    "com.viber.voip",                    // Viber
    "com.facebook.orca",                 // Messenger
    "com.google.android.apps.messaging", // Google Messages built-in
    "com.android.mms",                   // Android SMS built-in
    "com.samsung.android.messaging",     // Samsung Messages built-in
    "com.huawei.message",                // Huawei Messages built-in
    "com.android.incallui"               // Android in-call UI built-in
)
