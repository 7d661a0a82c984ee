package com.allelor.engine.model

/** 高级过滤的单个节点：对 [field] 用 [regex] 匹配。*/
data class AdvancedNode(
    val field: String? = null,
    val regex: String? = null,
)
