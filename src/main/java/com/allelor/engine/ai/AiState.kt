package com.allelor.engine.ai

/**
 * AI 引擎状态。
 * - [DISABLED]：总开关关。
 * - [LOADING]：模型加载中。
 * - [READY]：模型可用。
 * - [UNAVAILABLE]：模型不可用。
 */
enum class AiState { DISABLED, LOADING, READY, UNAVAILABLE }
