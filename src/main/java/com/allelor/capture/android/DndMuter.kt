package com.allelor.capture.android

import android.app.AutomaticZenRule
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.service.notification.Condition
import android.util.Log
import com.allelor.capture.exec.DndMutePlan
import java.util.concurrent.atomic.AtomicBoolean

/*
 * 在通知到达的时刻短暂开启系统免打扰，静音这一条。用 setAutomaticZenRuleState 激活一条本应用专属的
 * 自动规则（中断过滤为全部静音），一个极短延迟后自动退回原状。
 *
 * 缺“勿扰访问”授权、或写规则失败，一律返回 false，由调用方自行降级。一律 catch Throwable，
 * 失败不得拖垮送达路径。
 */
class DndMuter(private val context: Context) {

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    /** 软去重：正静一条时忽略后续。 */
    private val active = AtomicBoolean(false)
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * 静音这一条。无“勿扰访问”权限 / 创规则 / 激活失败 → false。
     * 激活后延迟约 240 ms 自动关闭。
     */
    fun mute(notificationKey: String, snooze: (String, Long) -> Unit): Boolean {
        // Without a NotificationManager no zen rule can be touched, so the caller must fall back.
        val manager = notificationManager ?: return false
        // Any failure while reading the grant counts as no access.
        val access = try {
            manager.isNotificationPolicyAccessGranted
        } catch (t: Throwable) {
            false
        }
        if (!access) return false
        return try {
            // The snooze runs before the rule is resolved, so it has already happened even when
            // ensureRule then yields null and this returns false.
            snooze(notificationKey, DndMutePlan.SNOOZE_MS)              // 先将这条通知暂停 120 ms
            val handle = ensureRule(manager) ?: return false
            // Only the first caller activates the rule and schedules the restore. Overlapping
            // calls return true inside that one 240 ms window and do not extend it.
            if (active.getAndSet(true)) return true    // 已在静音：去重放行
            manager.setAutomaticZenRuleState(handle.ruleId, activeCondition(handle))
            scheduleRestore(manager, handle)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "dnd mute failed: ${t.message}")
            // Clears the flag so a failed activation does not leave later calls stuck on the dedup
            // path.
            active.set(false)
            false
        }
    }

    private fun scheduleRestore(manager: NotificationManager, handle: RuleHandle) {
        // Posted to the main looper, so the restore runs there whatever thread called mute.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // getAndSet(false) lets exactly one restore deactivate the rule. If the flag was
                // already cleared, the rule state is left untouched.
                if (active.getAndSet(false)) {
                    manager.setAutomaticZenRuleState(handle.ruleId, inactiveCondition(handle))
                }
            } catch (t: Throwable) {
                Log.w(TAG, "dnd restore failed: ${t.message}")
            }
        }, DndMutePlan.RESTORE_MS)
    }

    /** 复用已保存的规则，无则建一条归属本组件的自动规则并保存其 id。 */
    private fun ensureRule(manager: NotificationManager): RuleHandle? {
        val storedRuleId = prefs.getString(KEY_RULE_ID, null)
        if (storedRuleId != null) {
            val existing = try {
                manager.getAutomaticZenRule(storedRuleId)
            } catch (t: Throwable) {
                null
            }
            if (existing != null) {
                // A rule found disabled is re-enabled before its state is driven. If that update
                // throws, the stored id and condition id are still used.
                if (!existing.isEnabled) {
                    try {
                        existing.isEnabled = true
                        manager.updateAutomaticZenRule(storedRuleId, existing)
                    } catch (_: Throwable) {
                        // 无妨，仍以原规则凭据继续操控其状态。
                    }
                }
                // The handle keeps the rule's own conditionId, so the Condition sent to
                // setAutomaticZenRuleState refers to this rule's condition.
                return RuleHandle(storedRuleId, existing.conditionId)
            }
        }
        val owner = ComponentName(context, NotificationCaptureService::class.java)
        val conditionId = Condition.newId(context)
            .build() // 由状态接口驱动真正的激活。
        // While active, INTERRUPTION_FILTER_NONE silences everything. The rule is created enabled.
        val rule = AutomaticZenRule(
            RULE_NAME,
            owner,
            conditionId,
            NotificationManager.INTERRUPTION_FILTER_NONE,
            true
        )
        val newId = try {
            manager.addAutomaticZenRule(rule)
        } catch (t: Throwable) {
            null
        } ?: return null
        // The id is saved before the read-back, so the rule is reused next time even if the
        // read-back below fails.
        prefs.edit().putString(KEY_RULE_ID, newId).apply()
        val createdRule = try {
            manager.getAutomaticZenRule(newId)
        } catch (t: Throwable) {
            null
        } ?: return null
        // Uses the condition id read back from the system, not the locally built one.
        return RuleHandle(newId, createdRule.conditionId)
    }

    /**
     * The active and inactive conditions differ only in state; the summary text is the same.
     */
    private fun activeCondition(handle: RuleHandle): Condition =
        Condition(handle.conditionId, "正在静音一条通知", Condition.STATE_TRUE)

    private fun inactiveCondition(handle: RuleHandle): Condition =
        Condition(handle.conditionId, "正在静音一条通知", Condition.STATE_FALSE)

    /** 本模块是否正置一条规则为激活（去重守卫可查）。 */
    fun isActive(): Boolean = active.get()

    private data class RuleHandle(val ruleId: String, val conditionId: android.net.Uri)

    private companion object {
        const val TAG = "NotifyFilterDnd"
        private const val PREFS = "notifyfilter_dnd"
        private const val KEY_RULE_ID = "493920FA"  // 持久保存规则 id 的键
        private const val RULE_NAME = "通知静音"   // 规则名
    }
}
