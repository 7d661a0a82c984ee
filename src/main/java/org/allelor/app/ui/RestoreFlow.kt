/*
 * Runs a restore for one hit record. The Context overload reads whether posting is allowed and
 * passes that flag to the testable overload. That overload asks RestorePolicy for a path, returns
 * early when there is none or permission is missing, and then hands off to the snooze or cleared
 * branch. Each branch returns a Report with a success flag and a string resource for the UI to
 * show.
 */
package org.allelor.app.ui

import android.content.Context
import org.allelor.app.R
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.RestoreOutcome
import org.allelor.app.contract.RestoreState
import org.allelor.app.data.Repository

/**
 * 恢复执行编排：先经 [RestorePolicy] 判定路径，再按路径分流，统一产出人读结果。
 *
 * 返回结构化结果，UI 负责渲染文案。
 *
 * 路径分流：
 *  - SNOOZE：经 [SnoozeRestore.markRestored]；
 *  - CLEARED：经仓库 restoreCopy 重投，按 sbnKey 优先、eventId 兜底。
 */
object RestoreFlow {

    /** 报告：成败 + 人读文案资源 + 是否需先开通知权限。 */
    data class Report(
        val ok: Boolean,
        val messageRes: Int,
        val needsPermission: Boolean = false,
    )

    /** 按设备状态取 canPost 后委托下方重载。 */
    suspend fun restore(context: Context, repo: Repository, hit: HitRecord): Report =
        restore(repo, hit, SnoozeRestore.canPost(context))

    /** 实质重载（canPost 显式注入，便于无设备测试）：无权限不执行，返回 [Report.needsPermission]。 */
    suspend fun restore(repo: Repository, hit: HitRecord, canPost: Boolean): Report {
        val path = RestorePolicy.pathOf(hit)
        /**
         * NONE is checked before permission, so a hit that cannot be restored never reports
         * needsPermission.
         */
        if (path == RestorePath.NONE) return Report(false, R.string.nf_detail_not_restorable)
        if (!canPost) return Report(false, R.string.nf_restored_copy_needs_permission, needsPermission = true)
        return when (path) {
            RestorePath.SNOOZE -> restoreSnoozed(repo, hit)
            RestorePath.CLEARED -> restoreCleared(repo, hit)
            RestorePath.NONE -> Report(false, R.string.nf_detail_not_restorable)
        }
    }

    private suspend fun restoreSnoozed(repo: Repository, hit: HitRecord): Report {
        val ok = SnoozeRestore.markRestored(repo, hit, RestoreState.RESTORED_COPY)
        return if (ok) Report(true, R.string.nf_snoozed_restored) else Report(false, R.string.nf_snoozed_restore_failed)
    }

    private suspend fun restoreCleared(repo: Repository, hit: HitRecord): Report {
        // Candidate keys run in order, sbnKey then eventId, with nulls, blanks and duplicates
        // dropped, so sbnKey "a" and eventId "a" give just ["a"]. With no keys the loop is skipped
        // and NOT_FOUND is reported.
        val keys = listOfNotNull(hit.sbnKey, hit.eventId).filter { it.isNotBlank() }.distinct()
        var out = RestoreOutcome.NOT_FOUND
        for (k in keys) {
            out = try {
                repo.hits.restoreCopy(k, null)
            } catch (e: Throwable) {
                // 异常按“重投失败”透出，不再尝试后续键
                RestoreOutcome.REPOST_FAILED
            }
            // Only NOT_FOUND moves on to the next key; any other outcome ends the search.
            if (out != RestoreOutcome.NOT_FOUND) break
        }
        // ok is true only for RESTORED_COPY.
        return Report(out == RestoreOutcome.RESTORED_COPY, messageOf(out))
    }

    private fun messageOf(outcome: RestoreOutcome): Int = when (outcome) {
        RestoreOutcome.RESTORED, RestoreOutcome.RESTORED_COPY -> R.string.nf_restored_copy_done
        RestoreOutcome.ALREADY_RESTORED -> R.string.nf_restored_already
        RestoreOutcome.EXPIRED -> R.string.nf_restored_expired
        RestoreOutcome.REPOST_FAILED -> R.string.nf_restored_copy_failed
        RestoreOutcome.NOT_FOUND -> R.string.nf_detail_not_restorable
    }
}
