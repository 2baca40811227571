/*
 * Holds the Compose state for one app profile: the session token, the cached server snapshot,
 * navigation and selection ids, and the notice text. User actions launch coroutines on
 * viewModelScope, guarded by the shared busy flag. Each one calls the server and then refreshNow,
 * which flushes the Outbox before reloading the bootstrap snapshot and saving it in SecureStore.
 * Every error goes through failure. Login, registration and recovery use an Api built without the
 * stored-token lambda.
 */
package com.taltetia.core

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taltetia.platform.Api
import com.taltetia.platform.ApiException
import com.taltetia.platform.SecureStore
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

class TaltetiaModel(application: Application, val profile: String) : AndroidViewModel(application) {
    val store = SecureStore(application, profile)
    val outbox = Outbox(store)
    /**
     * The token comes from a lambda over the store rather than from the token field, so a token
     * that login writes to the store is what later requests see.
     */
    private val api = Api { store.get("token") }
    var token by mutableStateOf(store.get("token"))
        internal set
    /**
     * The stored snapshot is parsed defensively. A blank value becomes "{}", and unparsable text
     * such as "abc" also falls back to an empty object, so startup never throws here.
     */
    var snapshot by mutableStateOf(JSONObject(store.get("snapshot").ifBlank { "{}" }.let { runCatching { JSONObject(it) }.getOrElse { JSONObject() }.toString() }))
        private set
    var busy by mutableStateOf(false)
        internal set
    var offline by mutableStateOf(false)
        private set
    var notice by mutableStateOf("")
        internal set
    var screen by mutableStateOf("home")
    var selectedStudentId by mutableStateOf(0)
    var selectedTripId by mutableStateOf(0)
    var selectedStopId by mutableStateOf(0)
    var editId by mutableStateOf(0)
    var deliveryCode by mutableStateOf(JSONObject())
    var emailCodeSent by mutableStateOf(false)
    var phoneDemoCode by mutableStateOf("")
    /**
     * Mirrors outbox.count(). It is re-read after each refresh and enqueue, and reset to 0 when
     * the session is cleared.
     */
    var queueCount by mutableStateOf(outbox.count())
        private set
    var catalog by mutableStateOf(JSONObject())

    val isParent get() = profile == "pais"
    val students get() = list(snapshot, "students")
    val trips get() = list(snapshot, "trips")
    /**
     * Never null: a missing selection falls back to the first student, then to an empty object.
     */
    val currentStudent get() = students.find { it.optInt("id") == selectedStudentId } ?: students.firstOrNull() ?: JSONObject()
    /**
     * Picks the selected trip first, then any trip in progress, then one whose scheduled_date
     * equals the snapshot's today, and otherwise an empty object.
     */
    val currentTrip get() = trips.find { it.optInt("id") == selectedTripId }
        ?: trips.find { str(it, "status") == "in_progress" }
        ?: trips.find { str(it, "scheduled_date") == str(snapshot, "today") } ?: JSONObject()
    /**
     * Searches only the stops of currentTrip, so changing the trip selection can leave this empty.
     */
    val currentStop get() = list(currentTrip, "stops").find { it.optInt("id") == selectedStopId } ?: JSONObject()

    fun message(text: String) { notice = text }
    fun dismiss() { notice = "" }

    /**
     * A 401 ends the session. Any other error sets offline to true only for IOException and back
     * to false otherwise, and uses the exception message or a generic text.
     */
    internal fun failure(error: Exception) {
        if (error is ApiException && error.status == 401) { clearSession(); notice = "Sua sessão expirou. Entre novamente." }
        else { offline = error is IOException; notice = if (offline) "Sem conexão. Os últimos dados recebidos podem estar desatualizados." else error.message ?: "Não foi possível concluir." }
    }

