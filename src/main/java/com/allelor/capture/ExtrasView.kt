package com.allelor.capture

/**
 * 通知 extras 的最小只读视图。
 */
interface ExtrasView {
    /**
     * 读某字段为 CharSequence。
     *
     * @param key  extras 键。
     * @return     字段值，可能为 null。
     */
    fun charSequence(key: String): CharSequence?

    /** 是否含某字段。 */
    fun contains(key: String): Boolean

    companion object {
        /** 空视图。 */
        val EMPTY: ExtrasView = object : ExtrasView {
            // Every lookup reads as absent, so extracting from EMPTY gives all-null texts.
            override fun charSequence(key: String): CharSequence? = null
            override fun contains(key: String): Boolean = false
        }
    }
}
