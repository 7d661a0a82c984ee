package org.allelor.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.allelor.updater.CheckResult
import com.allelor.updater.UpdateInfo
import com.allelor.updater.android.AndroidUpdateChecker
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.allelor.app.R
import org.allelor.app.contract.ConflictPolicy
import org.allelor.app.contract.ErrorCodes
import org.allelor.app.contract.Rule
import org.allelor.app.contract.ValidationException
import org.allelor.app.databinding.PageSettingsBinding

class MainActivity : NfActivity() {

    companion object

    private var checking = false // 是否正在手动检查（驱动"检查中"指示）
    private lateinit var settingsPage: PageSettingsBinding
    var rules = listOf<Rule>()

    /** 导入 JSON 文本：按给定冲突策略导入，完成后重载过滤引擎 */
    private fun importJson(json: String, policy: ConflictPolicy) {
        lifecycleScope.launch {
            try {
                val result = repo.rules.importJson(json, policy)
                // Runs only after a successful import, so the engine filters with the new rules.
                repo.engine.reload()
                val msg = getString(R.string.nf_io_import_done, result.imported, result.overwritten, result.skipped)
                if (result.warnings.isEmpty()) {
                    showSnackbar(msg)
                } else {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.nf_io_import_warning_title)
                        .setMessage(msg + "\n\n" + result.warnings.joinToString("\n"))
                        .setPositiveButton(R.string.nf_action_close, null).show()
                }
            } catch (e: ValidationException) {
                showSnackbar(getString(R.string.nf_io_import_failed) + "：" + ErrorCodes.message(e.errorCode))
            } catch (e: Exception) {
                showSnackbar(getString(R.string.nf_io_import_failed))
            }
        }
    }

    /** 粘贴导入：取剪贴板内容，能解析成单条规则则确认后导入，否则提示 */
    private fun pasteImport() {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is trimmed first, so leading whitespace is allowed, but only text that then
        // opens with "{" is treated as rule JSON.
        val text = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()?.trim().orEmpty()
        if (text.isEmpty() || !text.startsWith("{")) {
            showSnackbar(getString(R.string.nf_paste_empty)); return
        }
        // Any parse failure makes the summary null and shows the same message as an empty
        // clipboard.
        val summary = runCatching {
            val root = JSONObject(text)
            // A bare rule object is wrapped in a one-element array, so both a single rule and a
            // {"rules": [...]} export get the same summary.
            val arr = root.optJSONArray("rules") ?: JSONArray().put(root)
            val first = arr.optJSONObject(0)
            val name = first?.optString("description").orEmpty().ifBlank { "（未命名规则）" }
            val action = first?.optString("action").orEmpty()
            buildString {
                append(name)
                if (action.isNotEmpty()) append(" · ").append(Texts.action(action))
                if (arr.length() > 1) append("\n").append(getString(R.string.nf_paste_first_only))
            }
        }.getOrNull()
        if (summary == null) {
            showSnackbar(getString(R.string.nf_paste_empty)); return
        }
        AlertDialog.Builder(this).setTitle(R.string.nf_paste_title).setMessage(summary)
            .setPositiveButton(R.string.nf_paste_import) { _, _ -> importJson(singleRuleJson(text), ConflictPolicy.KEEP_BOTH) }
            .setNegativeButton(R.string.nf_action_cancel, null).show()
    }

    /** 只保留第一条规则（粘贴导入用），移除其余 */
    private fun singleRuleJson(text: String): String {
        val root = JSONObject(text)
        // Text without a "rules" array, or with an empty one, is imported unchanged.
        val arr = root.optJSONArray("rules") ?: return text
        if (arr.length() == 0) return text
        // Other top-level fields are dropped, and schema_version falls back to 1 when absent.
        return JSONObject().put("schema_version", root.optInt("schema_version", 1))
            .put("rules", JSONArray().put(arr.get(0))).toString()
    }

    // ---------- 版本升级 ----------

    private var updateChecker: AndroidUpdateChecker? = null

    private fun bindUpdateChecker() {
        updateChecker = AndroidUpdateChecker.create(this, RepoSettingsAdapter(repo))
        lifecycleScope.launch { loadSettings() }
    }

    /** 升级行文案：版本号 + 上次检查时间 + 结果（含检查中指示）。 */
    fun renderUpdateRow() {
        // Does nothing until bindUpdateChecker has run.
        val checker = updateChecker ?: return
        val current = checker.currentVersion()
        // A missing or unparsable timestamp is treated as 0.
        val lastAt = setting("update_last_check_ms", "0")?.toLongOrNull() ?: 0L
        val lastResult = UpdateUi.resultLabel(
            setting("update_last_result", ""), current.versionCode
        )
        val suffix = when {
            checking -> getString(R.string.nf_update_checking)
            else -> lastResult
        }
        // Null labels are dropped, and an empty meta adds no trailing separator.
        val meta = listOfNotNull(UpdateUi.lastCheckLabel(lastAt), suffix).joinToString(" · ")
        settingsPage.settingsCheckUpdateValue.text =
            UpdateUi.versionLabel(current.versionName, current.versionCode) +
                if (meta.isNotBlank()) " · $meta" else ""
        // 进度条：正在手动检查时显示
        settingsPage.settingsCheckUpdateSpinner.visibility = if (checking) View.VISIBLE else View.GONE
        // 未授权"安装未知应用"时提前提示
        val needInstallPermission = !canRequestPackageInstalls()
        settingsPage.settingsCheckUpdatePermissionHint.visibility =
            if (needInstallPermission) View.VISIBLE else View.GONE
    }

    /** 用户主动检查：检查 → 有版本弹出确认 → 同意后下载安装。 */
    private fun checkForUpdate() {
        val checker = updateChecker ?: return
        // Prevents a second check from starting while one is running.
        if (checking) return
        checking = true
        renderUpdateRow()
        lifecycleScope.launch {
            // A thrown exception becomes null and falls to the else branch, so nothing is shown.
            val result = runCatching { checker.checkFromUser() }.getOrNull()
            // Cleared before the dialogs and the re-render so the row shows the result and not the
            // spinner.
            checking = false
            when (result) {
                is CheckResult.UpToDate -> Unit
                is CheckResult.Failed -> showUpdateFailure(result.code)
                is CheckResult.Available -> showUpdateAvailable(result.info, result.mandatory)
                else -> Unit
            }
            renderUpdateRow()
        }
    }

    private fun showUpdateAvailable(info: UpdateInfo, mandatory: Boolean) {
        if (mandatory) {
            // A mandatory update has no cancel button and cannot be dismissed.
            AlertDialog.Builder(this)
                .setTitle(R.string.nf_update_force_title)
                .setMessage(getString(R.string.nf_update_force_msg, info.minVersionCode))
                .setPositiveButton(R.string.nf_update_go) { _, _ -> downloadUpdate(info) }
                .setCancelable(false)
                .show()
        } else {
            // Long notes are cut to keep the dialog readable, e.g. 5000 characters become the
            // first 4000 plus "…".
            val notes = info.notes.let { if (it.length > 4000) it.take(4000) + "…" else it }
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.nf_update_available_title) + " v${info.versionName}")
                .setMessage(notes.ifBlank { getString(R.string.nf_update_available, info.versionName) })
                .setPositiveButton(R.string.nf_update_download_btn) { _, _ -> downloadUpdate(info) }
                .setNegativeButton(R.string.nf_action_cancel, null)
                .show()
        }
    }
}
