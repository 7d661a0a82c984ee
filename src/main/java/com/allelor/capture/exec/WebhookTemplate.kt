package com.allelor.capture.exec

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Renders a rule's webhook for one notification. `{name}` takes the payload field of that name
 * (`{title}`, `{text}`, `{packageName}`...) and `{event}` the whole event JSON; unknown names stay
 * as written. Values are URL-encoded in the URL and JSON-escaped in a body that starts with `{` or
 * `[` (`{event}` goes in as JSON there). An empty body template sends the event JSON. Headers are
 * `Name: value` lines. Method codes as in the engine's Webhook: 0 POST, 1 GET.
 */
object WebhookTemplate {

    data class Rendered(val url: String, val method: String, val headers: List<Pair<String, String>>, val body: String?)

    private val PLACEHOLDER = Regex("""\{(\w+)\}""")

    fun render(
        urlTemplate: String,
        bodyTemplate: String?,
        method: Int,
        headers: String?,
        payload: Map<String, String>,
        eventJson: String,
    ): Rendered {
        val verb = when (method) {
            0 -> "POST"
            1 -> "GET"
            else -> throw IllegalArgumentException("webhook method $method")
        }
        val values = payload + (EVENT to eventJson)
        val url = fill(urlTemplate.trim(), values) { _, v -> URLEncoder.encode(v, "UTF-8") }
        val jsonBody = bodyTemplate?.trimStart()?.let { it.startsWith("{") || it.startsWith("[") } == true
        val body = if (bodyTemplate.isNullOrBlank()) eventJson else fill(bodyTemplate, values) { name, v ->
            if (!jsonBody || name == EVENT) v else JSONObject.quote(v).let { it.substring(1, it.length - 1) }
        }
        val headerList = headers.orEmpty().lines().mapNotNull { line ->
            val colon = line.indexOf(':')
            if (colon <= 0) null
            else line.substring(0, colon).trim() to fill(line.substring(colon + 1).trim(), values) { _, v -> v }
        }
        return Rendered(url, verb, headerList, if (verb == "POST") body else null)
    }

    private fun fill(template: String, values: Map<String, String>, encode: (String, String) -> String): String =
        PLACEHOLDER.replace(template) { m ->
            val name = m.groupValues[1]
            values[name]?.let { encode(name, it) } ?: m.value
        }

    private const val EVENT = "event"
}
