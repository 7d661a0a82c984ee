package org.allelor.app

import android.app.Application
import com.allelor.capture.AppUnit
import com.allelor.capture.CaptureGateway
import com.allelor.capture.android.CaptureJournal
import com.allelor.capture.android.DecisionRuntime
import com.allelor.capture.android.DeviceStateReader
import com.allelor.capture.bridge.EngineRuleEnginePort
import com.allelor.capture.store.AndroidRestoreCopyPort
import com.allelor.engine.DefaultRuleEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.allelor.app.data.RepositoryProvider
import org.allelor.app.data.StoreRepository
import org.allelor.app.host.CaptureStatusBridge
import org.allelor.app.host.HostRules
import org.allelor.app.host.HostSettings
import org.allelor.app.ui.ActivityPriorityNotify

class NotifyZenApp : Application() {
    /**
     * SupervisorJob keeps the other collectors running if one of these launched jobs fails.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        val store = DecisionRuntime.ensureStore(this)
        // A missing or unreadable asset yields null.
        val seedJson =
            runCatching {
                assets.open("rules-v1.json").bufferedReader().use { it.readText() }
            }.getOrNull()
        RepositoryProvider.current =
            StoreRepository(
                store = store,
                restorePort = AndroidRestoreCopyPort(this),
                seedDocument = { seedJson },
            )
        // Diagnostic capture journal: installed before the engine.
        CaptureJournal.ensureInstalled(this)
        // Decision audit buffer.
        DecisionRuntime.ensureInstalled(this)
        // Initialise the engine before any capture service uses it.
        val engine = DefaultRuleEngine({ HostRules.current() })
        val deviceStateReader = DeviceStateReader(this)
        // Replace the engine-less default so the capture → decide adapter calls the real
        // engine through the bridge.
        DecisionRuntime.installEngine(
            EngineRuleEnginePort(engine, deviceStateReader = deviceStateReader::snapshot),
        )
        CaptureStatusBridge
            .install(this)
        // Priority notifications, gated on the `priority_notify_enabled` toggle. The enabled
        // flag is synced below.
        ActivityPriorityNotify
            .install(this) {
                // The flag is read on each check, so the later sync from storage takes effect
                // without reinstalling.
                HostSettings.priorityNotifyEnabled
            }
        // Seed the App-side toggle flag from the stored settings.
        ioScope.launch {
            // A failed read, or a null value, leaves the flag unchanged. Any stored value other
            // than "true" (ignoring case) turns it off.
            runCatching {
                RepositoryProvider.current.settings.get("priority_notify_enabled")
            }.getOrNull()?.let {
                HostSettings.priorityNotifyEnabled =
                    it.equals("true", ignoreCase = true)
            }
        }
        ioScope.launch {
            RepositoryProvider.current.rules.observeRules().collect {
                HostRules.replace(it)
                // HostRules is replaced before the reload because the engine reads rules through
                // the HostRules.current() supplier, so reloading first would pick up the old set.
                engine.reload() // live hot-apply of rule changes
            }
        }
        // Keep the capture layer's exclusion set in sync with the persisted excluded_apps store.
        ioScope.launch {
            // Each emission replaces the whole exclusion set, so an empty list clears it.
            RepositoryProvider.current.excludedApps.observe().collect { packageNames ->
                CaptureGateway.setExcludedApps(packageNames.map { AppUnit(it) })
            }
        }
    }
}
