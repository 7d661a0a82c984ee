/*
 * Chooses a hit's restore path from its restore state and decision alone. RestoreFlow acts on
 * pathOf, and canRestore is true exactly when pathOf is not NONE.
 */
package org.allelor.app.ui

import org.allelor.app.contract.Decision
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.RestoreState

/**
 * 「恢复」入口资格纯判定。
 *
 * 路径边界：
 *  - `SNOOZED` → [RestorePath.SNOOZE]。
 *  - `NONE` 且决策为 `BLOCK`/`MUTE` → [RestorePath.CLEARED]：恢复为**通知副本**。
 *  - 其余 → [RestorePath.NONE]：无恢复入口。
 *
 * 纯函数 object，无 Android 依赖。
 */
object RestorePolicy {

    fun pathOf(hit: HitRecord): RestorePath {
        val s = hit.restoreState
        return when {
            s == RestoreState.SNOOZED -> RestorePath.SNOOZE
            // The SNOOZED check comes first, and any hit in another non-NONE state gets NONE even
            // if it was blocked or muted.
            s == RestoreState.NONE && clearedByRule(hit.decision) -> RestorePath.CLEARED
            else -> RestorePath.NONE
        }
    }

    fun canRestore(hit: HitRecord): Boolean = pathOf(hit) != RestorePath.NONE

    private fun clearedByRule(decision: Decision): Boolean =
        decision == Decision.BLOCK || decision == Decision.MUTE
}
