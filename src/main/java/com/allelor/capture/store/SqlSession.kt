package com.allelor.capture.store

/**
 * 通用 SQL 执行会话：SQL 版 Store 的底层抽象，查询结果以 [SqlRow] 返回。
 */
interface SqlSession {
    /** 执行语句，无返回值。 */
    fun exec(sql: String)

    /** 执行单条写，返回受影响行数。 */
    fun execute(sql: String, args: List<Any?> = emptyList(), ): Int

    /** 执行单条写并返回新插入行的 rowid（供需要插入后取 id 的场景）。 */
    fun insert(sql: String, args: List<Any?> = emptyList()): Long

    /** 执行查询并返回结果行列表。 */
    fun query(sql: String, args: List<Any?> = emptyList()): List<SqlRow>

    /** 在事务内执行 [block] 并返回其结果。 */
    fun <T> transaction(block: () -> T): T

    /**
     * The stores shown here share the session and never close it themselves.
     */
    fun close()
}
