/*
 * Implements the command ports against live Android services. A rule reload reads the rule store,
 * builds a rule engine on that store and a device-state reader, pushes the excluded-app list to
 * capture, and then installs the engine. Notification actions go through the decision runtime's
 * action port, and the capture snapshot turns the gateway's status enums into booleans.
 */
package com.allelor.capture.command

import android.content.Context
import com.allelor.capture.AccessState
import com.allelor.capture.AppUnit
import com.allelor.capture.CaptureGateway
import com.allelor.capture.ConnectionState
import com.allelor.capture.android.DecisionRuntime
import com.allelor.capture.android.DeviceStateReader
import com.allelor.capture.bridge.EngineRuleEnginePort
import com.allelor.engine.DefaultRuleEngine

/**
 * 线上 [CommandPorts]:接在 DecisionRuntime、EngineStore 与 CaptureGateway 上。
 */
class AndroidCommandPorts(private val context: Context) : CommandPorts {

    /**
     * This is a getter, not a cached field, so each access asks DecisionRuntime.ensureStore for
     * the store.
     */
    private val store get() = DecisionRuntime.ensureStore(context)

    override fun reloadRules(): RuleReload {
        // If the read fails, the method returns early with a failed reload and zero rules. The
        // error is the code joined to the exception class name, for example
        // STORE_UNAVAILABLE:IllegalStateException.
        val rules = runCatching { store.rules.all() }.getOrElse {
            return RuleReload(false, 0, "", CommandError.STORE_UNAVAILABLE + ":" +
                it::class.java.simpleName)
        }
        // The engine rereads the store each time it calls the provider and falls back to an empty
        // list on failure, so its rules can differ from the count reported below.
        val engine = EngineRuleEnginePort(
            DefaultRuleEngine(rulesProvider = { runCatching { store.rules.all() }.getOrDefault(emptyList()) }),
            deviceStateReader = DeviceStateReader(context)::snapshot,
        )
        // 刷新时同步抓包侧的排除名单
        runCatching { CaptureGateway.setExcludedApps(captureApps()) }
        // This runs even when the excluded-app push above fails, because that failure is
        // swallowed.
        DecisionRuntime.installEngine(engine)
        return RuleReload(true, rules.size, "engine")
    }

    // 同步抓包侧的排除名单,返回名单大小
    override fun refreshExcludedApps(): Int {
        val apps = captureApps()
        runCatching { CaptureGateway.setExcludedApps(apps) }
        return apps.size
    }

    /**
     * A failing store read yields an empty list, and each entry keeps only its package name and
     * user ID.
     */
    private fun captureApps(): List<AppUnit> =
        runCatching { store.excludedApps.all() }.getOrDefault(emptyList())
            .map { AppUnit(it.packageName, it.userId) }

    /**
     * When the runtime has no action port, this returns false instead of throwing.
     */
    override fun snooze(key: String, minutes: Int): Boolean =
        DecisionRuntime.actionPort()?.snoozeNotification(key, minutes) ?: false

    override fun unsnooze(key: String): Boolean =
        DecisionRuntime.actionPort()?.unsnoozeNotification(key) ?: false

    override fun dismiss(key: String): Boolean =
        DecisionRuntime.actionPort()?.dismissNotification(key) ?: false

    override fun expireOverdueQueue(): Int = DecisionRuntime.expireOverdueQueue()

    override fun captureSnapshot(): CaptureSnapshot {
        val s = CaptureGateway.status()
        return CaptureSnapshot(
            accessGranted = s.access == AccessState.GRANTED,
            serviceConnected = s.connection == ConnectionState.CONNECTED,
            buffered = s.bufferedEvents,
            dropped = s.droppedEvents,
            suppressed = s.suppressedEvents,
            lastConnectedMs = s.lastConnectedAtMs,
            lastDisconnectedMs = s.lastDisconnectedAtMs,
        )
    }
}
