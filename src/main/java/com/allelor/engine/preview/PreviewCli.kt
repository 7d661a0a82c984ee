/*
 * Offline command-line preview: main turns argv, or NF_PREVIEW_ARGS when argv is empty, into an
 * option map via parse. It then builds a POSTED event, loads the rules once with loadRules and
 * calls DefaultRuleEngine.preview a single time. The receipt time feeds both the event and the
 * EvalContext.
 */
package com.allelor.engine.preview

import com.allelor.engine.DefaultRuleEngine
import com.allelor.engine.EvalContext
import com.allelor.engine.ValidationException
import com.allelor.engine.json.RuleJson
import com.allelor.engine.model.Rule
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 规则引擎的离线 CLI 入口。
 *
 * 读取一份规则文件，用 [DefaultRuleEngine.preview] 试算一条通知的决策，并把结果
 * 以 [PreviewJson.line] 的格式输出到标准输出。
 *
 * 用法：
 * ```
 * java -jar rule-engine-cli.jar \
 *   --rules     /path/to/rules.json \
 *   --package   com.tencent.mm \
 *   --post-time 1704086400000 \
 *   [--title 标题] [--text 正文] [--screen-off] [--charging]
 * ```
 *
 * `rules.json`：`{ "rules": [ … ] }` 或顶层直接是规则数组。
 *
 * 参数错误时退出码为 2，其他失败时退出码为 3。
 */
object PreviewCli {

    @JvmStatic
    fun main(args: Array<String>) {
        // args 为空时回退读取 NF_PREVIEW_ARGS 环境变量（按空白分隔）
        val argv = if (args.isNotEmpty()) args.toList() else
            (System.getenv("NF_PREVIEW_ARGS").orEmpty().trim()
                .split(Regex("\\s+"))
                .filter { it.isNotEmpty() })
        // IllegalArgumentException must be caught before Exception; it covers require and fail in
        // parse, loadRules and main, so a missing --rules exits with 2 while JSON or I/O errors
        // exit with 3.
        try {
            val opts = parse(argv)

            val rulesFile = File(opts["rules"]
                ?: fail("缺少 --rules <rules.json>"))
            val packageName = opts["package"]
                ?: fail("缺少 --package <通知包名>")
            // A non-numeric --post-time such as abc fails like a missing one, but bad receipt,
            // seq, user-id or tz values silently fall back to their defaults.
            val postTimeMs = opts["post-time"]?.toLongOrNull()
                ?: fail("缺少或非法 --post-time <epochMs>")
            val receivedAtMs = opts["receipt"]?.toLongOrNull()
                ?: System.currentTimeMillis()

            val event = PreviewEvent.of(
                postTimeMs = postTimeMs,
                packageName = packageName,
                key = opts["key"] ?: "preview:1",
                seq = opts["seq"]?.toLongOrNull() ?: 1L,
                receivedAtMs = receivedAtMs,
                title = opts["title"],
                text = opts["text"],
                subText = opts["sub-text"],
                channelId = opts["channel"],
                userId = opts["user-id"]?.toIntOrNull() ?: 0,
                category = opts["category"],
                postTimeZoneOffsetMinutes = opts["tz"]?.toIntOrNull(),
            )

            val rules = loadRules(rulesFile)
            // The lambda returns the same preloaded list on each call, so later edits to the file
            // are not seen.
            val engine = DefaultRuleEngine(
                rulesProvider = { rules },
            )
            // receiptMs is the receipt time, the same value as the event's receivedAtMs, while
            // postTimeMs goes to preview separately.
            val context = EvalContext(
                receiptMs = receivedAtMs,
                // CLI 离线试算无手机状态，默认亮屏/未充电；可用 --screen-off / --charging 指定
                screenOn = !isFlagOn(opts["screen-off"]),
                charging = isFlagOn(opts["charging"]),
            )

            val decision = engine.preview(event, postTimeMs, context)
            println(PreviewJson.line(decision))
        } catch (e: IllegalArgumentException) {
            System.err.println("preview 参数错误：${e.message}")
            exitProcess(2)
        } catch (e: Exception) {
            System.err.println("preview 失败：${e.javaClass.simpleName}: ${e.message}")
            exitProcess(3)
        }
    }

    /** 加载规则清单；接受 `{rules:[…]}` 或规则对象数组。 */
    @Throws(ValidationException::class, IOException::class, JSONException::class)
    fun loadRules(file: File): List<Rule> {
        // A missing path or a directory fails here and exits with code 2.
        require(file.isFile) { "规则文件不存在：${file.absolutePath}" }
        val text = file.readText()
        // Leading whitespace is skipped; text starting with [ is a bare array, otherwise the
        // object's rules key must hold an array or loading fails.
        val array = if (text.trimStart().startsWith("[")) {
            JSONArray(text)
        } else {
            JSONObject(text).optJSONArray("rules")
                ?: fail("规则文件既不是数组也没有 rules[]")
        }
        // Rules keep file order; an empty array gives an empty list, and a non-object element
        // throws JSONException.
        return (0 until array.length()).map {
            RuleJson.decode(array.getJSONObject(it))
        }
    }

    /**
     * Later duplicates overwrite earlier ones; for example, --rules r.json --charging --tz=480
     * gives {rules=r.json, charging=true, tz=480}.
     */
    private fun parse(argv: List<String>): Map<String, String> {
        val map = linkedMapOf<String, String>()
        var i = 0
        while (i < argv.size) {
            val token = argv[i]
            require(token.startsWith("--")) { "无法识别的参数：$token" }
            val body = token.substring(2)
            val eq = body.indexOf('=')
            // eq > 0 means --=x is not split and falls through with key =x.
            if (eq > 0) {
                // 支持 --key=value 与 --key value 两种写法
                map[body.substring(0, eq)] = body.substring(eq + 1)
                i += 1
                continue
            }
            val value = argv.getOrNull(i + 1)
            // A trailing flag, or one followed by another --option, is stored as true, so a value
            // starting with -- needs the --key=value form.
            if (value == null || value.startsWith("--")) {
                map[body] = "true" // 开关型标志（--screen-off / --charging）
                i += 1
            } else {
                map[body] = value
                i += 2
            }
        }
        return map
    }

    /**
     * Any present value except false (any case) or 0 counts as on, so --charging yes is on.
     */
    private fun isFlagOn(value: String?): Boolean =
        value != null && !value.equals("false", ignoreCase = true) && value != "0"

    /**
     * Its Nothing return type lets it sit after ?: and keep the result non-null.
     */
    private fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}
