/*
 * Groups seven read-only properties: four contract stores plus the contract filter engine, and two
 * data-package stores for excluded apps and the timeline grouping.
 */
package org.allelor.app.data

import org.allelor.app.contract.AllowlistStore
import org.allelor.app.contract.FilterEngine
import org.allelor.app.contract.HitStore
import org.allelor.app.contract.RuleStore
import org.allelor.app.contract.SettingsStore

/**
 * 数据层顶层入口：把各个 store 与过滤引擎汇总到一处，消费者只依赖这些接口。
 */
interface Repository {
    val rules: RuleStore
    val allowlist: AllowlistStore

    /** 被排除应用的集合。 */
    val excludedApps: ExcludedAppStore

    val hits: HitStore
    val settings: SettingsStore
    val engine: FilterEngine

    /** 时间线分组数据。 */
    val timeline: TimelineGroupStore
}
