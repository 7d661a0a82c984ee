/*
 * Redaction modes, each carrying a fixed lowercase wire string.
 */
package com.allelor.engine.samples

enum class Redaction(val wire: String) {
    NONE("none"),
    TEXT_REMOVED("text_removed"),
}
