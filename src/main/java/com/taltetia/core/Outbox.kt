/*
 * Queues offline actions as a JSON array under the "outbox" key of SecureStore and replays them
 * through Api. enqueue admits only OutboxPolicy.queueable actions, keeps one pending location per
 * trip and caps the queue at 200. flush sends entries in stored order, drops each accepted or
 * permanently rejected one, and stops at the first retryable failure. Writes take SecureStore.lock
 * and removal goes by id, so entries enqueued during a flush survive.
 */
package com.taltetia.core

import com.taltetia.platform.Api
import com.taltetia.platform.ApiException
import com.taltetia.platform.SecureStore
import com.taltetia.platform.json
import com.taltetia.platform.obj
import com.taltetia.platform.objects
import com.taltetia.platform.str
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

/** Fila local dos eventos compatíveis com modo offline. */
class Outbox(private val store: SecureStore) {
    /**
     * A blank or unparsable stored value reads as an empty queue, so the next enqueue overwrites
     * it.
     */
    fun entries(): List<JSONObject> = runCatching { objects(JSONArray(store["outbox"].ifBlank { "[]" })) }.getOrDefault(emptyList())
    fun count(): Int = entries().size

    /** Registra uma ação offline; para "location", substitui o evento pendente da mesma viagem. */
    fun enqueue(action: String, data: JSONObject) = synchronized(SecureStore.lock) {
        require(action in OutboxPolicy.queueable)
        val current = entries().toMutableList()
        // optInt yields 0 when trip_id is absent, so location events without a trip replace each
        // other.
        if (action == "location") current.removeAll { str(it, "action") == "location" && obj(it, "data").optInt("trip_id") == data.optInt("trip_id") }
        check(current.size < 200) { "Fila local cheia. Conecte à internet antes de registrar novos eventos." }
        current += json("id" to UUID.randomUUID().toString(), "action" to action, "data" to data)
        store.put("outbox", JSONArray(current).toString())
    }

    /** Envia a fila em ordem e preserva itens retentáveis quando a rede ainda não voltou. */
    suspend fun flush(api: Api): List<String> {
        val errors = mutableListOf<String>()
        for (entry in entries()) try {
            api.request("mobile/actions/${str(entry, "action")}", obj(entry, "data")); remove(str(entry, "id"))
        } catch (error: ApiException) {
            if (error.status == 401) throw error
            // Breaking leaves this entry and every later one queued, keeping their order for the
            // next flush.
            if (OutboxPolicy.shouldRetry(error.status)) break
            errors += error.message ?: "Evento rejeitado."; remove(str(entry, "id"))
        } catch (e: IOException) { break }
        if (errors.isNotEmpty()) store.put("sync_errors", errors.joinToString("\n"))
        return errors
    }
    private fun remove(id: String) = synchronized(SecureStore.lock) {
        store.put("outbox", JSONArray(entries().filterNot { str(it, "id") == id }).toString())
    }
}
