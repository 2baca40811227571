// STAND-IN: a small working replacement for the backend the app calls, which cannot be had here.
// It does the real work in memory from what the app sends (no canned answers) and serves only the
// members the app calls. Runs and tests point the app's API base at it on 127.0.0.1.
//
// API base: http://127.0.0.1:<port>/api/v1/   (auth/*, mobile/bootstrap, mobile/catalog, mobile/photos, mobile/actions/*)
// Directions base: http://127.0.0.1:<port>/  (GET directions/v5/mapbox/driving/<lng,lat;lng,lat...>)
// E-mails (codes and links) are appended to the private messages file given to Backend.
//
// Demo data (demo_mode: true), all with the password  Taltetia2026!
//   gestora@taltetia.test      Carla Menezes  — transporter manager (driver app), company "Transportes Escolares Bem-te-vi", join code BEMTEVI
//   motorista@taltetia.test    Roberto Alves  — driver (driver app), assigned to both demo routes
//   responsavel@taltetia.test  Mariana Souza  — parent (parents' app) of Lucas Souza and Beatriz Souza
// School "Colégio Monteiro Lobato", van BTV1A23, receivers Helena Souza (Avó) and Ricardo Souza (Tio),
// routes "Manhã • Colégio Monteiro Lobato" (ida, 06:40) and "Tarde • volta para casa" (retorno, 12:30) on days 1..7.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Backend(val messages: File) {
    private val data = Data(messages)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val port: Int get() = server?.address?.port ?: 0
    val api: String get() = "http://127.0.0.1:$port/api/v1/"
    val directions: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): Backend {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newFixedThreadPool(4) { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        synchronized(data) { data.base = directions }
        return this
    }

    fun stop() { server?.stop(0); pool?.shutdownNow(); server = null }

    private class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")
    private fun reply(status: Int, body: JSONObject) = Reply(status, body.toString().toByteArray())

    private fun handle(exchange: HttpExchange) {
        val result = try {
            val path = exchange.requestURI.rawPath.trimEnd('/')
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { fail(422, "Corpo JSON inválido.") }
            val token = (exchange.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer").trim()
            synchronized(data) { route(exchange.requestMethod, path, query, body, token) }
        } catch (e: Fail) { reply(e.status, JSONObject().put("message", e.message)) }
        catch (e: Exception) { reply(500, JSONObject().put("message", "Erro interno do servidor de teste: ${e.message}")) }
        exchange.responseHeaders.set("Content-Type", result.type)
        exchange.sendResponseHeaders(result.status, result.bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(result.bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: JSONObject, token: String): Reply {
        val user = { data.tokens[token]?.let { data.users[it] } ?: fail(401, "Sessão inválida ou expirada. Entre novamente.") }
        fun expect(wanted: String) { if (method != wanted) fail(405, "Método não permitido.") }
        val api = "/api/v1/"
        return when {
            // Unlike the Mapbox Directions API, which follows roads and refuses a request without
            // a valid access_token, this stub ignores the query string and answers with straight
            // legs between the given points, always with GeoJSON geometry.
            path.startsWith("/directions/v5/mapbox/driving/") -> { expect("GET"); reply(200, directions(path.substringAfterLast("/"))) }
            path.startsWith(api + "auth/") -> { expect("POST"); reply(200, data.auth(path.removePrefix(api + "auth/"), body, token, user)) }
            path == api + "mobile/bootstrap" -> { expect("GET"); reply(200, data.snapshot(user(), query["profile"] ?: "")) }
            path == api + "mobile/catalog" -> { expect("GET"); user(); reply(200, data.catalog(query["join_code"] ?: "")) }
            path == api + "mobile/photos" -> { expect("POST"); reply(200, data.savePhoto(user(), body)) }
            path.startsWith(api + "mobile/photos/") -> {
                expect("GET")
                val (kind, id) = path.removePrefix(api + "mobile/photos/").split("/").let { (it.getOrNull(0) ?: "") to (it.getOrNull(1)?.toIntOrNull() ?: 0) }
                if (!data.photoAllowed(user(), kind, id)) fail(403, "Você não tem acesso a esta foto.")
                val (bytes, type) = data.photos["$kind/$id"] ?: fail(404, "Foto não encontrada.")
                Reply(200, bytes, type)
            }
            path.startsWith(api + "mobile/actions/") -> { expect("POST"); reply(200, data.action(user(), path.removePrefix(api + "mobile/actions/"), body)) }
            else -> fail(404, "Endereço desconhecido.")
        }
    }

    /** Straight legs between the given "lng,lat" points: haversine length and a duration at 20 km/h. */
    private fun directions(points: String): JSONObject {
        val list = URLDecoder.decode(points, "UTF-8").split(";").map { p ->
            p.split(",").mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 && it[0] in -180.0..180.0 && it[1] in -90.0..90.0 } ?: fail(422, "Coordenada inválida: $p")
        }
        if (list.size < 2) fail(422, "Informe pelo menos dois pontos.")
        val legs = list.zipWithNext { a, b -> haversine(a[1], a[0], b[1], b[0]).let { m -> JSONObject().put("distance", m).put("duration", m / (20_000.0 / 3600)) } }
        return JSONObject().put("code", "Ok").put("routes", JSONArray().put(JSONObject()
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", JSONArray(list.map { JSONArray().put(it[0]).put(it[1]) })))
            .put("legs", JSONArray(legs)).put("distance", legs.sumOf { it.getDouble("distance") }).put("duration", legs.sumOf { it.getDouble("duration") })))
    }
}

/** Starts the stand-in on the port given (default 8080) with the messages file given (default target/messages.txt) and blocks. */
fun main(args: Array<String>) {
    val backend = Backend(File(args.getOrNull(1) ?: "target/messages.txt")).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stand-in backend: ${backend.api} (messages: ${backend.messages.absolutePath})")
    Thread.currentThread().join()
}
