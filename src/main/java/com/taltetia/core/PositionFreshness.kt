package com.taltetia.core

import java.time.Instant
import java.time.OffsetDateTime

/** Freshness rule for a captured position: fresh when not marked stale and captured from 30 s ahead to 90 s ago. */
object PositionFreshness {
    fun isFresh(capturedAt: String, markedStale: Boolean, now: Instant): Boolean {
        if (markedStale) return false
        // An unparseable timestamp counts as not fresh.
        val captured = runCatching { OffsetDateTime.parse(capturedAt).toInstant() }.getOrNull() ?: return false
        val age = now.toEpochMilli() - captured.toEpochMilli()
        // Both bounds are inclusive: 90 000 ms old is fresh, 90 001 ms is not.
        return age in (-30_000)..90_000
    }
}
