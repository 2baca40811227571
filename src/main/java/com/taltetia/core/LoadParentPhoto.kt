package com.taltetia.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/** Reads and decodes the photo at [selected], or null when it cannot be read as an image. */
fun loadParentPhoto(context: Context, selected: Uri): Bitmap? =
    runCatching {
        // A missing, unreadable or non-image source yields null, since runCatching turns
        // exceptions into null.
        context.contentResolver.openInputStream(selected).use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
