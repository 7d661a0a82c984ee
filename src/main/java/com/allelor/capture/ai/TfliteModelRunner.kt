/*
 * Wraps a TFLite interpreter built from raw model bytes. Construction checks that the input shape
 * is [1, seqLen] and the output shape is [1, 2]. score then fits the token ids into a reused input
 * buffer and returns the second output value. score and close share one lock, because the buffers
 * and the interpreter are reused across calls.
 */
package com.allelor.capture.ai

import com.allelor.engine.ai.AiModelRunner

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

import org.tensorflow.lite.Interpreter

/**
 * 基于 TFLite 的 [AiModelRunner] 实现。
 *
 * 模型输入须为 `[1, seqLen]` 的 token id 张量，输出须为 `[1, 2]`；形状不符立即抛 IllegalArgumentException。
 * [score] 返回输出中 index 1 的值。
 */
internal class TfliteModelRunner(
    modelBytes: ByteArray,
    private val seqLen: Int = 64,
    threads: Int = 2,
) : AiModelRunner, Closeable {

    private val interpreter: Interpreter

    init {
        // The interpreter is given a direct buffer in native byte order. rewind moves the position
        // back to 0 after put, so the model is read from its start.
        val buf = ByteBuffer.allocateDirect(modelBytes.size).order(ByteOrder.nativeOrder())
            .put(modelBytes).apply { rewind() }
        interpreter = Interpreter(buf, Interpreter.Options().setNumThreads(threads))
        try {
            val inShape = interpreter.getInputTensor(0).shape()
            val outShape = interpreter.getOutputTensor(0).shape()
            // 校验输入须恰为 [1, seqLen]、输出须为 [1, 2]，不符合立即失败。
            require(inShape.size == 2 && inShape[0] == 1 && inShape[1] == seqLen) {
                "模型输入形状应为 [1,$seqLen]，实际 ${inShape.toList()}"
            }
            require(outShape.size == 2 && outShape[0] == 1 && outShape[1] == 2) {
                "模型输出形状应为 [1,2]，实际 ${outShape.toList()}"
            }
        } catch (e: Throwable) {
            // On a shape mismatch the interpreter is closed before the exception is rethrown,
            // because no instance reaches the caller to close it later.
            interpreter.close()
            throw e
        }
    }

    // 复用输入/输出缓冲，避免每次推理分配新数组。
    private val input: Array<IntArray> = arrayOf(IntArray(seqLen))
    private val output: Array<FloatArray> = arrayOf(FloatArray(2))
    // 复用缓冲要求串行访问，故 score/close 加锁。
    private val lock = Any()

    override fun score(tokenIds: IntArray): Float = synchronized(lock) {
        // 取前 seqLen 个 token，不足处补 0。
        val ids = input[0]
        Arrays.fill(ids, 0)
        // Example with seqLen 64: 10 tokens fill slots 0 to 9 and leave 54 zeros, 100 tokens keep
        // only the first 64, and an empty array scores an all-zero input.
        System.arraycopy(tokenIds, 0, ids, 0, minOf(tokenIds.size, ids.size))
        interpreter.run(input, output)
        // Only index 1 is returned; the value at index 0 is not used.
        output[0][1] // 取输出第二类（index 1）的得分。
    }

    override fun close() = synchronized(lock) { interpreter.close() }
}
