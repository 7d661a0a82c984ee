package com.allelor.capture.android

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.allelor.capture.AccessState
import com.allelor.capture.CaptureGateway
import com.allelor.capture.NotifyEvent
import com.allelor.capture.NotifyEventJson
import com.allelor.capture.RankingInfo
import com.allelor.capture.RawNotification

/**
 * The notification capture service. It receives status bar notifications, enriches each with the
 * ranking/channel facts it needs (via [AndroidNotificationMapper]), runs them through the capture
 * pipeline ([CaptureGateway]) and logs the flattened result to `adb logcat`.
 */
class NotificationCaptureService : NotificationListenerService() {

    /**
     * These are assigned in onCreate, which runs before any listener callback reads them.
     */
    private lateinit var labels: AppLabelResolver
    private lateinit var notificationManager: NotificationManager
    private lateinit var conversationGate: AndroidConversationGateSettings

    override fun onCreate() {
        super.onCreate()
        labels = AppLabelResolver(packageManager)
        notificationManager = getSystemService(NotificationManager::class.java)!!
        conversationGate = AndroidConversationGateSettings(this)
        // Install the capture journal and the decision runtime; both are called again on every
        // (re)connect.
        CaptureJournal.ensureInstalled(this)
        DecisionRuntime.ensureInstalled(this, this)
        CaptureGateway.onAccessState(AccessState.GRANTED) // service bound ⇒ access granted
        Log.i(TAG, "service created; ${CaptureGateway.status().describe()}")
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        labels.clear() // re-resolve labels from a fresh, connected PackageManager
        // Re-install on (re)connect so the sink survives the listener being unbound + rebound.
        CaptureJournal.ensureInstalled(this)
        DecisionRuntime.ensureInstalled(this, this)
        CaptureGateway.onListenerConnected()
        Log.i(TAG, "listener connected; ${CaptureGateway.status().describe()}")
    }

    /**
     * Listener unbound. Record the loss in status and ask for a rebind immediately so receiving
     * resumes as fast as the system allows. A failed rebind request is only logged; the system may
     * still rebind on its own later.
     */
    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        CaptureGateway.onListenerDisconnected("系统解绑监听服务")
        Log.w(TAG, "listener disconnected; ${CaptureGateway.status().describe()}")
        // Any throw from requestRebind is caught so this callback cannot crash. The disconnect is
        // recorded first, so status shows the loss even when the rebind fails.
        val rebindRequested = try {
            requestRebind(ComponentName(this, NotificationCaptureService::class.java))
            true
        } catch (t: Throwable) {
            false
        }
        // Status records a rebind request only when requestRebind returned without throwing.
        if (rebindRequested) {
            CaptureGateway.onRebindRequested()
        } else {
            Log.w(TAG, "requestRebind failed; waiting for system to rebind")
        }
        Log.i(TAG, "after rebind request; ${CaptureGateway.status().describe()}")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // The single-argument callback forwards with no ranking map, so rankingOf yields null for
        // it.
        onNotificationPosted(sbn, null)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        if (sbn == null) return
        // Retain the original StatusBarNotification so it can be looked up later by key.
        // The cache is in-process only.
        OriginalNotificationCache.put(sbn)
        val ranking = rankingOf(rankingMap, sbn.key)
        // load() is called on every event rather than cached in this service.
        val raw = AndroidNotificationMapper.toRaw(sbn, labels, notificationManager, ranking, conversationGate.load())
        // The original is already cached at this point, so it stays cached even when the gateway
        // suppresses the event (null).
        val event = CaptureGateway.acceptPosted(raw)
        if (event == null) {
            Log.d(TAG, "suppressed key=${sbn.key}")
            return
        }
        Log.i(TAG, "captured ${NotifyEventJson.toLogLine(event)}")
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (sbn == null) return
        // Callbacks without a reason use REASON_UNKNOWN (0).
        originalRemoved(sbn, null, REASON_UNKNOWN)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        if (sbn == null) return
        originalRemoved(sbn, rankingMap, REASON_UNKNOWN)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
        if (sbn == null) return
        originalRemoved(sbn, rankingMap, reason)
    }

    /**
     * Pass a removal with its reason through the capture pipeline, drop the cached original and
     * log the resulting event.
     */
    private fun originalRemoved(sbn: StatusBarNotification, rankingMap: RankingMap?, reason: Int) {
        val ranking = rankingOf(rankingMap, sbn.key)
        val raw = AndroidNotificationMapper.toRaw(sbn, labels, notificationManager, ranking, conversationGate.load())
        // The event is built from sbn itself. The cached original is dropped only after the
        // gateway has handled the removal.
        val event = CaptureGateway.acceptRemoved(raw, reason)
        OriginalNotificationCache.remove(sbn.key)
        Log.i(TAG, "captured ${NotifyEventJson.toLogLine(event)}")
    }

    /**
     * Pull one entry's [RankingInfo] out of the platform [RankingMap]. Returns null when there is
     * no map, the key has no ranking, or the ranking API throws.
     */
    private fun rankingOf(rankingMap: RankingMap?, key: String): RankingInfo? {
        if (rankingMap == null) return null
        return try {
            // getRanking fills this object in place. It returns false when the key is absent from
            // the map.
            val ranking = Ranking()
            if (!rankingMap.getRanking(key, ranking)) return null
            // Only plain values are copied out. A null importanceExplanation stays null.
            RankingInfo(
                ranking.rank,
                ranking.importance,
                ranking.importanceExplanation?.toString(),
                ranking.lastAudiblyAlertedMillis,
                ranking.userSentiment
            )
        } catch (t: Throwable) {
            // Degrade to no ranking, never crash.
            null
        }
    }

    override fun onDestroy() {
        // Logged before super.onDestroy, while the status can still be read.
        Log.i(TAG, "service destroyed; ${CaptureGateway.status().describe()}")
        super.onDestroy()
    }

    companion object {
        const val TAG = "NotifyFilterCapture"

        /** Fully-qualified service class name. */
        const val SERVICE_CLASS = "com.allelor.capture.android.NotificationCaptureService"

        /** Removal reason used when the callback reports none. */
        const val REASON_UNKNOWN = 0
    }
}
