package com.allelor.updater

/** 应用版本：versionCode 与 versionName。 */
data class AppVersion(val versionCode: Int, val versionName: String)
