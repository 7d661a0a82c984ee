/*
 * Extension helpers on EngineStore's companion: open wraps a new SQLite session, and databaseFile
 * sets the default path engine/notifyzen.db under filesDir.
 */
@file:JvmName("AndroidSqliteSessionKt")

package com.allelor.capture.store

import android.content.Context
import java.io.File

/** Opens the Android-backed persistent [EngineStore]. */
fun EngineStore.Companion.open(context: Context): EngineStore =
  EngineStore(AndroidSqliteSession.open(context))

fun EngineStore.Companion.databaseFile(context: Context): File =
  File(File(context.applicationContext.filesDir, "engine"), "notifyzen.db")
