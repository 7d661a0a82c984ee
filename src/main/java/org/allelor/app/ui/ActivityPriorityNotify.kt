/*
 * Shows one notification as a full-screen alert over the lock screen. The alert closes when its
 * countdown ends, when a button or the page is tapped, or when it leaves the foreground. The
 * companion's install stores the application Context and registers a provider with
 * AndroidActionPort. That provider builds a PendingIntent whose extras bind reads back. bind fills
 * the views and restarts the countdown, and tick runs on the main-looper handler, redrawing
 * minutes and seconds until the deadline passes.
 */
package org.allelor.app.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import com.allelor.capture.android.AndroidActionPort
import com.allelor.capture.android.OriginalNotificationCache
import com.allelor.capture.android.PriorityPageProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.allelor.app.R
import org.allelor.app.databinding.ActivityPriorityNotifyBinding

/**
 * priority 提醒页：在锁屏之上展示一条通知的标题、正文与来源应用，
 * 倒计时结束或离开前台时自动关闭。
 */
class ActivityPriorityNotify : NfActivity() {

    private lateinit var binding: ActivityPriorityNotifyBinding
    /**
     * Runs tick on the main thread. startCountdown and onStop remove any pending tick, so only one
     * chain of ticks is queued at a time.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 倒计时到期自动结束：基于 SystemClock.elapsedRealtime（不随系统时间跳变）
    private var deadlineMs: Long = 0L
    /**
     * The key openOrigin looks up in OriginalNotificationCache. It is empty when the extra is
     * absent.
     */
    private var notificationKey: String = ""
    private val tick = object : Runnable {
        override fun run() {
            val remaining = deadlineMs - SystemClock.elapsedRealtime()
            val (minutes, seconds) = PriorityCountdown.split(remaining)
            binding.priorityMinutes.setTextIfChanged(minutes)
            binding.prioritySeconds.setTextIfChanged(seconds)
            // The delay is the part of a second still left, so ticks land on whole seconds. With
            // 4300 ms left, the next run comes after 300 ms, at 4000 ms. An exact multiple of 1000
            // waits a full second. Once shouldContinue rejects the remaining time, the page
            // closes.
            if (PriorityCountdown.shouldContinue(remaining)) {
                // 按剩余毫秒对齐到下一整秒。
                handler.postDelayed(this, (remaining % 1000L).takeIf { it != 0L } ?: 1000L)
            } else {
                finishAndRemoveTask()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyLockScreenFlags()
        binding = ActivityPriorityNotifyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 打开按钮打开原通知；关闭按钮与点击整页均关闭本页。
        binding.priorityBtnOpen.setOnClickListener { openOrigin() }
        binding.priorityBtnClose.setOnClickListener { finishAndRemoveTask() }
        binding.priorityRoot.setOnClickListener { finishAndRemoveTask() }
        // Reads the launch extras. bind may close the page at once if they carry nothing to show.
        bind(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, because openSourceApp reads the package name from it
        // rather than from this argument.
        setIntent(intent)
        // A new alert overwrites the one on screen and restarts the countdown from its own seconds
        // extra.
        bind(intent)
    }

    override fun onStop() {
        // Cancels the countdown first, so no queued tick touches the views after the page stops.
        handler.removeCallbacks(tick)
        // 离开前台（非配置变更）即关闭本页，不留在任务栈中。
        if (!isChangingConfigurations) finishAndRemoveTask()
        super.onStop()
    }

    private fun bind(intent: Intent?) {
        val title = intent?.getStringExtra(EXTRA_TITLE)
        val text = intent?.getStringExtra(EXTRA_TEXT)
        val appLabel = intent?.getStringExtra(EXTRA_APP_LABEL)
        notificationKey = intent?.getStringExtra(EXTRA_KEY).orEmpty()

        // With neither title nor text there is nothing to show, so the page closes without
        // starting a countdown.
        if (title.isNullOrEmpty() && text.isNullOrEmpty()) {
            finishAndRemoveTask()
            return
        }

        binding.priorityTitle.text = title.orEmpty()
        binding.priorityText.text = text.orEmpty()
        binding.priorityText.visibility =
            if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // App 名称：无标签时用本应用名。
        binding.priorityAppName.text = appLabel?.takeIf { it.isNotBlank() } ?: getString(R.string.app_name)
        // Shows the time the page was bound, not the time the notification was posted.
        binding.priorityTime.text = TIME_FORMAT.format(Date())
        // 应用图标：名称区小图标 + 卡片区大图标（失败则为空）。
        binding.priorityAppIcon.setImageDrawable(appIcon(intent?.getStringExtra(EXTRA_PACKAGE)))
        binding.priorityCardIcon.setImageDrawable(appIcon(intent?.getStringExtra(EXTRA_PACKAGE)))

        // 启动/重启倒计时（到时间则结束整页，自动结束）。
        val seconds = intent?.getIntExtra(EXTRA_SECONDS, PriorityCountdown.DEFAULT_SECONDS)?.takeIf { it > 0 } ?: PriorityCountdown.DEFAULT_SECONDS
        startCountdown(seconds * 1000L)
    }

    private fun startCountdown(durationMs: Long) {
        // Drops any tick left from an earlier bind, so only the new deadline drives the display.
        handler.removeCallbacks(tick)
        deadlineMs = SystemClock.elapsedRealtime() + durationMs
        val (minutes, seconds) = PriorityCountdown.split(durationMs)
        binding.priorityMinutes.setTextIfChanged(minutes)
        binding.prioritySeconds.setTextIfChanged(seconds)
        // The first tick waits for the part of a second left over. For whole-second durations such
        // as 10000 ms that wait is 0, so tick runs on the next loop and then lines up on the
        // following seconds.
        handler.postDelayed(tick, durationMs % 1000L)
    }

    /** 读取源应用图标；解析不到返回 null。 */
    private fun appIcon(packageName: String?): Drawable? {
        if (packageName.isNullOrBlank()) return null
        return runCatching {
            // From API 33 the ApplicationInfoFlags overload is used. Any lookup failure, such as a
            // package that is not installed, becomes null through runCatching.
            if (Build.VERSION.SDK_INT >= 33) {
                packageManager.getApplicationIcon(
                    packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0)),
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getApplicationIcon(packageName)
            }
        }.getOrNull()
    }

    private fun applyLockScreenFlags() {
        // 展示在锁屏之上 + 点亮屏幕 + 保持常亮。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
        }
    }

    /**
     * A cache miss, a notification without contentIntent, or a send that throws (for example on a
     * cancelled PendingIntent) all count as not opened and lead to the fallback.
     */
    private fun openOrigin() {
        // 优先触发源通知自带的 contentIntent（若有）。
        val opened = notificationKey.takeIf { it.isNotEmpty() }
            ?.let { OriginalNotificationCache.get(it) }
            ?.let { it.notification?.contentIntent }
            ?.let { pi -> runCatching { pi.send(); true }.getOrDefault(false) }
            ?: false
        // 无可用 contentIntent 时兜底：拉起源应用首屏。
        if (!opened) openSourceApp()
        // The page closes in every case, even if neither the contentIntent nor the launch Intent
        // started anything.
        finishAndRemoveTask()
    }

    /** 通过包名直接拉起源应用首屏（兜底；取不到启动 Intent 时什么都不做）。 */
    private fun openSourceApp() {
        // Reads the package from the current intent, which onNewIntent keeps up to date.
        val pkg = intent?.getStringExtra(EXTRA_PACKAGE)
        if (pkg.isNullOrBlank()) return
        val i = packageManager.getLaunchIntentForPackage(pkg) ?: return
        // NEW_TASK starts the source app in its own task, apart from the alert's task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failure to start is ignored, and openOrigin still closes the page.
        runCatching { startActivity(i) }
    }

    companion object {
        /**
         * These extra keys are written by pendingIntent and read back by bind and openSourceApp.
         */
        private const val EXTRA_KEY = "key"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_APP_LABEL = "appLabel"
        private const val EXTRA_SECONDS = "seconds"
        private const val EXTRA_PACKAGE = "packageName"

        // 时间显示为 HH:mm（bind() 用 TIME_FORMAT 写入 priorityTime）。
        private val TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.getDefault())

        /** 注入到 AndroidActionPort：enabled 返回 false 时不提供页面。 */
        fun provider(enabled: () -> Boolean): PriorityPageProvider =
            PriorityPageProvider { key, title, text, appLabel, packageName ->
                if (!enabled()) {
                    // enabled is called again on each request, so changing the setting applies to
                    // the next notification.
                    null
                } else {
                    // context is passed as null, so pendingIntent falls back to the Context stored
                    // by install and gives null if install has not run.
                    pendingIntent(
                        context = null,
                        key = key,
                        title = title,
                        text = text,
                        appLabel = appLabel,
                        packageName = packageName,
                    )
                }
            }

        /** 构建打开 priority 页的 PendingIntent；context 为空时使用 appContext。 */
        fun pendingIntent(
            context: Context?,
            key: String,
            title: String,
            text: String,
            appLabel: String?,
            packageName: String? = null,
            seconds: Int = PriorityCountdown.DEFAULT_SECONDS,
        ): PendingIntent? {
            // With no context passed and none stored, no PendingIntent is built.
            val ctx = context ?: appContext ?: return null
            val intent = Intent(ctx, ActivityPriorityNotify::class.java).apply {
                // NEW_TASK with CLEAR_TASK clears the alert's existing task, so a new alert
                // replaces any page still shown instead of stacking on it. EXCLUDE_FROM_RECENTS
                // keeps the page out of recents.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK,
                )
                putExtra(EXTRA_KEY, key)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TEXT, text)
                putExtra(EXTRA_APP_LABEL, appLabel)
                putExtra(EXTRA_PACKAGE, packageName)
                putExtra(EXTRA_SECONDS, seconds)
            }
            // The request code is the key's hash. A repeat alert for the same key reuses its
            // PendingIntent, with FLAG_UPDATE_CURRENT replacing the extras, while other keys get
            // their own.
            return PendingIntent.getActivity(
                ctx,
                key.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        @Volatile
        private var appContext: Context? = null

        /** 注入 priority 页提供者，并记下应用 Context。 */
        fun install(context: Context, enabled: () -> Boolean) {
            // Stores the application Context rather than the one passed in, so a passed Activity
            // is not held after it ends.
            appContext = context.applicationContext
            AndroidActionPort.installPriorityPage(provider(enabled))
        }
    }
}
