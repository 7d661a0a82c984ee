/*
 * Previews a draft rule against recent hits converted to events, then writes a summary into the
 * editor's test area and opens a detail sheet.
 */
package org.allelor.app.ui

import android.view.View
import org.allelor.app.R
import org.allelor.app.contract.HitRecord
import org.allelor.app.contract.Rule
import org.allelor.app.host.EnginePreviewBridge

internal fun RuleEditActivity.runPreviewTask(hits: List<HitRecord>, draft: Rule) {
  val events = hits.map { it.toEvent() }
  // runCatching sends any preview exception to the failure branch instead of crashing.
  val preview: Result<List<EnginePreviewBridge.PreviewResult>> = runCatching {
    EnginePreviewBridge.preview(draft, events, deviceContext())
  }
  preview.fold(
    onSuccess = { rows ->
      binding.ruleeditTestEmpty.visibility = View.GONE
      if (rows.isEmpty()) {
        // Empty rows mean nothing can be previewed, so the sheet is skipped.
        binding.ruleeditTestResult.text =
          "这条规则的动作（合并分组 / 放行）在引擎里没有可执行动作，预览不了；改成 清除 / 静音 / 稍后提醒 再试"
        return@fold
      }
      val ours = rows.count { it.draftMatched }
      val total = rows.count { it.decisionWire != "deliver" }
      binding.ruleeditTestResult.text =
        "最近 ${rows.size} 条历史 · 本条规则命中 $ours 条 · 整套规则集 $total 条会被处理（点一行看命中详情）"
      showTestSheet(draft, hits, rows)
    },
    onFailure = { error ->
      binding.ruleeditTestResult.text =
        "${getString(R.string.nf_test_failed)}：${error.message ?: ""}"
    },
  )
}
