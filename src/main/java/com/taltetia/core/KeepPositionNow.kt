/*
 * Writes the current instant into shared state every five seconds until its coroutine is
 * cancelled.
 */
package com.taltetia.core

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.delay

private suspend fun keepPositionNow(now: MutableState<Instant>) {
    while (true) {
        now.value = Instant.now()
        delay(5_000)
    }
}
