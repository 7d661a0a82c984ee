package com.allelor.engine.model

/** 高级正则过滤组。*/
data class AdvancedFilter(
    /** 节点的组合方式。缺失 = "ANY"。*/
    val matchType: String = "ANY",
    val nodes: List<AdvancedNode> = emptyList(),
)
