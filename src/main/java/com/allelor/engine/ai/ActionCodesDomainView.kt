package com.allelor.engine.ai

import com.allelor.engine.ActionCodes

/**
 * 把 ML 的动作类型码翻译成现有域码——**唯一逻辑 = 委托 [ActionCodes.domainOf]**。
 *
 * 它**什么都不新建**：不复制类型码集合、不重新解析 actionType。
 */
object ActionCodesDomainView {
    /**
     * Adds no mapping of its own; every type code resolves exactly as ActionCodes.domainOf says.
     */
    fun domainOf(type: Int): String = ActionCodes.domainOf(type)

    /** 可见性域常量。 */
    const val D_VISIBILITY = "D_VISIBILITY"
}
