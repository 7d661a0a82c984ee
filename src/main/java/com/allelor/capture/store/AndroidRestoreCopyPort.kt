/*
 * Posts a local copy of a stored notification record through the platform notification service,
 * using one dedicated channel and one tag. It returns false rather than throwing when posting is
 * not permitted or any step fails. The copy carries the tag extras for the record id, so other
 * code can tell restored copies from originals.
 */
package com.allelor.capture.store

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.allelor.engine.record.NotificationRecord

/** Posts locally rebuilt copies of records, tagged with [RestoredCopyTags]. */
class AndroidRestoreCopyPort(private val context: Context) : RestorePort {
  override fun repostCopy(record: NotificationRecord): Boolean {
    // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant, so the method gives up
    // without touching the manager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return false
    val manager = context.getSystemService(NotificationManager::class.java) ?: return false
    // Any Throwable from channel setup, building or notify becomes false, so callers only ever see
    // a Boolean.
    return try {
      ensureChannel(manager)
      val builder = Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(smallIcon())
        .setContentTitle(record.title ?: record.appUID.packageName)
        .setContentText(record.text ?: "")
        .setAutoCancel(true)
        .setWhen(System.currentTimeMillis())
        .addExtras(Bundle().apply {
          // Each extra from RestoredCopyTags is stored as a string and keyed by the record id.
          RestoredCopyTags.extras(record.id).forEach { (key, value) -> putString(key, value) }
        })
      record.bigText?.takeIf { it.isNotEmpty() }?.let {
        builder.setStyle(Notification.BigTextStyle().bigText(it))
      }
      manager.notify(TAG, notificationIdOf(record), builder.build())
      true
    } catch (_: Throwable) {
      false
    }
  }

  private fun ensureChannel(manager: NotificationManager) {
    // The channel is created only when it is missing, so later edits to its name or importance
    // here do not reach an existing channel.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    NotificationChannel(CHANNEL_ID, "恢复的副本", NotificationManager.IMPORTANCE_DEFAULT).apply {
      description = "从命中记录恢复的通知副本"
    }.also(manager::createNotificationChannel)
  }

  private fun smallIcon(): Int {
    val appIcon = context.applicationInfo.icon
    // An icon value of 0 means the app has none, so the system info icon is used instead.
    return if (appIcon != 0) appIcon else android.R.drawable.ic_dialog_info
  }

  /**
   * Positive ids are cut to their low 31 bits: id 5 gives 5, and 0x100000003 gives 3. Other ids
   * fall back to a non-negative hash of the key.
   */
  private fun notificationIdOf(record: NotificationRecord): Int =
    if (record.id > 0) (record.id and 0x7fffffffL).toInt() else record.key.hashCode() and 0x7fffffff

  companion object {
    const val CHANNEL_ID = "nf_restored_copies"
    const val TAG = "notifyzen_restore"
  }
}
