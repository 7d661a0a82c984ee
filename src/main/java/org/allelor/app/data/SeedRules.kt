/*
 * Decides whether to import or re-import a bundled rule document, and reports each decision as a
 * sealed outcome. Importing, rollback, marker writing and logging are all supplied by the caller
 * as lambdas. seedOnce imports a non-blank document and marks it only when the returned rule count
 * is positive. migrateDraftSeed re-imports only when isUntouchedDraftSeed matches both the exact
 * id set and a SHA-256 over sorted per-rule signatures. Those signatures pass through canonical,
 * so JSON key order and whole-valued doubles do not change the hash. Every thrown failure goes
 * through safeRollback and returns Failed or RolledBack.
 */
package org.allelor.app.data

import com.allelor.engine.json.RuleJson
import com.allelor.engine.model.Rule
import java.security.MessageDigest
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * 规则库种子导入与「未改动草案种子」迁移的**纯核心**。
 *
 * 空库时由 [seedOnce] 导入一次；[migrateDraftSeed] 用 id 集合 + 规范内容指纹识别未改动的草案种子，
 * 命中则整轮重导，否则只写标记、不动规则。
 *
 * 导入、回滚、写标记、日志均由调用方注入。
 */
object SeedRules {

    internal const val PACK_ID_KEY = "rules_pack_id"
    internal const val REV_KEY = "rules_rev"
    internal const val SEED_MARKER = "ui_seed_rules_v1"
    internal const val SEED_AT_KEY = "ui_seed_rules_at"
    const val PACK_REV = 1
    const val SEED_RULE_COUNT = 32

    /** 迁移标记键；值形如 `migrated:<count>:<packId>` 或 `kept:rules=<n>;ui=<n>;excluded=<n>`。 */
    internal const val MIGRATION_MARKER = "ui_seed_rules_migration"

    /** 缺省包 id；迁移时文档里读不到 `pack.id` 时兜底写入标记。 */
    const val PACK_ID = "nf-default-20261019-v1"

    /** 草案种子的 rule id 集合。 */
    val DRAFT_RULE_IDS: Set<Int> = linkedSetOf(
        9101, 9105, 9106, 9108, 9113, 9114, 9115, 9116, 9117, 9119,
        9120, 9121, 9123, 9124, 9125, 9126, 9130, 9131, 9132, 9133,
        9134, 9135, 9136,
    )

    /**
     * 草案种子的规范规则内容指纹：sha256（逐条 [signature] 排序后以 `\n` 连接）。
     */
    internal const val DRAFT_FINGERPRINT =
        "338b7a95b8bfcccbf33aa40c79204b171c1c2824c0e7c1ea8edd49cb4c9d7be1"

    /** [seedOnce] 结果（日志走 [log]，调用方只收结果）。 */
    sealed interface SeedOutcome {
        /** 种子已导入，规则数 [ruleCount]，包 [packId]。 */
        data class Seeded(val ruleCount: Int, val packId: String?) : SeedOutcome

        /** 资产为空，不导入、不写标记、不报错。 */
        data object NoDocument : SeedOutcome

        /** 导入失败或导入后规则数为空；**不写标记**，已调用回滚。 */
        data class Failed(val error: Throwable) : SeedOutcome
    }

    /** [migrateDraftSeed] 结果。 */
    sealed interface MigrationOutcome {
        /** 非未改动草案种子 → 只写标记、不导入。 */
        data class Kept(val marker: String) : MigrationOutcome

        /** 未改动草案种子，已重导，新规则数 [ruleCount]。 */
        data class Migrated(val ruleCount: Int) : MigrationOutcome

        /** 判定命中但资产读取不到；不动、不写标记（**不**落到 [seedOnce]）。 */
        data object NoDocument : MigrationOutcome

        /** 迁移 apply 抛异常或结果为空；已调用回滚、不写标记。 */
        data class RolledBack(val error: Throwable) : MigrationOutcome
    }

