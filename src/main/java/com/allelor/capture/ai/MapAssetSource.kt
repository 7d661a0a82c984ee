/*
 * Serves asset bytes by name from an in-memory map; an unknown name returns null.
 */
package com.allelor.capture.ai

/** 内存文件源（按名查 Map）。 */
internal class MapAssetSource(private val files: Map<String, ByteArray>) : AiAssetSource {
    override fun read(name: String): ByteArray? = files[name]
}
