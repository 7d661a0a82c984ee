package com.allelor.capture.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.allelor.capture.AccessState
import com.allelor.capture.NotificationAccessState

/**
 * Android-only helper for the "notification access" (notification listener) state. Only Android
 * can hold this grant — it is what lets a listener receive notifications. The decision of whether
 * it is enabled is delegated to the pure [NotificationAccessState] so the logic stays JVM-testable;
 * this object only reads the platform setting and opens the system settings page.
 */
object NotificationAccessHelper {

    /** The secure-settings key holding the per-user set of enabled notification listeners. */
    const val ENABLED_LISTENERS_KEY = "enabled_notification_listeners"

    /** The listener component for this app's [NotificationCaptureService]. */
    fun componentName(context: Context): ComponentName =
        ComponentName(context, NotificationCaptureService::class.java)

    /** The component as the raw string matched inside the enabled-listeners setting. */
    fun componentString(context: Context): String = componentName(context).flattenToString()

    /** Reads the raw enabled-listeners setting, or null if it is unset. */
    fun enabledListenersRaw(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, ENABLED_LISTENERS_KEY)

    /** Resolves the current notification-access [AccessState] from the platform setting. */
    fun accessState(context: Context): AccessState =
        if (NotificationAccessState.isEnabled(enabledListenersRaw(context), componentString(context))) {
            // Granted only when NotificationAccessState finds this flattened component in the raw
            // setting. The raw value is passed as read and may be null.
            AccessState.GRANTED
        } else {
            AccessState.DENIED
        }

    /**
     * Opens the system "notification access" settings page where the user grants access. Returns
     * false if the page could not be launched on this device.
     */
    fun openSettings(context: Context): Boolean {
        // Any launch failure, such as no activity handling the action, yields false instead of
        // propagating to the caller.
        return try {
            // NEW_TASK is needed because the context may be a service or application context, not
            // an Activity.
            val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
