package com.allelor.engine.model

/** 应用维度条件。*/
data class AppCondition(
    val matchMode: AppMatchMode = AppMatchMode.ALL_APPS,
    val appUIDs: List<AppUnit> = emptyList(),
)
