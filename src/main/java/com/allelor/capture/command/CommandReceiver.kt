/*
 * Turns two debug-only broadcasts into work on a shared single-thread executor. One broadcast
 * dispatches a named command through the process-wide CommandBus. The other imports replay rules
 * from a JSON file into the decision store. onReceive checks the debuggable flag and routes by
 * action. Each handler validates its extra on the main thread, calls goAsync, writes its JSON
 * outcome under filesDir/capture/command, and finishes the pending result in a finally block on
 * the worker.
 */
package com.allelor.capture.command

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import com.allelor.capture.android.DecisionRuntime
import com.allelor.capture.replay.ReplayRuleImporter
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 命令桥接 `BroadcastReceiver`：仅在应用 debuggable 时处理命令，否则直接忽略；
 * 未知动作只记一条警告日志。
 *
 * 异步：`onReceive` 主线程只 `goAsync()` 并投单线程 `executor`，读写都不跑主线程。
 *
 * - [runCommand]：按 `cmd` 名字经 [CommandBus] 分发；结构化结果落 `command/last_result.json` + logcat。
 * - [runImport]：经 `ReplayRuleImporter` 导入规则文件，逐条 upsert 到 store；
 *   结果落 `command/last_import.json` + logcat。
 */
class CommandReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appCtx = context.applicationContext
        // The check reads the app's own flag, so a non-debuggable build drops every broadcast
        // before any extra is read.
        if (!isDebuggable(appCtx)) {
            Log.w(TAG, "command ignored: app is not debuggable")
            return
        }
        when (intent.action) {
            ACTION_COMMAND -> runCommand(appCtx, intent)
            ACTION_IMPORT_RULES -> runImport(appCtx, intent)
            else -> Log.w(TAG, "unknown action ${intent.action}")
        }
    }

    /** `cmd` 按名字经 [CommandBus] 分发。`args` 为扁平 JSON 对象（缺省空）。结构化结果落
     * [RESULT_NAME] + logcat。 */
    private fun runCommand(appCtx: Context, intent: Intent) {
        val cmd = intent.getStringExtra(EXTRA_CMD)
        // A null or blank cmd returns before goAsync, so no work is queued and no result file is
        // touched.
        if (cmd.isNullOrBlank()) {
            Log.w(TAG, "command ignored: missing cmd")
            return
        }
        // Args are parsed on the main thread before goAsync; bad JSON only yields an empty map and
        // never stops dispatch.
        val args = parseArgs(intent.getStringExtra(EXTRA_ARGS))
        // goAsync keeps the broadcast alive past onReceive, so the finally below must call finish
        // on every path.
        val pending = goAsync()
        executor.execute {
            try {
                // This is the same bus CommandRuntime hands every caller, so commands act on live
                // process state.
                val reply = CommandRuntime.bus(appCtx).dispatch(cmd, args)
                val out = resultFile(appCtx)
                // mkdirs creates capture/command on first use; each reply overwrites the previous
                // last_result.json.
                out.parentFile?.mkdirs()
                out.writeText(reply.json.toString())
                Log.i(TAG, "cmd=$cmd ok=${reply.ok} error=${reply.error} args=$args result=${reply.json}")
            } catch (error: Throwable) {
                Log.w(TAG, "cmd=$cmd failed", error)
            } finally {
                pending.finish()
            }
        }
    }

    /** 读 `EXTRA_PATH` 指向的 JSON 文件 → `ReplayRuleImporter` 导入，逐条 upsert 到
     * `DecisionRuntime.ensureStore` 的 store；结果 JSON 落 `command/last_import.json` + logcat。 */
    private fun runImport(appCtx: Context, intent: Intent) {
        val path = intent.getStringExtra(EXTRA_PATH)
        if (path.isNullOrBlank()) {
            Log.w(TAG, "import ignored: missing path")
            return
        }
        val pending = goAsync()
        executor.execute {
            val result = JSONObject()
            try {
                val file = File(path)
                // A missing path or a directory yields ok=false with FILE_NOT_FOUND and still
                // reaches the write step below.
                if (!file.isFile) {
                    result.put("ok", false).put("error", "FILE_NOT_FOUND").put("path", path)
                } else {
                    val batch = ReplayRuleImporter.import(file.readText())
                    val store = DecisionRuntime.ensureStore(appCtx)
                    // Rules are upserted one at a time; if one throws, those already stored stay
                    // and the catch reports ok=false.
                    for (rule in batch.rules) store.rules.upsert(rule)
                    result.put("ok", true)
                        .put("requested", batch.requested)
                        .put("imported", batch.imported)
                        .put("overwritten", batch.overwritten)
                        .put("skipped", batch.skipped)
                        .put("stored", store.rules.count())
                        .put("ids", batch.ids().joinToString(","))
                }
            } catch (error: Throwable) {
                // Any throwable becomes its class simple name plus its message, or an empty
                // message when it has none.
                result.put("ok", false).put("error", "${error.javaClass.simpleName}: ${error.message ?: ""}")
            }
            // Writing sits in its own try so the outcome, success or failure, is always attempted
            // on disk; a write failure still logs the result.
            try {
                // The import result sits next to last_result.json in capture/command.
                val out = File(resultFile(appCtx).parentFile, "last_import.json")
                out.parentFile?.mkdirs()
                out.writeText(result.toString())
                Log.i(TAG, "import result=$result")
            } catch (error: Throwable) {
                Log.w(TAG, "import result write failed, result=$result", error)
            } finally {
                pending.finish()
            }
        }
    }

    /** `args` 扁平 JSON 对象 → String→String；缺省/空/非对象 → 空 map（宽容不崩）。 */
    private fun parseArgs(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        return runCatching {
            val obj = JSONObject(raw)
            // optString turns non-string values into text, so {"n":3} gives n to "3", and nested
            // objects arrive as their JSON text.
            buildMap { for (k in obj.keys()) put(k, obj.optString(k, "")) }
        }.getOrElse {
            Log.w(TAG, "args not a JSON object, treated as empty: $raw")
            emptyMap()
        }
    }

    /**
     * Resolves to filesDir/capture/command/last_result.json.
     */
    private fun resultFile(context: Context): File =
        File(File(context.filesDir, "capture"), "command/last_result.json")

    private fun isDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * A new receiver instance handles each broadcast, so the executor lives in the companion and
     * is shared by all of them, running commands and imports one after another.
     */
    companion object {
        const val TAG = "CommandReceiver"

        /** 命令动作：`cmd=<名> [args=<扁平JSON>]`。 */
        const val ACTION_COMMAND = "com.allelor.capture.COMMAND"
        const val EXTRA_CMD = "cmd"
        const val EXTRA_ARGS = "args"
        const val RESULT_NAME = "command/last_result.json"

        /** 规则导入动作：`path=<规则 JSON 文件路径>`。 */
        const val ACTION_IMPORT_RULES = "com.allelor.capture.IMPORT_RULES"
        const val EXTRA_PATH = "path"
        const val IMPORT_RESULT_NAME = "command/last_import.json"

        /** 单线程：命令与导入串行执行。 */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