    /**
     * 导入随附种子一次。
     *
     * @param document 资产原文；`null`/空 = 无资产。
     * @param import 导入种子，返回导入后的规则数；抛异常 = 导入失败。
     * @param rollback 导入失败或规则数为空时回滚。
     * @param mark 导入成功时写标记（packId 可能为 null）。
     * @param log 日志入口。
     */
    fun seedOnce(
        document: String?,
        `import`: (String) -> Int,
        rollback: () -> Unit,
        mark: (packId: String?, ruleCount: Int) -> Unit,
        log: (String, Throwable?) -> Unit,
    ): SeedOutcome {
        // A null or blank document returns before import, so neither rollback nor mark is called.
        if (document.isNullOrBlank()) {
            log("种子资产为空，未导入、不写标记", null)
            return SeedOutcome.NoDocument
        }
        return try {
            val ruleCount = `import`(document)
            // A non-positive count is treated as failure even without an exception: import
            // returning 0 logs, rolls back and yields Failed wrapping an IllegalStateException.
            if (ruleCount <= 0) {
                val error = IllegalStateException("种子导入后规则数为 $ruleCount")
                log("种子导入后规则为空，不写标记", error)
                safeRollback(rollback, log)
                SeedOutcome.Failed(error)
            } else {
                // The pack id is passed through as null when absent, whereas migrateDraftSeed
                // substitutes PACK_ID in its marker.
                mark(packIdOf(document), ruleCount)
                SeedOutcome.Seeded(ruleCount = ruleCount, packId = packIdOf(document))
            }
        } catch (t: Throwable) {
            // Catching Throwable also covers an exception from mark, so a failed marker write also
            // triggers rollback.
            log("种子导入失败，不写标记（下次启动重试）", t)
            safeRollback(rollback, log)
            SeedOutcome.Failed(t)
        }
    }

    /**
     * 草案种子迁移。
     *
     * @param rules 当前规则库。
     * @param uiRuleCount UI 层规则数。
     * @param excludedCount 排除应用数。
     * @param document 种子资产原文。
     * @param apply 清空并重导种子，返回新规则数；抛异常 = 迁移失败。
     * @param rollback 迁移失败时回滚。
     * @param mark 写迁移标记（`migrated:<count>:<packId>` / `kept:rules=<n>;ui=<n>;excluded=<n>`）。
     * @param log 日志入口。
     */
    fun migrateDraftSeed(
        rules: List<Rule>,
        uiRuleCount: Int,
        excludedCount: Int,
        document: String?,
        apply: (String) -> Int,
        rollback: () -> Unit,
        mark: (String) -> Unit,
        log: (String, Throwable?) -> Unit,
    ): MigrationOutcome {
        // The kept marker is written before the document is looked at, e.g. 23 rules, ui 0,
        // excluded 1 gives "kept:rules=23;ui=0;excluded=1".
        if (!isUntouchedDraftSeed(rules, uiRuleCount, excludedCount)) {
            val marker = "kept:rules=${rules.size};ui=$uiRuleCount;excluded=$excludedCount"
            mark(marker)
            return MigrationOutcome.Kept(marker)
        }
        if (document.isNullOrBlank()) {
            log("迁移需要种子资产但读不到，保持不动（下次启动重试）", null)
            return MigrationOutcome.NoDocument
        }
        return try {
            val newRuleCount = apply(document)
            // A failed check throws IllegalStateException into the catch below, so a zero count
            // follows the same rollback path as apply throwing.
            check(newRuleCount > 0) { "迁移后规则数为 $newRuleCount" }
            // For example, 40 rules and no pack.id produce "migrated:40:nf-default-20261019-v1".
            mark("migrated:$newRuleCount:${packIdOf(document) ?: PACK_ID}")
            MigrationOutcome.Migrated(newRuleCount)
        } catch (t: Throwable) {
            log("草案种子迁移失败，回滚并不写标记（下次启动重试）", t)
            safeRollback(rollback, log)
            MigrationOutcome.RolledBack(t)
        }
    }

