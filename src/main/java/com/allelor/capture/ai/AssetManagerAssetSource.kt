package com.allelor.capture.ai

import android.content.Context
import android.content.res.AssetManager

/**
 * 从 APK assets 的 `ai/` 目录读模型包文件（生产）。
 * 读取失败（缺文件等）→ null。
 */
internal class AssetManagerAssetSource(context: Context) : AiAssetSource {

    private val assets: AssetManager = context.applicationContext.assets

    /**
     * Any failure, not only a missing file, becomes null, so callers can't tell a missing asset
     * from a read error.
     */
    override fun read(name: String): ByteArray? = runCatching {
        assets.open("$ASSET_DIR/$name").use { it.readBytes() }
    }.getOrNull()

    companion object {
        /** 模型包所在的 assets 子目录。 */
        const val ASSET_DIR = "ai"
    }
}
