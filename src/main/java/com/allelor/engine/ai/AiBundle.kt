package com.allelor.engine.ai

/**
 * 一次成功 load 的快照：manifest、vocab、runner 与 scorer 一起持有，
 * 推理时一次性捕获引用即可避免新旧版本混用。
 */
data class AiBundle(
    val manifest: AiManifest,
    val vocab: AiVocab,
    val runner: AiModelRunner,
    val scorer: AiScorer,
)
