/*
 * Holds one lazily built CommandBus per process, guarded by the object's lock. Every caller shares
 * that bus until reset drops it and the next bus call builds a new one.
 */
package com.allelor.capture.command

import android.content.Context
import com.allelor.capture.android.DecisionRuntime
import com.allelor.capture.store.AndroidRestoreCopyPort
import java.io.File

/**
 * **命令进程单例**：`CommandReceiver` 等调用方共用同一个 [CommandBus] 实例，
 * 命令作用于所在进程态，不另起孤立副本。
 */
object CommandRuntime {

    @Volatile private var bus: CommandBus? = null

    /** 惰性取得总线（首次调用时装配）。 */
    fun bus(context: Context): CommandBus = synchronized(this) {
        bus ?: run {
            val appCtx = context.applicationContext
            val capture = File(appCtx.filesDir, "capture")
            // store and restorePort are passed as lambdas, so they are only evaluated when the bus
            // invokes them.
            CommandBus(
                store = { DecisionRuntime.ensureStore(appCtx) },
                ports = AndroidCommandPorts(appCtx),
                restorePort = { AndroidRestoreCopyPort(appCtx) },
                logFile = File(capture, "command_calls.jsonl"),
            ).also { bus = it }
        }
    }

    /** 命令调用日志路径。 */
    fun logFile(context: Context): File =
        File(File(context.applicationContext.filesDir, "capture"), "command_calls.jsonl")

    /** 清空单例，下次 [bus] 时重新装配。 */
    fun reset() {
        // Callers that already hold the old bus keep using it.
        synchronized(this) { bus = null }
    }
}
