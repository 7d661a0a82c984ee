/*
 * Takes one reading of screen interactivity, keyguard lock, charging state and plug type. Each
 * value comes through read(), which turns an exception into null, and the nullable results go to
 * DeviceStateRules.combine. The names of the failed fields are joined into a key, and a warn line
 * is logged only when that key differs from the last logged one.
 */
package com.allelor.capture.android

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.util.Log
import com.allelor.capture.bridge.DeviceState
import com.allelor.capture.bridge.DeviceStateRules

/**
 * 一次性采样设备状态。
 *
 * 容错策略：任一底层调用失败时，对应字段以 null 交给 [DeviceStateRules] 按默认值降级，
 * 并以 warn 日志记录失败原因。
 */
class DeviceStateReader(context: Context) {

    private val app = context.applicationContext
    /**
     * The as? casts give null when a service is unavailable, so the lambdas return null and the
     * field counts as failed without throwing.
     */
    private val power = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
    private val keyguard = app.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    private val battery = app.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager

    /** 上一次“失败字段集合”的指纹；状态不变时不重复刷 warn 日志。 */
    @Volatile private var lastError: String? = null

    /**
     * 采样一次系统服务与 sticky 广播，组装 [DeviceState]。失败字段以默认值兜底。
     */
    fun snapshot(): DeviceState {
        val failures = mutableListOf<String>()
        // Each read is independent, so one failure does not stop the later reads.
        val interactive = read("isInteractive") { power?.isInteractive }
        if (interactive == null) failures.add("PowerManager.isInteractive")
        val locked = read("isKeyguardLocked") { keyguard?.isKeyguardLocked }
        if (locked == null) failures.add("KeyguardManager.isKeyguardLocked")
        val charging = read("isCharging") { battery?.isCharging }
        if (charging == null) failures.add("BatteryManager.isCharging")
        val pluggedMask = read("EXTRA_PLUGGED") { pluggedMask() }
        if (pluggedMask == null) failures.add("ACTION_BATTERY_CHANGED.EXTRA_PLUGGED")

        val state = DeviceStateRules.combine(
            isInteractive = interactive,
            keyguardLocked = locked,
            isCharging = charging,
            pluggedTypeMask = pluggedMask,
        )

        if (failures.isNotEmpty()) {
            // Read order fixes the order of the names, so the same failing set always gives the
            // same key, for example "PowerManager.isInteractive,BatteryManager.isCharging".
            val key = failures.joinToString(",")
            if (key != lastError) {
                lastError = key
                Log.w(
                    TAG,
                    "设备状态读取失败，按默认值降级：$key -> $state",
                )
            }
        }
        return state
    }

    /** 读取 sticky 广播里的 EXTRA_PLUGGED；广播或字段缺失时返回 null。 */
    private fun pluggedMask(): Int? {
        // With a null receiver, registerReceiver returns the current sticky battery intent without
        // registering anything, or null if there is none.
        val intent = app.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return null
        // The hasExtra check keeps an absent extra (null) apart from 0, which means not plugged
        // in.
        return if (intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        } else null
    }

    /** 捕获任意底层异常，失败时返回 null 由调用方降级。 */
    private inline fun <T> read(what: String, block: () -> T?): T? = try {
        // Catches every Throwable and logs it on each call, so only the summary warning in
        // snapshot is deduplicated.
        block()
    } catch (t: Throwable) {
        Log.w(TAG, "读取 $what 失败：${t.javaClass.simpleName}: ${t.message}")
        null
    }

    private companion object {
        const val TAG = "NotifyFilterDeviceState"
    }
}
