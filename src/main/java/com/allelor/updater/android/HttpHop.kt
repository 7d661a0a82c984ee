package com.allelor.updater.android

/** One HTTP hop seen by [UrlConnectionHttpTransport]: the URL asked, its status and the raw Location (3xx only). */
data class HttpHop(val url: String, val status: Int, val location: String?)
