/*
 * Holds the engine rule list that engines read; replace converts the app rules and swaps in a
 * whole new list.
 */
package org.allelor.app.host

/**
 * 规则生效的真相源.
 *
 * DefaultRuleEngine 构造期注入的 provider 从这里取规则快照.
 */
object HostRules {

    /**
     * Volatile, so readers see the latest swapped list.
     */
    @Volatile
    private var snapshot: List<com.allelor.engine.model.Rule> = emptyList()

    /** 当前快照(初始为空列表). */
    fun current(): List<com.allelor.engine.model.Rule> = snapshot

    /**
     * 把用户规则转成引擎规则并发布为新快照.
     */
    fun replace(appRules: List<org.allelor.app.contract.Rule>) {
        snapshot = EngineRuleBridge.toEngineRules(appRules)
    }
}
