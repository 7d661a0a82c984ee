/*
 * Defines the read-by-name contract for model asset bytes, with null for a missing asset.
 */
package com.allelor.capture.ai

/** 模型资产来源抽象：生产用 [AssetManagerAssetSource] */
interface AiAssetSource {
    fun read(name: String): ByteArray?
}
