package com.allelor.updater

/** 可注入的时间来源（毫秒）。 */
fun interface Clock { fun nowMs(): Long }
