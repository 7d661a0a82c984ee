/*
 * Carries out planned notification actions on Android and reports each as an ActionResult with an
 * outcome and a reason code. perform routes an action by its type code to a private handler, and
 * any throw becomes SKIPPED. The handlers cancel, snooze or repost the notification found by
 * event.key, post a rebuilt copy, play a sound, speak, or fire the original notification's
 * intents. The optional listener service is mutable shared state, and without it the cancel-based
 * actions skip or degrade. The "later" flow is split into two calls: hideForLater removes the
 * source, and repostForLater later posts a copy back.
 */
package com.allelor.capture.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.speech.tts.TextToSpeech
import android.util.Log

import com.allelor.capture.NotifyEvent
import com.allelor.capture.exec.ActionCode
import com.allelor.capture.exec.ActionPort
import com.allelor.capture.exec.ActionResult
import com.allelor.capture.exec.ExecutionOutcome
import com.allelor.capture.exec.MuteAction
import com.allelor.capture.exec.PlannedAction
import com.allelor.capture.exec.SilencePort
import com.allelor.engine.store.SettingsKeys

import java.util.Locale

/**
 * ActionPort 的安卓实现。资源不足 / API 不支持时返回 DEGRADED 或 SKIPPED(原因码)，
 * 动作抛出的异常在 [perform] 统一降级为 SKIPPED。
 */