    fun login(email: String, password: String) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                val result = Api().request("auth/login", json("email" to email.trim(), "password" to password, "device_name" to "Taltetia $profile Android"))
                val roles = obj(result, "user").optJSONArray("roles")?.toString() ?: ""
                // Roles are matched against the serialized JSON array text. For example,
                // ["parent","admin"] contains "\"parent\"". The parent profile needs parent; the
                // other profile accepts driver, transporter or operator.
                val allowed = if (isParent) roles.contains("\"parent\"") else roles.contains("\"driver\"") || roles.contains("\"transporter\"") || roles.contains("\"operator\"")
                // Conta de outro perfil: encerra a sessão recém-criada
                if (!allowed) { Api { str(result, "token") }.request("auth/logout", JSONObject()); notice = "Esta conta pertence ao outro aplicativo. Use o app correspondente ao seu perfil."; return@launch }
                // The token is saved in the store before refreshNow, because api reads it from
                // there.
                store.put("token", str(result, "token")); token = str(result, "token"); screen = "home"; refreshNow()
            } catch (error: Exception) { failure(error) } finally { busy = false }
        }
    }

    /**
     * Registers, then logs in with the same email and password. If the login or the refresh fails,
     * the screen and notice below are left unchanged, although the token may already be saved.
     */
    fun register(data: JSONObject) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                val result = Api().request("auth/register", data)
                emailCodeSent = result.optBoolean("email_code_sent")
                // Autentica logo após o cadastro.
                val login = Api().request("auth/login", json("email" to str(data, "email"), "password" to str(data, "password"), "device_name" to "Taltetia $profile Android"))
                store.put("token", str(login, "token")); token = str(login, "token"); refreshNow()
                screen = if (isParent) "email_verification" else "phone"
                notice = if (isParent) { if (result.optBoolean("email_code_sent")) "Conta criada. Enviamos o código ao seu e-mail." else "Conta criada. Solicite o código para confirmar seu e-mail." } else "Conta criada. Você pode verificar o telefone."
            } catch (error: Exception) { failure(error) } finally { busy = false }
        }
    }

    /**
     * Does nothing without a token. It is suspend and does not catch, so callers route its errors
     * through failure.
     */
    suspend fun refreshNow() {
        if (token.isBlank()) return
        // The flush runs before the bootstrap, so the snapshot reflects queued events. If the
        // flush throws, no new snapshot is loaded.
        outbox.flush(api)
        val data = api.request("mobile/bootstrap?profile=$profile")
        snapshot = data; store.put("snapshot", data.toString()); queueCount = outbox.count(); offline = false
        // Chooses the first student only when nothing is selected yet, and keeps an existing
        // choice across refreshes.
        if (selectedStudentId == 0) selectedStudentId = students.firstOrNull()?.optInt("id") ?: 0
        // If no in-progress trip is driven by the current user but an active_trip marker is
        // stored, tracking is stopped.
        val active = list(data, "trips").find { str(it, "status") == "in_progress" && obj(it, "driver").optInt("id") == obj(data, "user").optInt("id") }
        if (active == null && store.get("active_trip").isNotBlank()) stopTracking()
    }
    /**
     * Skips while busy but does not set busy itself, so it can run alongside a later action.
     */
    fun refresh() { if (token.isBlank() || busy) return; viewModelScope.launch { try { refreshNow() } catch (error: Exception) { failure(error) } } }
    /**
     * The join code is URL-encoded. This call has no busy guard.
     */
    fun loadCatalog(code: String) { viewModelScope.launch { try { catalog = api.request("mobile/catalog?join_code=" + URLEncoder.encode(code, "UTF-8")); notice = "Transportador localizado." } catch (error: Exception) { failure(error) } } }

    /**
     * A queueable action other than location gets a client_id, unless the caller set one. It is
     * written into data, so a queued copy keeps the same id when it is replayed.
     */
    fun action(action: String, data: JSONObject = JSONObject(), after: (JSONObject) -> Unit = {}) {
        if (busy) return
        // Eventos enfileiráveis levam um client_id próprio
        if (action in OutboxPolicy.queueable && !data.has("client_id") && action != "location") data.put("client_id", UUID.randomUUID().toString())
        busy = true
        viewModelScope.launch {
            var response: JSONObject? = null
            try {
                val result = api.request("mobile/actions/$action", data)
                response = result
                offline = false
                // These actions also update local state from the server's reply before the
                // refresh.
                if (action == "delivery_code") deliveryCode = result
                if (action == "send_phone_code") phoneDemoCode = str(result, "demo_code")
                if (action == "finish_trip") stopTracking()
                refreshNow(); notice = str(result, "message")
            } catch (error: IOException) {
                // Only a queueable action that the server has not taken is saved on a network
                // failure; a failed refresh after it is shown as such. If saving fails too, that
                // error is shown instead.
                if (response != null || action !in OutboxPolicy.queueable) failure(error) else try { outbox.enqueue(action, data); queueCount = outbox.count(); notice = "Sem conexão. Evento salvo neste celular e aguardando envio."; offline = true } catch (queueError: Exception) { failure(queueError) }
            } catch (error: Exception) { failure(error) } finally { busy = false }
            // after runs once the server has taken the action, even when the refresh after it
            // fails, and outside try, so an exception it throws is not reported through failure.
            response?.let(after)
        }
    }

    /**
     * Unlike action, after runs only when both the request and the following refresh succeed.
     */
    fun emailAction(endpoint: String, data: JSONObject = JSONObject(), after: () -> Unit = {}) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            var done = false
            try {
                val result = api.request("auth/$endpoint", data)
                // Marks the email code as sent only for the email-code endpoint.
                if (endpoint == "email-code") emailCodeSent = true
                refreshNow(); notice = str(result, "message"); done = true
            } catch (error: Exception) { failure(error) } finally { busy = false }
            if (done) after()
        }
    }
    fun uploadPhoto(kind: String, id: Int, uri: Uri) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            // preparePhoto runs inside the try, so a failure to read the image is reported like a
            // server error.
            try { val image = preparePhoto(getApplication(), uri); api.request("mobile/photos", json("kind" to kind, "id" to id, "image" to image)); refreshNow(); notice = "Foto salva." }
            catch (error: Exception) { failure(error) } finally { busy = false }
        }
    }

    /**
     * The caller's after receives the server result and runs only on success. Success also clears
     * the notice.
     */
    fun checkRecovery(email: String, code: String, after: (JSONObject) -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            var result: JSONObject? = null
            try {
                result = Api().request("auth/check-recovery-code", json("email" to email, "code" to code))
                notice = ""
            } catch (error: Exception) { failure(error) } finally { busy = false }
            result?.let(after)
        }
    }
    /**
     * Uses an Api built without the stored-token lambda, and does not refresh afterwards.
     */
    fun recover(endpoint: String, data: JSONObject, after: () -> Unit = {}) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            var done = false
            try {
                val result = Api().request("auth/$endpoint", data)
                notice = str(result, "message"); done = true
            } catch (error: Exception) { failure(error) } finally { busy = false }
            if (done) after()
        }
    }
    fun logout() {
        // Logout is refused while events are still queued. This check ignores busy.
        if (outbox.count() > 0) { notice = "Há eventos aguardando envio. Conecte à internet e sincronize antes de sair."; return }
        busy = true
        // The session is cleared only after the server accepts the logout. A network error leaves
        // the user signed in.
        viewModelScope.launch { try { api.request("auth/logout", JSONObject()); clearSession() } catch (error: Exception) { failure(error) } finally { busy = false } }
    }
    /**
     * Stops tracking before clearing the store and resets every session-bound field back to its
     * default.
     */
    private fun clearSession() { stopTracking(); store.clear(); token = ""; snapshot = JSONObject(); deliveryCode = JSONObject(); screen = "home"; queueCount = 0 }
    /**
     * Blanking active_trip removes the marker that refreshNow checks before calling this again.
     */
    fun stopTracking() { getApplication<Application>().stopService(Intent(getApplication(), TrackingService::class.java)); store.put("active_trip", "") }
}
