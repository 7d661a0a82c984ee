/*
 * Builds the asset source and the model-runner wrapper used to simulate missing assets and slow
 * scoring. assetSource and wrap read their preference when they are called, so a change only
 * affects sources and runners created afterwards. An app that is not debuggable always gets the
 * normal source or the unwrapped runner.
 */
package com.allelor.capture.ai

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import com.allelor.engine.ai.AiModelRunner

/**
 * 可调试（debuggable）构建下可驱动的 AI 故障开关，其他构建恒为无操作。
 * 所有开关绑定 SharedPreferences，设完无需重编译。
 *
 * - `ai_debug_assets_missing`：资产来源永远读不到任何文件（模拟缺失）；
 * - `ai_debug_delay_ms`：每次评分前注入延迟（模拟超时与连续超时熔断）。
 */
internal class AiDebugControls(context: Context) {
    /**
     * Preferences are read from this file each time a method is called, not copied at
     * construction.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("notifyfilter_settings", Context.MODE_PRIVATE)
    /**
     * Fixed once at construction from the app's debuggable flag.
     */
    private val active: Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun assetSource(context: Context): AiAssetSource =
        if (active && prefs.getBoolean("ai_debug_assets_missing", false)) NoAssetsSource
        else AssetManagerAssetSource(context)

    fun wrap(runner: AiModelRunner): AiModelRunner {
        if (!active) return runner
        // The delay is read once, when the runner is wrapped, not on every score.
        val delay = prefs.getInt("ai_debug_delay_ms", 0)
        if (delay <= 0) return runner
        // The sleep runs before every delegated score; an interrupted sleep is swallowed and
        // scoring still goes ahead.
        return AiModelRunner { ids ->
            runCatching { Thread.sleep(delay.toLong()) }
            runner.score(ids)
        }
    }

    /**
     * Returns null for every name, which is the same as every asset being absent.
     */
    private object NoAssetsSource : AiAssetSource {
        override fun read(name: String): ByteArray? = null
    }
}