    /** 未改动草案种子判定：UI 规则数与排除应用数均为 0 + id 集合精确命中 + 规范内容指纹命中。 */
    fun isUntouchedDraftSeed(
        rules: List<Rule>,
        uiRuleCount: Int,
        excludedCount: Int,
    ): Boolean {
        // Cheap count checks run first, so hashing only happens for candidate libraries.
        if (uiRuleCount != 0 || excludedCount != 0) return false
        // The size check together with set equality means the ids are exactly the 23 draft ids
        // with no duplicates; set equality alone would accept a repeated id.
        if (rules.size != DRAFT_RULE_IDS.size) return false
        if (rules.map { it.id }.toSet() != DRAFT_RULE_IDS) return false
        return fingerprint(rules) == DRAFT_FINGERPRINT
    }

    /** 规范规则内容 sha256（排序 + `\n` join 令 fingerprint 不依顺序）。 */
    fun fingerprint(rules: List<Rule>): String =
        rules.map(::signature).sorted().joinToString("\n").sha256()

    /**
     * 逐条规则规范签名：[RuleJson.encode] 输出的固定顶层字段经 [canonical] 规范化，
     * 再附 `;actions=` 与 effectiveActions 的类型（保持原序）。
     */
    internal fun signature(rule: Rule): String {
        // Only the fixed keys below enter the signature, so other encoded fields never affect the
        // fingerprint, and a missing key renders as null through opt.
        val obj = com.allelor.engine.json.RuleJson.encode(rule)
        val head = listOf(
            "id", "description", "disable", "priority", "lastModifyTime",
            "appCondition", "textCondition", "timeCondition", "weekCondition",
            "chargeCondition", "screenCondition",
        ).joinToString(";") { key -> "$key=${canonical(obj.opt(key))}" }
        // Only action types are included, in their original order, so action parameters do not
        // change the fingerprint but reordering actions does.
        val actions = rule.effectiveActions.map { it.type }.joinToString(",")
        return "$head;actions=$actions"
    }

    /** 读取文档中的 `pack.id`；缺失、空白或解析失败返回 null。 */
    fun packIdOf(document: String?): String? {
        if (document.isNullOrBlank()) return null
        // Malformed JSON, a missing pack object or a blank id all give null; optString yields an
        // empty string for a missing id, which takeIf drops.
        return runCatching { JSONObject(document).optJSONObject("pack")?.optString("id")?.takeIf(String::isNotBlank) }.getOrNull()
    }

    private fun safeRollback(rollback: () -> Unit, log: (String, Throwable?) -> Unit) {
        // A rollback failure is only logged, so callers still receive the original import or
        // migration error.
        runCatching { rollback() }.onFailure { log("回滚失败，库可能停在半途", it) }
    }

    /** 稳定规范 JSON（键排序 + 无空白 + 整数形 Double 去小数部分）。 */
    internal fun canonical(value: Any?): String = when (value) {
        // Kotlin null and JSONObject.NULL both render as null. Object keys are sorted, while array
        // elements keep their index order.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { "${quote(it)}:${canonical(value.opt(it))}" }
        is JSONArray -> (0 until value.length())
            .joinToString(",", "[", "]") { canonical(value.opt(it)) }
        is String -> quote(value)
        is Boolean -> value.toString()
        is Number -> canonicalNumber(value)
        else -> quote(value.toString())
    }

    /** JSON 字符串转义；其余控制字符输出为 \\u 转义。 */
    private fun quote(value: String): String {
        val sb = StringBuilder("\"")
        for (ch in value) when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else ->
                if (ch.code < 0x20) sb.append(String.format("\\u%04x", ch.code))
                else sb.append(ch)
        }
        return sb.append('"').toString()
    }

    /**
     * Integral boxed types all print through Long, so an Int 5 and a Long 5 give the same text.
     */
    private fun canonicalNumber(value: Number): String = when (value) {
        is Long, is Int, is Short, is Byte -> value.toLong().toString()
        else -> {
            // 3.0 becomes "3" while 2.5 stays "2.5". Infinities are checked first because they
            // equal their floor. NaN fails the equality and prints "NaN".
            val d = value.toDouble()
            if (d.isInfinite()) d.toString()
            else if (d == floor(d)) d.toLong().toString() else d.toString()
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters in the same form as
     * DRAFT_FINGERPRINT.
     */
    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
