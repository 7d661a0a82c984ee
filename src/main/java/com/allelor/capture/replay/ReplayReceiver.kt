/*
 * Replays a recorded plan of notification events into the capture pipeline, and only on debuggable
 * builds. A replay broadcast checks the file path, bumps a shared generation counter, clears
 * pending main-thread callbacks and prepares the journal, decision runtime and gateway. It may
 * also swap in a rule engine built from a rules file. The plan is parsed on one background thread,
 * and each event is then posted to the main looper at its scaled offset. A callback whose
 * generation no longer matches does nothing, so a new replay or a stop cancels earlier runs.
 * Outcomes are reported by writing small key=value files under the app files directory.
 */
package com.allelor.capture.replay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.allelor.capture.AccessState
import com.allelor.capture.CaptureGateway
import com.allelor.capture.android.AndroidConversationGateSettings
import com.allelor.capture.android.CaptureJournal
import com.allelor.capture.android.DecisionRuntime
import com.allelor.capture.android.DeviceStateReader
import com.allelor.capture.bridge.EngineRuleEnginePort
import com.allelor.engine.DefaultRuleEngine
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * QA-only replay trigger for emulator/debug runs. It is guarded by the app's
 * debuggable flag; release builds compile the receiver but ignore incoming
 * broadcasts.
 */
class ReplayReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // The debuggable flag is read at runtime, so any broadcast that reaches a non-debuggable
        // build returns here with no side effects.
        if (!isDebuggable(appContext)) {
            Log.w(TAG, "replay ignored: app is not debuggable")
            return
        }
        when (intent.action) {
            ACTION_REPLAY -> startReplay(appContext, intent)
            ACTION_STOP -> stopReplay(appContext)
            else -> Log.w(TAG, "unknown action ${intent.action}")
        }
    }

    private fun startReplay(context: Context, intent: Intent) {
        val path = intent.getStringExtra(EXTRA_PATH)
        val scenario = intent.getStringExtra(EXTRA_SCENARIO) ?: "unnamed"
        // A zero or negative speed falls back to real time.
        val speed = intent.getFloatExtra(EXTRA_SPEED, 1.0f).let { if (it <= 0f) 1.0f else it }
        if (path.isNullOrBlank()) {
            Log.w(TAG, "replay ignored: missing path")
            return
        }
        val file = File(path)
        if (!file.exists()) {
            Log.w(TAG, "replay ignored: file not found $path")
            return
        }

        // Every event callback keeps this id, and it runs only while the id still equals the
        // current generation.
        val runId = generation.incrementAndGet()
        // Drop events still pending from an earlier run.
        handler.removeCallbacksAndMessages(null)
        CaptureJournal.ensureInstalled(context)
        DecisionRuntime.beginReplay(context)
        CaptureGateway.onAccessState(AccessState.GRANTED)
        // Clearing both marker files before any work means a poller sees only this run's outcome,
        // not a leftover one.
        File(doneFile(context)).delete()
        File(errorFile(context)).delete()
        // When the import fails, the error file is already written and no done file will follow,
        // because nothing is scheduled.
        if (!installRulesIfPresent(context, scenario)) return

        executor.execute {
            val policy = AndroidConversationGateSettings(context).load()
            // A parse failure becomes an empty plan, so the run still ends with a done file
            // reporting events=0 rather than an error file.
            val plan = try {
                ReplayPlanParser.parse(file.readText(), policy)
            } catch (t: Throwable) {
                Log.e(TAG, "replay plan parse failed", t)
                emptyList()
            }
            Log.i(TAG, "replay scenario=$scenario events=${plan.size} speed=$speed path=$path")
            schedule(context, scenario, plan, speed, runId)
        }
    }

    /**
     * Returns true when there is no rules file, so the host engine stays, or when the imported
     * engine was installed. Returns false on any throwable after writing the error file.
     */
    private fun installRulesIfPresent(context: Context, scenario: String): Boolean {
        val file = rulesFile(context)
        if (!file.isFile) {
            Log.i(TAG, "no rules file at ${file.absolutePath}; keeping host engine")
            return true
        }
        return try {
            val imported = ReplayRuleImporter.`import`(file.readText())
            val engine = DefaultRuleEngine({ imported.rules })
            val enginePort = EngineRuleEnginePort(
                engine = engine,
                deviceStateReader = DeviceStateReader(context)::snapshot,
            )
            // error() throws IllegalStateException, which the catch below turns into an aborted
            // replay.
            if (!DecisionRuntime.installEngine(enginePort)) error("DecisionRuntime sink is not installed")
            Log.i(
                TAG,
                "rules imported file=${file.absolutePath} imported=${imported.imported} " +
                    "overwritten=${imported.overwritten} warnings=${imported.warnings.joinToString(",")}" +
                    " ids=${imported.ids().joinToString(",")}",
            )
            true
        } catch (t: Throwable) {
            Log.e(TAG, "rules import failed; replay aborted without injection (file=${file.absolutePath})", t)
            writeError(context, scenario, t)
            false
        }
    }

    private fun schedule(
        context: Context,
        scenario: String,
        plan: List<ReplayPlanParser.ReplayEvent>,
        speed: Float,
        runId: Int,
    ) {
        // Counts down once per fired event, even when injection throws, so the finish step still
        // runs after failures.
        val remaining = AtomicInteger(plan.size)
        if (plan.isEmpty()) {
            // The done marker is posted to the handler rather than written directly, so a stop or
            // newer replay that bumps the generation first suppresses it.
            handler.post {
                if (runId == generation.get()) writeDone(context, scenario, 0)
            }
            return
        }
        for (event in plan) {
            // Offsets are divided by speed. For example, tMs=3000 at speed 2 waits 1500 ms, and at
            // speed 0.5 it waits 6000 ms.
            val delay = (event.tMs / speed).toLong().coerceAtLeast(0L)
            handler.postDelayed({
                if (runId != generation.get()) return@postDelayed
                try {
                    CaptureGateway.acceptPosted(event.raw, System.currentTimeMillis())
                } catch (t: Throwable) {
                    Log.w(TAG, "inject failed for ${event.raw.key}", t)
                }
                // Whichever event fires last, rather than the last one in the list, schedules the
                // finish step DRAIN_DELAY_MS later, giving posted events time to work through the
                // pipeline.
                if (remaining.decrementAndGet() == 0) {
                    handler.postDelayed({
                        if (runId == generation.get()) {
                            CaptureGateway.emitGap("qa replay finished: $scenario")
                            writeDone(context, scenario, plan.size)
                        }
                    }, DRAIN_DELAY_MS)
                }
            }, delay)
        }
    }

    private fun stopReplay(context: Context) {
        // Bumping the generation makes any callback that is already dequeued or still running see
        // a stale id and skip its work.
        generation.incrementAndGet()
        handler.removeCallbacksAndMessages(null)
        // A stop always writes a done file with scenario "stopped" and zero events, even when no
        // replay was running.
        writeDone(context, "stopped", 0)
    }

    private fun writeDone(context: Context, scenario: String, events: Int) {
        val file = File(doneFile(context))
        file.parentFile?.mkdirs()
        file.writeText("scenario=$scenario\nevents=$events\natMs=${System.currentTimeMillis()}\n")
    }

    private fun writeError(context: Context, scenario: String, error: Throwable) {
        val file = File(errorFile(context))
        file.parentFile?.mkdirs()
        file.writeText(
            "scenario=$scenario\nerror=${error.javaClass.name}: ${error.message}\n",
        )
    }

    private fun doneFile(context: Context): String =
        File(File(context.filesDir, CAPTURE_DIR), DONE_FILE).absolutePath

    private fun errorFile(context: Context): String =
        File(File(context.filesDir, CAPTURE_DIR), ERROR_FILE).absolutePath

    private fun rulesFile(context: Context): File =
        File(File(context.filesDir, RULES_DIR), RULES_FILE)

    private fun isDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    companion object {
        const val ACTION_REPLAY = "com.allelor.capture.REPLAY"
        const val ACTION_STOP = "com.allelor.capture.REPLAY_STOP"
        const val EXTRA_PATH = "path"
        const val EXTRA_SCENARIO = "scenario"
        const val EXTRA_SPEED = "speed"
        const val CAPTURE_DIR = "capture"
        const val DONE_FILE = "replay.done"
        const val ERROR_FILE = "replay.error"
        const val RULES_DIR = "replay"
        const val RULES_FILE = "rules.json"

        const val TAG = "NotifyFilterReplay"
        private const val DRAIN_DELAY_MS = 3_000L
        /**
         * These are shared state in the companion because each broadcast may reach a new receiver
         * instance. The single main-looper handler also keeps event injection serialized.
         */
        private val handler = Handler(Looper.getMainLooper())
        /**
         * One worker thread means plan parsing for overlapping replays runs in order, not in
         * parallel.
         */
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "notifyfilter-replay")
        }
        private val generation = AtomicInteger(0)
    }
}
