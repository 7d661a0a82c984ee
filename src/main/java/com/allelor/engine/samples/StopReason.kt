/*
 * Names why an export stopped early; wire holds its serialized string.
 */
package com.allelor.engine.samples

/** 为什么在还有后续记录的情况下提前收工 */
enum class StopReason(val wire: String) {
    COUNT_LIMIT("count_limit"),
    SIZE_LIMIT("size_limit"),
}
