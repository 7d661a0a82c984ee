/*
 * Lazily builds one process-wide AiController and forwards runtime lookups and batch scoring to
 * it. create wires debug-wrapped assets and runners, a model loader, and a file-backed init log
 * under filesDir/capture into that controller. reset releases it, so the next ensureInstalled
 * builds a fresh one.
 */
package com.allelor.capture.ai

import android.content.Context
import com.allelor.engine.NotifyEvent
import com.allelor.engine.ai.AiRuntime
import com.allelor.engine.ai.AiScorer
import java.io.File

/**
 * AI 运行期单例宿主。按需创建 [AiController]（资产读取 + TFLite runner + 调试包装），
 * 并对外提供 [runtime] 访问与批量推分入口。
 */
object AiRuntimeHost {

    /**
     * Written only under the object's lock but read without it by current, runtime and scoreBatch,
     * hence Volatile.
     */
    @Volatile
    private var controller: AiController? = null

    /** 装载控制器；已装载时直接返回现有实例。 */
    fun ensureInstalled(context: Context): AiController = synchronized(this) {
        controller ?: create(context.applicationContext).also { controller = it }
    }

    fun current(): AiController? = controller

    fun runtime(): AiRuntime? = controller?.runtime()

    /**
     * 批量推分入口：代理到当前 [AiController]。未装载时返回等长的 null 列表。
     */
    fun scoreBatch(events: List<NotifyEvent>, budgetMs: Int = AiScorer.DEFAULT_BATCH_BUDGET_MS): List<Float?> {
        // Without a controller every event gets null, which keeps the result index-aligned with
        // events.
        val c = controller ?: return List(events.size) { null }
        return c.scoreBatch(events, budgetMs)
    }

    /** 释放并清空，下次 [ensureInstalled] 重建。 */
    fun reset() = synchronized(this) {
        controller?.release()
        controller = null
    }

    private fun create(context: Context): AiController {
        val debug = AiDebugControls(context)
        val loader = AiModelLoader(
            debug.assetSource(context),
            runnerFactory = { modelBytes -> debug.wrap(TfliteModelRunner(modelBytes)) },
        )
        val bootstrap = AiBootstrap(
            loader,
            AiInitLog.file(File(File(context.filesDir, AiInitLog.DIR_NAME), AiInitLog.FILE_NAME)),
        )
        return AiController(AiSettingsStore(context), bootstrap)
    }
}
