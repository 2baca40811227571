package com.taltetia.core

/** Política pura da fila; isola retry/queueing sem depender de rede ou Android. */
object OutboxPolicy {
    /**
     * Only these actions can be queued; enqueue rejects any others.
     */
    val queueable = setOf("board", "school_dropoff", "mark_absent", "occurrence", "location")
    /**
     * A status of 0 means no HTTP response, so it is retried along with timeouts, throttling and
     * server errors.
     */
    fun shouldRetry(status: Int): Boolean = status == 0 || status == 408 || status == 429 || status >= 500
}
