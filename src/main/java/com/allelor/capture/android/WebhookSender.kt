package com.allelor.capture.android

import android.content.Context
import android.util.Log
import com.allelor.capture.NotifyEvent
import com.allelor.capture.exec.ExecutionOutcome
import com.allelor.capture.exec.WebhookTemplate
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** 把通知事件推送到自定义 URL。网络 IO 在单线程池里执行。 */
class WebhookSender(private val context: Context) {

    private companion object {
        const val TAG = "NotifyFilterWebhook"
        const val CONNECT_TIMEOUT_MS = 5_000
        const val READ_TIMEOUT_MS = 5_000
    }

    /**
     * One daemon thread, so deliveries run one at a time in submission order and never keep the
     * process alive on their own.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "nf-webhook").apply { isDaemon = true } }

    /** 按通知 key 记录最近推送的 URL（最多 64 条，访问顺序淘汰），用于弱去重。 */
    private val sent = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        // Access order plus this check evicts the least recently read or written key once a 65th
        // key is added.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 64
    }

    /**
     * @param onResult 结果回调 (outcome, error)；实际投递的结果在后台线程回调。
     * distinct=true 时若同一通知(key)+相同 URL 已推送过则跳过（幂等去重 → APPLIED）。
     */
    @Throws(UnsupportedEncodingException::class)
    fun send(
        event: NotifyEvent,
        urlTemplate: String?,
        bodyTemplate: String?,
        method: Int,
        headers: String?,
        distinct: Boolean,
        onResult: (outcome: ExecutionOutcome, error: String?) -> Unit,
    ) {
        if (urlTemplate.isNullOrBlank()) { onResult(ExecutionOutcome.SKIPPED, "webhook_url_missing"); return }

        val payload = payloadOf(event)
        val eventJson = JSONObject(payload).toString()
        val rendered = try {
            WebhookTemplate.render(urlTemplate, bodyTemplate, method, headers, payload, eventJson)
        } catch (t: IllegalArgumentException) {
            onResult(ExecutionOutcome.SKIPPED, "webhook_method_invalid"); return
        }
        // Only http and https URLs reach the network; any other scheme is skipped here.
        if (!rendered.url.startsWith("http://") && !rendered.url.startsWith("https://")) {
            onResult(ExecutionOutcome.SKIPPED, "webhook_url_invalid"); return
        }

        // 弱去重：同一通知+同一渲染后 URL 已推送 → 幂等
        val dedupKey = event.key
        if (distinct) {
            val prev = synchronized(sent) { sent[dedupKey] }
            if (prev == rendered.url) { onResult(ExecutionOutcome.APPLIED, null); return }
        }
        // Recorded before delivery runs, so a repeat call with the same key and URL answers
        // APPLIED whatever this delivery returns.
        if (distinct) synchronized(sent) { sent[dedupKey] = rendered.url }

        executor.execute { deliver(rendered, onResult) }
    }

    private fun deliver(rendered: WebhookTemplate.Rendered, onResult: (ExecutionOutcome, String?) -> Unit) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(rendered.url).openConnection() as HttpURLConnection).apply {
                requestMethod = rendered.method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // Redirects are not followed, so a 3xx response counts as success in the 200..399
                // check below.
                instanceFollowRedirects = false
                for ((k, v) in rendered.headers) setRequestProperty(k, v)
            }
            val body = rendered.body
            // A body is written only for POST; it is dropped for every other method.
            if (rendered.method == "POST" && body != null) {
                conn.doOutput = true
                if (rendered.headers.none { it.first.equals("Content-Type", true) }) {
                    // Leading whitespace is ignored: " {..." is sent as JSON, while "ok" is sent
                    // as plain text.
                    val isText = !body.trimStart().startsWith("{") && !body.trimStart().startsWith("[")
                    conn.setRequestProperty("Content-Type", if (isText) "text/plain; charset=utf-8" else "application/json; charset=utf-8")
                }
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            if (code in 200..399) {
                onResult(ExecutionOutcome.APPLIED, null)
            } else {
                Log.w(TAG, "webhook HTTP $code for ${conn.url.host}")
                onResult(ExecutionOutcome.DEGRADED, "webhook_failed")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "webhook failed: ${t.message}")
            onResult(ExecutionOutcome.DEGRADED, "webhook_failed")
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /** 受信通知的可用变量集。 */
    private fun payloadOf(event: NotifyEvent): Map<String, String> = linkedMapOf(
        "packageName" to event.packageName,
        "appName" to (event.appLabel ?: event.packageName),
        "title" to (event.title ?: ""),
        "text" to (event.text ?: event.bigText ?: ""),
        "subText" to (event.subText ?: ""),
        "bigText" to (event.bigText ?: ""),
        "key" to event.key,
        "id" to event.id.toString(),
        "tag" to (event.tag ?: ""),
        "category" to (event.category ?: ""),
        "channelId" to (event.channelId ?: ""),
        "groupKey" to (event.groupKey ?: ""),
        "postTime" to event.postTimeMs.toString(),
        "postTimeIso" to isoOf(event.postTimeMs),
        "seq" to event.seq.toString(),
    )

    /**
     * For example, 0 gives "1970-01-01T00:00:00Z".
     */
    private fun isoOf(ms: Long): String = runCatching { Instant.ofEpochMilli(ms).toString() }.getOrDefault("")
}
