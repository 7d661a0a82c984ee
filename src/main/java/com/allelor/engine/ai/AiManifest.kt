/*
 * Parses a JSON manifest into an AiManifest holding model and tokenizer versions, input/output
 * tensor settings, and the expected SHA-256 and byte size of the model and vocab files. The
 * "files" and "io" objects are required, along with each file's sha256 and size; versions,
 * seq_len, threshold and tensor names fall back to defaults.
 */
package com.allelor.engine.ai

import org.json.JSONObject

/**
 * 模型清单：版本、输入输出配置，以及模型与词表文件的 SHA-256 和大小。
 */
data class AiManifest(
    val modelVersion: Long,
    val tokenizerVersion: Int,
    val seqLen: Int,
    val threshold: Double,
    val model: AiFileSpec,
    val vocab: AiFileSpec,
    val inputName: String,
    val outputName: String,
    val modelFile: String = "model.tflite",
    val vocabFile: String = "vocab.txt",
) {
    companion object {
        fun parse(json: String): AiManifest {
            val root = JSONObject(json)
            val files = root.getJSONObject("files")
            val io = root.getJSONObject("io")
            fun spec(key: String): AiFileSpec {
                // Throws if the key is missing under "files"; the hash is lowercased so it
                // compares directly with sha256Hex output.
                val s = files.getJSONObject(key)
                return AiFileSpec(
                    sha256 = s.getString("sha256").lowercase(),
                    size = s.getLong("size"),
                )
            }
            // io must contain "input" and "output" objects even when their names are omitted;
            // modelFile and vocabFile are never read from JSON.
            return AiManifest(
                modelVersion = root.optLong("model_version", 1L),
                tokenizerVersion = root.optInt("tokenizer_version", 1),
                seqLen = io.optInt("seq_len", 64),
                threshold = io.optDouble("threshold", 0.995),
                model = spec("model.tflite"),
                vocab = spec("vocab.txt"),
                inputName = io.getJSONObject("input").optString("name", "input_word_ids"),
                outputName = io.getJSONObject("output").optString("name", "probabilities"),
            )
        }
    }
}
