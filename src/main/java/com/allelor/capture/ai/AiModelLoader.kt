/*
 * Turns raw asset bytes into either a ready AiBundle or an AiLoadResult.Unavailable that carries
 * an error code, a reason and a detail. Checks run in a fixed order: read and parse the manifest,
 * read the model and vocab, check each one's integrity, check the vocab line count, then build the
 * runner. The first failure returns at once, so later steps never see unverified bytes. Only after
 * every check passes are the vocab, runner and scorer assembled.
 */
package com.allelor.capture.ai

import com.allelor.engine.ai.AiBundle
import com.allelor.engine.ai.AiLoadResult
import com.allelor.engine.ai.AiManifest
import com.allelor.engine.ai.AiModelIntegrity
import com.allelor.engine.ai.AiModelRunner
import com.allelor.engine.ai.AiScorer
import com.allelor.engine.ai.AiVocab

/**
 * 从资产源读取并校验模型（manifest.json 及其指向的模型文件、词表文件）。
 *
 * 缺文件 → E_ML_MODEL_MISSING；manifest 解析失败 / 哈希或大小不符 / 词表行数不足 →
 * E_ML_MODEL_CORRUPT。runner 由注入的工厂用已校验的模型字节构造，构造失败 → E_ML_INIT_FAILED。
 */
class AiModelLoader(
    private val assets: AiAssetSource,
    private val runnerFactory: (modelBytes: ByteArray) -> AiModelRunner = { TfliteModelRunner(it) },
) {

    fun load(): AiLoadResult {
        val manifestBytes = assets.read(MANIFEST_FILE)
            ?: return unavailable(
                "E_ML_MODEL_MISSING",
                "ml_model_missing",
                detail = "manifest.json 缺失",
            )
        // Any exception from parsing, not only malformed JSON, is reported as a corrupt model.
        val manifest = try {
            AiManifest.parse(manifestBytes.toString(Charsets.UTF_8))
        } catch (t: Throwable) {
            return unavailable(
                "E_ML_MODEL_CORRUPT",
                "ml_model_corrupt",
                detail = "" + t.message,
            )
        }

        // The model file is read before the vocab, so when both are missing the detail names the
        // model file.
        val modelBytes = assets.read(manifest.modelFile)
            ?: return unavailable(
                "E_ML_MODEL_MISSING",
                "ml_model_missing",
                detail = manifest.modelFile + "",
            )
        val vocabBytes = assets.read(manifest.vocabFile)
            ?: return unavailable(
                "E_ML_MODEL_MISSING",
                "ml_model_missing",
                detail = manifest.vocabFile + "",
            )

        if (!AiModelIntegrity.verify(modelBytes, manifest.model)) {
            return unavailable(
                "E_ML_MODEL_CORRUPT",
                "ml_model_corrupt",
                detail = "${manifest.modelFile} 哈希/大小不符（" + modelBytes.size + "",
            )
        }
        if (!AiModelIntegrity.verify(vocabBytes, manifest.vocab)) {
            return unavailable(
                "E_ML_MODEL_CORRUPT",
                "ml_model_corrupt",
                detail = "${manifest.vocabFile} 哈希/大小不符（" + vocabBytes.size + "",
            )
        }

        // Splitting on newline and trimming carriage returns accepts both LF and CRLF files, and
        // empty lines are dropped before counting. For example, "a\r\nb\r\n\r\nc" yields three
        // lines and fails the check below.
        val vocabLines = vocabBytes.toString(Charsets.UTF_8).split('\n')
            .map { it.trimEnd('\r') }
            .filter { it.isNotEmpty() }
        if (vocabLines.size < 4) {
            return unavailable(
                "E_ML_MODEL_CORRUPT",
                "ml_model_corrupt",
                detail = "",
            )
        }
        val vocab = AiVocab.load(vocabLines)

        // Catching Throwable means errors thrown while building the runner also become
        // E_ML_INIT_FAILED instead of escaping load.
        val runner = try {
            runnerFactory(modelBytes)
        } catch (t: Throwable) {
            return unavailable(
                "E_ML_INIT_FAILED",
                "ml_init_failed",
                detail = "" + t.message,
            )
        }

        // The scorer shares the same vocab and runner instances that go into the bundle.
        val scorer = AiScorer(vocab, runner, manifest.modelVersion)
        return AiLoadResult.Loaded(
            AiBundle(manifest = manifest, vocab = vocab, runner = runner, scorer = scorer),
        )
    }

    private fun unavailable(code: String, reason: String, detail: String): AiLoadResult.Unavailable =
        AiLoadResult.Unavailable(code, reason, detail)

    companion object {
        const val MANIFEST_FILE = "manifest.json"
    }
}
