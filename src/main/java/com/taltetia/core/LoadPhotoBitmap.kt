package com.taltetia.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.taltetia.platform.apiBase
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches one protected photo and decodes it, or null when it cannot be fetched or decoded.
 * Blocking — call from an IO coroutine.
 */
fun loadPhotoBitmap(kind: String, id: Int, model: TaltetiaModel): Bitmap? =
    runCatching {
        val conn = URL(apiBase() + "mobile/photos/$kind/$id").openConnection() as HttpURLConnection
        try {
            conn.setRequestProperty("Authorization", "Bearer ${model.store["token"]}")
            // Both timeouts are ten seconds, so a stalled server ends in null.
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            // Any status other than 200 returns null without reading the body; the finally block
            // still disconnects.
            if (conn.responseCode != 200) return@runCatching null
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