class AndroidActionPort(
    private val context: Context,
    private var listener: NotificationListenerService? = null,
) : ActionPort {

    /**
     * Fetched once at construction and used to create channels, post the rebuilt notifications
     * and, on Android 14+, check whether full-screen intents are allowed.
     */
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Bound to the main looper, so tasks given to schedule run on the main thread whatever thread
     * calls it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Built on the first MUTE action only, and then kept for the life of this port.
     */
    private val dndMuter: DndMuter by lazy { DndMuter(context) }

    // WebhookSender 懒建：仅执行 WEBHOOK 动作时才构造。
    private val webhookSender: WebhookSender by lazy { WebhookSender(context) }

    // TTS 按需懒建。语音引擎初始化是**异步**的(onInit 回调)，所以首次"朗读"请求只触发建引擎，
    // 返回 SKIPPED；等到 onInit(status=SUCCESS)后 [ttsReady] 置 true，后续通知才真正发声。
    @Volatile
    private var tts: TextToSpeech? = null

    /**
     * Set only by the engine's onInit callback. A failed init leaves it false while tts stays
     * non-null, and ensureTts never rebuilds the engine, so every later speak returns SKIPPED.
     */
    @Volatile
    private var ttsReady: Boolean = false

    /** 注入/更新 listener，供取消、稍后、静音等动作使用。 */
    fun updateListener(listener: NotificationListenerService?) {
        // Replaces the service for all later actions; passing null makes dismiss, later, mute and
        // hideContent take their no-listener branches.
        this.listener = listener
    }

    /**
     * Minutes are clamped to at least 1 and then turned into milliseconds: 0 becomes 60000 and 15
     * becomes 900000. The result is false only when no listener is set, and says nothing about
     * whether the system honoured the snooze.
     */
    fun snoozeNotification(key: String, minutes: Int): Boolean {
        val svc = listener ?: return false
        svc.snoozeNotification(key, minutes.coerceAtLeast(1) * 60_000L)
        return true
    }

    /**
     * Implemented as a plain cancel of the key, so it has the same effect as dismissNotification.
     */
    fun unsnoozeNotification(key: String): Boolean {
        val svc = listener ?: return false
        svc.cancelNotification(key)
        return true
    }

    fun dismissNotification(key: String): Boolean {
        val svc = listener ?: return false
        svc.cancelNotification(key)
        return true
    }

    /** 延迟分发：经主线程 [handler] 在 [delayMs] 后跑 [task]。 */
    override fun schedule(delayMs: Long, task: () -> Unit) {
        // The return value of postDelayed is dropped and no token is kept, so a task scheduled
        // here cannot be removed later.
        handler.postDelayed({ task() }, delayMs)
    }

    // ActionPort 实现：按动作类型码路由。未支持 → SKIPPED(不崩)。
    override fun perform(event: NotifyEvent, action: PlannedAction, nowMs: Long): ActionResult =
        try {
            // LATER only hides the source here; posting it back happens through a separate
            // repostForLater call. An unknown code yields a reason such as "unsupported_action:"
            // followed by the raw type value.
            when (action.type) {
                ActionCode.DISMISS -> dismiss(event)
                ActionCode.LATER -> later(event, action, nowMs)
                ActionCode.MUTE -> mute(event)
                ActionCode.HIDE_CONTENT -> hideContent(event, action)
                ActionCode.CHANGE_SOUND -> changeSound(event, action)
                ActionCode.NOTIFY -> notifyUser(event, action)
                ActionCode.TTS -> speak(event, action)
                ActionCode.TRIGGER_BUTTON -> triggerButton(event, action)
                ActionCode.OPEN_NOTIFICATION -> openNotification(event)
                ActionCode.WEBHOOK -> webhook(event, action)
                else -> ActionResult(ExecutionOutcome.SKIPPED, "unsupported_action:${action.type}")
            }
        } catch (t: Throwable) {
            // 总入口守卫：任意动作抛出都降级为 SKIPPED，原因码带异常类名。
            Log.w(TAG, "action ${ActionCode.nameOf(action.type)} failed: ${t.javaClass.simpleName}", t)
            // Catches Throwable, so Errors are caught as well. A SecurityException from
            // cancelNotification, for example, gives the reason "exception:SecurityException".
            ActionResult(ExecutionOutcome.SKIPPED, "exception:${t.javaClass.simpleName}")
        }

    /** 无服务实例可取消 → SKIPPED。 */
    private fun dismiss(event: NotifyEvent): ActionResult {
        // A missing listener gives "not_clearable" here, whereas hideForLater reports
        // "notification_gone" for the same condition.
        val svc = listener ?: return ActionResult(ExecutionOutcome.SKIPPED, "not_clearable")
        svc.cancelNotification(event.key)
        return ActionResult(ExecutionOutcome.APPLIED)
    }

    /** LATER：只撤源(经 hideForLater)；投回另经 [repostForLater]。 */
    private fun later(event: NotifyEvent, action: PlannedAction, nowMs: Long): ActionResult =
        hideForLater(event, action, nowMs)

    /**
     * "稍后"分阶段：**仅撤源**(cancelNotification + 清 [OriginalNotificationCache])，**不投回**。
     * [listener] 为空 → SKIPPED("notification_gone")；撤源抛出 → SKIPPED("not_clearable")。
     */
    override fun hideForLater(event: NotifyEvent, action: PlannedAction, nowMs: Long): ActionResult {
        val svc = listener
            ?: return ActionResult(ExecutionOutcome.SKIPPED, "notification_gone")
        return try {
            // The cache entry is removed only after the cancel succeeds. If the cancel throws, the
            // entry stays and the result is SKIPPED "not_clearable".
            svc.cancelNotification(event.key)
            // Once the entry is removed, a later TRIGGER_BUTTON or OPEN_NOTIFICATION for this key
            // finds nothing and returns "notification_gone".
            OriginalNotificationCache.remove(event.key)
            ActionResult(ExecutionOutcome.APPLIED)
        } catch (t: Throwable) {
            Log.w(TAG, "hideForLater ${event.key} failed: ${t.javaClass.simpleName}", t)
            ActionResult(ExecutionOutcome.SKIPPED, "not_clearable")
        }
    }

    /**
     * "稍后"分阶段：把通知(标题 + 正文)投回通知栏。
     * 未授权 POST_NOTIFICATIONS 或投递抛出 → DEGRADED。
     */
    override fun repostForLater(event: NotifyEvent, action: PlannedAction, nowMs: Long): ActionResult {
        // 投延后通知需 POST_NOTIFICATIONS(Android 13+ 运行时权限)。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Below Android 13 this check is skipped entirely and posting goes ahead.
            return ActionResult(ExecutionOutcome.DEGRADED, "no_post_permission")
        }
        return try {
            ensureChannel(CHANNEL_LATER, "延后投回", NotificationManager.IMPORTANCE_DEFAULT)
            // A blank title falls back to appLabel and then to packageName. For example, a title
            // of "  " with a null appLabel gives the package name.
            val title = event.title?.takeIf { it.isNotBlank() } ?: event.appLabel ?: event.packageName
            val body = event.text ?: ""
            // Uses the app icon when the application declares one; a value of 0 means none, so the
            // system info icon is used instead.
            val builder = Notification.Builder(context, CHANNEL_LATER)
                .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setWhen(nowMs)
            // The expanded style is added only when there is body text, so an empty body posts a
            // one-line notification.
            if (body.isNotEmpty()) {
                builder.setStyle(Notification.BigTextStyle().bigText(body))
            }
            // 同 NOTIFY/HIDE_CONTENT 约定：用 LATER_TAG + 事件 key 哈希为 id，去重同事件投递。
            notificationManager.notify(LATER_TAG, event.key.hashCode(), builder.build())
            ActionResult(ExecutionOutcome.APPLIED)
        } catch (t: Throwable) {
            Log.w(TAG, "repostForLater ${event.key} failed: ${t.javaClass.simpleName}", t)
            // 非权限问题的投递失败也走 DEGRADED。
            ActionResult(ExecutionOutcome.DEGRADED, "no_post_permission")
        }
    }

    /**
     * WEBHOOK —— 按所命中规则的 action.webhook 配置交给 [WebhookSender] 发送；
     * 发送结果回调不处理，主链直接 APPLIED。
     */
    private fun webhook(event: NotifyEvent, action: PlannedAction): ActionResult {
        // The send callback is empty, so APPLIED means the request was handed to WebhookSender,
        // not that it was delivered. A throw while building or calling the sender reaches the
        // catch in perform.
        webhookSender.send(
            event = event,
            urlTemplate = action.webhookUrl,
            bodyTemplate = action.webhookBody,
            method = action.webhookMethod,
            headers = action.webhookHeaders,
            distinct = action.webhookDistinct,
            onResult = { _, _ -> },
        )
        return ActionResult(ExecutionOutcome.APPLIED)
    }

    private fun mute(event: NotifyEvent): ActionResult {
        // 无服务实例可调 snooze → 交给 MuteAction 处理无端口情形。
        val svc = listener ?: return MuteAction.execute(null)
        // SilencePort 适配：把 snooze 手柄交给 DndMuter；未能静音 → DEGRADED("no_dnd_permission")。
        val port = object : SilencePort {
            override fun requestSilence(): ActionResult {
                // DndMuter decides whether to call the snooze callback and with what duration;
                // only its Boolean result picks APPLIED or DEGRADED.
                val ok = dndMuter.mute(event.key) { key, durationMs ->
                    svc.snoozeNotification(key, durationMs)
                }
                return if (ok) ActionResult(ExecutionOutcome.APPLIED)
                else ActionResult(ExecutionOutcome.DEGRADED, "no_dnd_permission")
            }
        }
        return MuteAction.execute(port)
    }

    private fun hideContent(event: NotifyEvent, action: PlannedAction): ActionResult {
        ensureChannel(CHANNEL_HIDDEN, "隐藏内容", NotificationManager.IMPORTANCE_DEFAULT)
        // An empty or null template renders as null, so the fixed default title is used.
        val title = renderTemplate(action.hideTemplateTitle, event) ?: DEFAULT_HIDDEN_TITLE
        val text = renderTemplate(action.hideTemplateText, event)
            ?: "来自 ${event.appLabel ?: event.packageName} 的通知内容已隐藏"
        // 发出一条模板化通知，并在有 listener 时取消原通知；无 listener 时原通知仍在 → DEGRADED。
        val rebuilt = buildNotification(CHANNEL_HIDDEN, title, text, null)
        // Posted under HIDDEN_TAG with the key's hash as id, so hiding the same key again replaces
        // the earlier copy. It is posted before the original is cancelled.
        notificationManager.notify(HIDDEN_TAG, event.key.hashCode(), rebuilt.build())
        val svc = listener
        if (svc != null) {
            svc.cancelNotification(event.key) // 取消原通知
            return ActionResult(ExecutionOutcome.APPLIED)
        }
        // The hidden copy has already been posted at this point; the reason code is the one this
        // method returns whenever the listener is missing.
        return ActionResult(ExecutionOutcome.DEGRADED, "no_post_permission")
    }

    private fun changeSound(event: NotifyEvent, action: PlannedAction): ActionResult {
        // The sound plays once, directly through a Ringtone; the original notification is not
        // modified. A null URI, or a URI that getRingtone cannot resolve, gives DEGRADED
        // "bad_sound_uri".
        val uriStr = action.soundUri ?: return ActionResult(ExecutionOutcome.DEGRADED, "bad_sound_uri")
        val ringtone = RingtoneManager.getRingtone(context, Uri.parse(uriStr))
            ?: return ActionResult(ExecutionOutcome.DEGRADED, "bad_sound_uri")
        ringtone.play()
        return ActionResult(ExecutionOutcome.APPLIED)
    }

    private fun notifyUser(event: NotifyEvent, action: PlannedAction): ActionResult {
        // ensureChannel skips channels that already exist, so this importance applies only when
        // the channel is first created.
        ensureChannel(CHANNEL_ALERTS, "优先通知", NotificationManager.IMPORTANCE_HIGH)
        val title = renderTemplate(action.notifyTitle, event)
            ?: (event.appLabel ?: event.packageName)
        // The text falls back from the rendered template to searchableText, and then to "新通知" when
        // that is empty.
        val text = renderTemplate(action.notifyText, event)
            ?: event.searchableText.ifEmpty { "新通知" }
        val builder = buildNotification(CHANNEL_ALERTS, title, text, launchIntent())
        builder.setCategory(Notification.CATEGORY_EVENT)

        // 「亮屏」—— 全屏意图：有 [PriorityPageProvider] 就用它造意图，否则用普通启动意图。
        // 不能使用全屏意图(Android 14+ canUseFullScreenIntent 为否)时不设全屏意图，结果降级 DEGRADED。
        var screenOnReason: String? = null
        if (action.notifyScreenOn) {
            // Before Android 14 full-screen use is assumed allowed; on 14+ any throw from the
            // query counts as not allowed.
            val canFullScreen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                runCatching { notificationManager.canUseFullScreenIntent() }.getOrDefault(false)
            } else true
            val provider = priorityPage
            val intent = if (provider != null) {
                provider.create(event.key, title, text, event.appLabel, event.packageName)
            } else {
                launchIntent()
            }
            // If there is no provider and no launch intent, the intent is null. Screen-on is then
            // silently dropped and the result stays APPLIED. With screen-on requested, permission
            // denied and a non-null intent, the result is DEGRADED "no_priority_channel".
            if (intent != null) {
                if (!canFullScreen) {
                    screenOnReason = "no_priority_channel"
                } else {
                    builder.setFullScreenIntent(intent, true)
                }
            }
        }
        // ALERT_TAG plus the key hash means a second NOTIFY for the same key replaces the first
        // alert.
        notificationManager.notify(ALERT_TAG, event.key.hashCode(), builder.build())
        return if (screenOnReason == null) ActionResult(ExecutionOutcome.APPLIED)
        else ActionResult(ExecutionOutcome.DEGRADED, screenOnReason)
    }

    /**
     * SPEAK —— 语音播报开关（tts_enabled）未开 / 无 TTS 引擎 / 引擎未就绪 → SKIPPED。
     * bypassDnd 经 [TtsSpeech.streamType] 映射音频流，朗读长度由 [TtsSpeech.truncate] 封顶。
     */
    private fun speak(event: NotifyEvent, action: PlannedAction): ActionResult {
        // A missing engine store or missing settings counts as disabled, the same as the flag
        // being false.
        if (DecisionRuntime.engineStore()?.settings?.getBoolean(SettingsKeys.TTS_ENABLED, false) != true) {
            return ActionResult(ExecutionOutcome.SKIPPED, "tts_disabled")
        }
        // The first call creates the engine, but init is asynchronous, so that request normally
        // returns SKIPPED at the readiness check that follows.
        val engine = ensureTts() ?: return ActionResult(ExecutionOutcome.SKIPPED, "tts_unavailable")
        if (!ttsReady) return ActionResult(ExecutionOutcome.SKIPPED, "tts_unavailable")
        val text = renderTemplate(action.ttsTemplate, event)
            ?: event.searchableText.ifEmpty { "新通知" }

        val params = Bundle().apply {
            // TtsSpeech maps the bypass flag to a stream type, and the engine plays the utterance
            // on that stream.
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, TtsSpeech.streamType(action.ttsBypassDnd))
        }
        // QUEUE_FLUSH：新一句替换队列中尚未读完的内容；utteranceId 按事件序号区分。
        engine.speak(
            TtsSpeech.truncate(text),
            TextToSpeech.QUEUE_FLUSH,
            params,
            "nf-${event.seq}",
        )
        // The speak return code is ignored; APPLIED means the utterance was queued.
        return ActionResult(ExecutionOutcome.APPLIED)
    }

    /**
     * TRIGGER_BUTTON —— 从 [OriginalNotificationCache] 取原通知，按 action.triggerButtonNames 以子串
     * 匹配按钮标题(空 = 取首个按钮)，执行首个命中按钮的 actionIntent.send()。
     * 无原通知 / 无按钮 / 无命中 → SKIPPED。
     */
    private fun triggerButton(event: NotifyEvent, action: PlannedAction): ActionResult {
        val sbn = OriginalNotificationCache.get(event.key)
            ?: return ActionResult(ExecutionOutcome.SKIPPED, "notification_gone")
        val actions = sbn.notification.actions
            ?: return ActionResult(ExecutionOutcome.SKIPPED, "notification_gone")
        val names = action.triggerButtonNames
        // Matching is case-sensitive, and a null title never matches. For example, names ["Reply"]
        // against buttons "Reply all" and "Mark read" match only "Reply all". Null actions, an
        // empty array or no match all give "notification_gone".
        val matched = if (names.isEmpty()) actions.toList()
        else actions.filter { a -> names.any { n -> a.title?.contains(n) == true } }
        val target = matched.firstOrNull()                 // 命中多个取首个
            ?: return ActionResult(ExecutionOutcome.SKIPPED, "notification_gone")
        target.actionIntent.send()                         // 抛出由 perform 降级
        return ActionResult(ExecutionOutcome.APPLIED)
    }

    /**
     * OPEN_NOTIFICATION —— 模拟点击原通知(contentIntent.send())。无原通知 / 无 contentIntent → SKIPPED。
     */
    private fun openNotification(event: NotifyEvent): ActionResult {
        val sbn = OriginalNotificationCache.get(event.key)
            ?: return ActionResult(ExecutionOutcome.SKIPPED, "notification_gone")
        val contentIntent = sbn.notification.contentIntent ?: return ActionResult(
            ExecutionOutcome.SKIPPED,
            "notification_gone",
        )
        // Fires the original notification's own content intent as if it had been tapped; a throw
        // here is handled by perform.
        contentIntent.send()
        return ActionResult(ExecutionOutcome.APPLIED)
    }

    // 渠道创建：已存在则跳过。
    private fun ensureChannel(id: String, name: String, importance: Int) {
        // An existing channel is left untouched, so a name or importance passed here never updates
        // it.
        if (notificationManager.getNotificationChannel(id) != null) return
        notificationManager.createNotificationChannel(NotificationChannel(id, name, importance))
    }

    private fun buildNotification(
        channelId: String,
        title: String,
        text: String,
        contentIntent: PendingIntent?,
    ): Notification.Builder {
        val builder = Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info) // 通用系统图标,避免依赖资源
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
        if (contentIntent != null) builder.setContentIntent(contentIntent)
        return builder
    }

    /**
     * Returns null when the app has no launchable activity. Request code 0 with
     * FLAG_UPDATE_CURRENT means every call reuses and updates the same PendingIntent.
     */
    private fun launchIntent(): PendingIntent? {
        // FLAG_IMMUTABLE:声明不可变,满足 API31+ 对 PendingIntent 可变性的强校验。
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return null
        // Needed because the activity is started from a notification rather than from an activity
        // context.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * 懒建 TTS 引擎：首次调用创建引擎(异步初始化)，返回引擎实例但 [ttsReady] 等 onInit 后才置位。
     * onInit 时把朗读语言设为系统默认。
     */
    private fun ensureTts(): TextToSpeech? {
        // Returns the existing engine even if its init failed; readiness is checked separately by
        // the caller.
        tts?.let { return it }
        // The callback sets readiness and the default locale through the tts field, which is
        // assigned only after the constructor returns.
        val engine = TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            tts?.setLanguage(Locale.getDefault())
        }
        tts = engine
        return tts
    }

    /**
     * Placeholders are replaced in sequence, with missing values as empty strings and {app}
     * falling back to packageName. For example, "{app}: {title}" with a null appLabel, package
     * "com.x" and title "Hi" gives "com.x: Hi". {text} uses text, then bigText.
     */
    private fun renderTemplate(template: String?, event: NotifyEvent): String? {
        if (template.isNullOrEmpty()) return null
        return template
            .replace("{title}", event.title ?: "")
            .replace("{text}", event.text ?: event.bigText ?: "")
            .replace("{app}", event.appLabel ?: event.packageName)
            .replace("{package}", event.packageName)
    }

    /**
     * LATER_TAG and CHANNEL_LATER are visible outside the class; priorityPage is shared by every
     * instance of this port.
     */
    companion object {
        const val LATER_TAG = "notifyzen_later"
        private const val TAG = "NotifyFilterAction"
        const val CHANNEL_LATER = "nf_later_restore"
        private const val CHANNEL_ALERTS = "notifyfilter_alerts"
        private const val CHANNEL_HIDDEN = "notifyfilter_hidden"
        private const val ALERT_TAG = "notifyfilter_alert"
        private const val HIDDEN_TAG = "notifyfilter_hidden"
        // 隐藏内容未给标题模板时的默认标题。
        private const val DEFAULT_HIDDEN_TITLE = "通知内容已隐藏"

        // 「亮屏」全屏意图提供者；未安装(默认 null)时 notifyUser 用普通启动意图。
        @Volatile
        private var priorityPage: PriorityPageProvider? = null

        /** 安装/撤销(传 null)全屏意图提供者。 */
        fun installPriorityPage(provider: PriorityPageProvider?) {
            // Volatile write, so the next notifyUser on any thread sees the new provider. Passing
            // null restores the plain launch-intent fallback.
            priorityPage = provider
        }

        /** 当前已安装的全屏意图提供者。 */
        fun currentPriorityPage(): PriorityPageProvider? = priorityPage
    }
}
