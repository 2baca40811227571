/*
 * Downloads a photo of the given kind and id from the mobile API and decodes it into a bitmap. The
 * work runs on the IO dispatcher, and the model's token is sent as a bearer header.
 */
package com.taltetia.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.taltetia.platform.apiBase
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchParentPhoto(
    kind: String,
    id: Int,
    model: TaltetiaModel
): Bitmap? = withContext(Dispatchers.IO) {
    // Any exception, such as a timeout or a malformed URL, becomes a null result instead of
    // propagating.
    runCatching {
        val connection = URL(apiBase() + "mobile/photos/$kind/$id")
            .openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("Authorization", "Bearer ${model.token}")
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // A non-200 response yields null without reading the body, and decodeStream can also
            // return null for data it cannot decode.
            if (connection.responseCode == 200) {
                connection.inputStream.use(BitmapFactory::decodeStream)
            } else null
        } finally {
            // Runs whether decoding succeeds or throws.
            connection.disconnect()
        }
    }.getOrNull()
}
