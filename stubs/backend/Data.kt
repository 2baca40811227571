// STAND-IN: part of the small working replacement for the backend the app calls (see Backend.kt).
// In-memory state, the demo data set, the daily trip generation and the snapshot the screens read.
package backend

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal class Fail(val status: Int, message: String) : Exception(message)
internal fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

internal fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
internal fun JSONObject.s(key: String): String = if (isNull(key)) "" else optString(key, "").trim()
internal fun JSONObject.arr(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
internal fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
internal fun JSONArray.ints(): List<Int> = (0 until length()).map { optInt(it) }
internal fun JSONObject.copy(): JSONObject = JSONObject(toString())
internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
internal fun today(): LocalDate = LocalDate.now()
internal fun clock(): String = LocalTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))

/** Great-circle distance in metres (radius 6371 km), as the app's TravelEstimate computes it. */
internal fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val t = Math.PI / 180
    val x = sin((lat2 - lat1) * t / 2).pow(2) + cos(lat1 * t) * cos(lat2 * t) * sin((lon2 - lon1) * t / 2).pow(2)
    return 2 * 6_371_000.0 * asin(sqrt(x.coerceIn(0.0, 1.0)))
}

/** Latitude/longitude of an item, or null when either is missing or out of range. */
internal fun coords(item: JSONObject?): Pair<Double, Double>? {
    if (item == null || item.isNull("latitude") || item.isNull("longitude")) return null
    val lat = item.optDouble("latitude"); val lng = item.optDouble("longitude")
    return if (lat in -90.0..90.0 && lng in -180.0..180.0) lat to lng else null
}

internal class Data(private val messages: File) {
    /** Base of the links "sent" by e-mail; Backend sets it to its own address. */
    var base = "http://127.0.0.1/"
    val demoMode = true
    private val random = SecureRandom()
    var seq = 0
        private set
    fun id() = ++seq

    val users = LinkedHashMap<Int, JSONObject>(); val tokens = HashMap<String, Int>()
    val companies = LinkedHashMap<Int, JSONObject>(); val schools = LinkedHashMap<Int, JSONObject>()
    val vehicles = LinkedHashMap<Int, JSONObject>(); val students = LinkedHashMap<Int, JSONObject>()
    val receivers = LinkedHashMap<Int, JSONObject>(); val routes = LinkedHashMap<Int, JSONObject>()
    val trips = LinkedHashMap<Int, JSONObject>(); val events = LinkedHashMap<Int, JSONObject>()
    val notifications = LinkedHashMap<Int, JSONObject>(); val absences = LinkedHashMap<Int, JSONObject>()
    val invoices = LinkedHashMap<Int, JSONObject>(); val subscriptions = HashMap<Int, JSONObject>()
    /** One-time codes by purpose: "email:<user>", "phone:<user>", "recovery:<email>", "reset:<token>". */
    val codes = HashMap<String, JSONObject>()
    val clientIds = HashSet<String>()
    /** Delivery codes the parents asked for, by stop id: {code, receiver_id}. */
    val deliveryCodes = HashMap<Int, JSONObject>()
    val photos = HashMap<String, Pair<ByteArray, String>>()

    fun digits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }
    fun secret() = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    fun hash(salt: String, password: String) = MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }
    fun setPassword(user: JSONObject, password: String) { val salt = secret(); user.put("salt", salt).put("password_hash", hash(salt, password)) }
    fun passwordMatches(user: JSONObject, password: String) = hash(user.s("salt"), password) == user.s("password_hash")

    /** Appends one message to the private messages file: a header line, To, Subject, a blank line and the body. */
    fun mail(to: String, subject: String, body: String) {
        messages.absoluteFile.parentFile?.mkdirs()
        messages.appendText("=== ${now()}\nTo: $to\nSubject: $subject\n\n$body\n\n")
    }

    fun userByEmail(email: String) = users.values.firstOrNull { it.s("email").equals(email.trim(), true) }
    fun addUser(name: String, email: String, phone: String, password: String, role: String, companyId: Int, manager: Boolean) =
        json("id" to id(), "name" to name, "email" to email.trim(), "phone" to phone, "role" to role, "roles" to JSONArray(listOf(role)),
            "company_id" to companyId, "manager" to manager, "email_verified" to false, "phone_verified" to false,
            "preferences" to JSONObject(), "status" to "active", "created_at" to now()).also { setPassword(it, password); users[it.optInt("id")] = it }
    fun isParent(user: JSONObject) = user.s("role") == "parent"
    fun isStaff(user: JSONObject) = user.s("role") in listOf("driver", "transporter", "operator") && user.optInt("company_id") > 0
    fun addCompany(name: String, document: String): JSONObject {
        var code: String
        do { code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("") } while (companies.values.any { it.s("join_code") == code })
        return json("id" to id(), "name" to name, "document" to document, "phone" to "", "address" to "", "join_code" to code, "status" to "active")
            .also { companies[it.optInt("id")] = it }
    }
    fun subscription(user: JSONObject) = subscriptions.getOrPut(user.optInt("id")) { json("plan" to "free", "status" to "active", "auto_renew" to false, "started_at" to user.s("created_at")) }

    init { demo() }

    /** The demo set: one transporter company (manager + driver), a school, a van, a parent with two children and two receivers, an ida and a retorno route on every day. */
    private fun demo() {
        val company = addCompany("Transportes Escolares Bem-te-vi", "12345678000190")
            .put("join_code", "BEMTEVI").put("phone", "(11) 3456-7890").put("address", "Rua Vergueiro, 1200 - Vila Mariana, São Paulo - SP")
        val cid = company.optInt("id")
        val password = "Taltetia2026!"
        val manager = addUser("Carla Menezes", "gestora@taltetia.test", "(11) 98888-1000", password, "transporter", cid, true)
        val driver = addUser("Roberto Alves", "motorista@taltetia.test", "(11) 98888-2000", password, "driver", cid, false)
        val parent = addUser("Mariana Souza", "responsavel@taltetia.test", "(11) 97777-3000", password, "parent", 0, false)
        listOf(manager, driver, parent).forEach { it.put("email_verified", true) }
        val school = json("id" to id(), "company_id" to cid, "name" to "Colégio Monteiro Lobato", "address" to "Rua Sena Madureira, 500 - Vila Mariana, São Paulo - SP",
            "latitude" to -23.5893, "longitude" to -46.6335).also { schools[it.optInt("id")] = it }
        vehicles[id()] = json("id" to seq, "company_id" to cid, "model" to "Van escolar 15 lugares", "plate" to "BTV1A23", "capacity" to 15, "year" to 2022,
            "color" to "Amarela", "driver_user_id" to driver.optInt("id"), "status" to "active",
            "documents" to JSONArray(listOf(json("name" to "CRLV", "valid_until" to today().plusMonths(8).toString()))))
        val vehicleId = seq
        val kids = listOf(
            Triple("Lucas Souza", "5º ano B", "2015-04-12") to (-23.5981 to -46.6395),
            Triple("Beatriz Souza", "2º ano A", "2018-09-03") to (-23.5962 to -46.6428),
        ).map { (info, at) ->
            json("id" to id(), "company_id" to cid, "school_id" to school.optInt("id"), "name" to info.first, "grade" to info.second, "birth_date" to info.third,
                "pickup_address" to "Rua Domingos de Morais, 2200 - Vila Mariana, São Paulo - SP", "dropoff_address" to "Rua Domingos de Morais, 2200 - Vila Mariana, São Paulo - SP",
                "emergency_phone" to parent.s("phone"), "special_notes" to "", "latitude" to at.first, "longitude" to at.second,
                "guardian_ids" to JSONArray(listOf(parent.optInt("id")))).also { students[it.optInt("id")] = it }
        }
        listOf(Triple("Helena Souza", "Avó", "(11) 96666-4000"), Triple("Ricardo Souza", "Tio", "(11) 95555-5000")).forEach { (name, relationship, phone) ->
            receivers[id()] = json("id" to seq, "owner_id" to parent.optInt("id"), "name" to name, "relationship" to relationship, "phone" to phone,
                "document" to "", "student_ids" to JSONArray(kids.map { it.optInt("id") }))
        }
        listOf(Triple("Manhã • Colégio Monteiro Lobato", "ida", "06:40"), Triple("Tarde • volta para casa", "retorno", "12:30")).forEach { (name, type, start) ->
            routes[id()] = json("id" to seq, "company_id" to cid, "name" to name, "type" to type, "start_time" to start, "school_id" to school.optInt("id"),
                "vehicle_id" to vehicleId, "driver_user_id" to driver.optInt("id"), "weekdays" to JSONArray((1..7).toList()), "is_active" to true,
                "valid_from" to today().minusMonths(1).toString(), "valid_until" to today().plusYears(1).toString(),
                "stops" to JSONArray(kids.mapIndexed { i, kid -> json("student_id" to kid.optInt("id"), "scheduled_time" to LocalTime.parse(start).plusMinutes(10L + i * 5).toString()) }))
        }
    }

    // ---- trips -------------------------------------------------------------------------------

    fun absenceCovers(absence: JSONObject, day: String, type: String) =
        absence.s("date") <= day && day <= absence.s("end_date") && absence.s("period").let { it == "both" || it == type }

    /** Generates the trips of [date] from the active recurring routes whose weekdays (1 = Monday … 7 = Sunday) and validity cover it. */
    fun ensureTrips(date: LocalDate = today()) {
        val day = date.toString()
        for (route in routes.values.toList()) {
            if (!route.optBoolean("is_active") || date.dayOfWeek.value !in route.arr("weekdays").ints()) continue
            if ((route.s("valid_from").isNotBlank() && route.s("valid_from") > day) || (route.s("valid_until").isNotBlank() && route.s("valid_until") < day)) continue
            if (trips.values.any { it.optInt("route_id") == route.optInt("id") && it.s("scheduled_date") == day }) continue
            val stops = route.arr("stops").objs().mapIndexed { i, s ->
                val absence = absences.values.firstOrNull { it.optInt("student_id") == s.optInt("student_id") && absenceCovers(it, day, route.s("type")) }
                json("id" to id(), "student_id" to s.optInt("student_id"), "stop_number" to i + 1, "scheduled_time" to s.s("scheduled_time"),
                    "status" to if (absence != null) "absent" else "pending", "absence_id" to (absence?.optInt("id") ?: 0))
            }
            trips[id()] = json("id" to seq, "route_id" to route.optInt("id"), "company_id" to route.optInt("company_id"), "name" to route.s("name"),
                "type" to route.s("type"), "start_time" to route.s("start_time"), "school_id" to route.optInt("school_id"), "vehicle_id" to route.optInt("vehicle_id"),
                "driver_user_id" to route.optInt("driver_user_id"), "scheduled_date" to day, "status" to "scheduled", "started_at" to null,
                "finished_at" to null, "location" to null, "stops" to JSONArray(stops))
        }
    }

    fun guardians(student: JSONObject) = student.arr("guardian_ids").ints().mapNotNull { users[it] }
    /** People who may receive the student: the guardians themselves and the receivers they authorized. */
    fun receiversOf(student: JSONObject): List<JSONObject> =
        guardians(student).map { json("id" to it.optInt("id"), "name" to it.s("name"), "relationship" to "Responsável", "phone" to it.s("phone")) } +
            receivers.values.filter { student.optInt("id") in it.arr("student_ids").ints() }
                .map { json("id" to it.optInt("id"), "name" to it.s("name"), "relationship" to it.s("relationship"), "phone" to it.s("phone")) }

    fun studentView(student: JSONObject) = student.copy().apply {
        remove("guardian_ids")
        put("school_name", schools[student.optInt("school_id")]?.s("name") ?: "")
        put("address", student.s("pickup_address"))
        put("photo_available", photos.containsKey("student/${student.optInt("id")}"))
        put("guardians", JSONArray(guardians(student).map { json("id" to it.optInt("id"), "name" to it.s("name"), "phone" to it.s("phone"), "email" to it.s("email")) }))
        put("receivers", JSONArray(receiversOf(student)))
    }

    fun location(trip: JSONObject): Any = trip.optJSONObject("location")?.copy()?.apply {
        val age = runCatching { Instant.now().epochSecond - Instant.parse(s("captured_at")).epochSecond }.getOrDefault(Long.MAX_VALUE)
        put("stale", age > 90)
    } ?: JSONObject.NULL

    /** A trip as the screens read it; [only] limits the stops to those students (a parent's children). */
    fun tripView(trip: JSONObject, only: Set<Int>? = null): JSONObject {
        val driver = users[trip.optInt("driver_user_id")]; val vehicle = vehicles[trip.optInt("vehicle_id")]; val school = schools[trip.optInt("school_id")]
        val live = trip.s("status") == "in_progress"
        val stops = trip.arr("stops").objs().filter { only == null || it.optInt("student_id") in only }.map { stop ->
            val student = students[stop.optInt("student_id")] ?: JSONObject()
            stop.copy().put("name", student.s("name")).put("student_name", student.s("name"))
                .put("address", student.s(if (trip.s("type") == "retorno") "dropoff_address" else "pickup_address"))
                .put("latitude", coords(student)?.first ?: JSONObject.NULL).put("longitude", coords(student)?.second ?: JSONObject.NULL)
                .put("receivers", JSONArray(receiversOf(student)))
        }
        return trip.copy().apply {
            put("driver", json("id" to (driver?.optInt("id") ?: 0), "name" to (driver?.s("name") ?: ""), "phone" to (driver?.s("phone") ?: "")))
            put("vehicle", json("id" to (vehicle?.optInt("id") ?: 0), "model" to (vehicle?.s("model") ?: ""), "plate" to (vehicle?.s("plate") ?: ""), "color" to (vehicle?.s("color") ?: "")))
            put("settings", json("school_id" to trip.optInt("school_id"), "school_name" to (school?.s("name") ?: ""), "school_address" to (school?.s("address") ?: ""),
                "latitude" to (coords(school)?.first), "longitude" to (coords(school)?.second)))
            put("tracking_allowed", live)
            put("location", if (only != null && !live) JSONObject.NULL else location(trip))
            put("stops", JSONArray(stops))
        }
    }

    fun userView(user: JSONObject) = user.copy().apply { remove("salt"); remove("password_hash"); put("photo_available", photos.containsKey("profile/${user.optInt("id")}")) }
    fun member(user: JSONObject) = json("id" to user.optInt("id"), "name" to user.s("name"), "email" to user.s("email"), "phone" to user.s("phone"),
        "role" to user.s("role"), "manager" to user.optBoolean("manager"), "status" to user.s("status"), "active" to (user.s("status") == "active"))

    /** The snapshot of mobile/bootstrap for the profile "motorista" (company staff) or "pais" (parents). */
    fun snapshot(user: JSONObject, profile: String): JSONObject {
        ensureTrips()
        val parent = profile == "pais"
        if (parent != isParent(user) || (!parent && !isStaff(user))) fail(403, "Esta conta pertence ao outro aplicativo.")
        val since = today().minusDays(30).toString()
        val uid = user.optInt("id")
        val out = json("today" to today().toString(), "server_time" to now(), "demo_mode" to demoMode, "user" to userView(user),
            "notifications" to JSONArray(notifications.values.filter { it.optInt("user_id") == uid }.reversed()),
            "subscription" to subscription(user), "invoices" to JSONArray(invoices.values.filter { it.optInt("user_id") == uid }.reversed()))
        val recent = trips.values.filter { it.s("scheduled_date") >= since }.sortedWith(compareByDescending<JSONObject> { it.s("scheduled_date") }.thenBy { it.s("start_time") })
        if (parent) {
            val kids = students.values.filter { uid in it.arr("guardian_ids").ints() }
            val ids = kids.map { it.optInt("id") }.toSet()
            val mine = recent.filter { t -> t.arr("stops").objs().any { it.optInt("student_id") in ids } }
            out.put("students", JSONArray(kids.map(::studentView)))
                .put("schools", JSONArray(schools.values.filter { s -> kids.any { it.optInt("school_id") == s.optInt("id") } }))
                .put("vehicles", JSONArray(mine.mapNotNull { vehicles[it.optInt("vehicle_id")] }.distinct().map { v -> json("id" to v.optInt("id"), "model" to v.s("model"), "plate" to v.s("plate"), "color" to v.s("color")) }))
                .put("trips", JSONArray(mine.map { tripView(it, ids) }))
                .put("events", JSONArray(events.values.filter { it.s("created_at") >= since }.reversed().flatMap { e ->
                    val children = if (e.optInt("student_id") > 0) listOf(e.optInt("student_id")) else e.arr("student_ids").ints()
                    children.filter { it in ids }.map { e.copy().put("student_id", it).apply { remove("student_ids") } }
                }))
                .put("absences", JSONArray(absences.values.filter { it.optInt("student_id") in ids }))
                .put("receivers", JSONArray(receivers.values.filter { it.optInt("owner_id") == uid }.map { r ->
                    r.copy().put("photo_available", photos.containsKey("receiver/${r.optInt("id")}")).apply { remove("owner_id") } }))
        } else {
            val cid = user.optInt("company_id")
            val company = companies[cid] ?: JSONObject()
            out.put("company", company)
                .put("team", JSONArray(users.values.filter { it.optInt("company_id") == cid && isStaff(it) }.map(::member)))
                .put("students", JSONArray(students.values.filter { it.optInt("company_id") == cid }.map(::studentView)))
                .put("schools", JSONArray(schools.values.filter { it.optInt("company_id") == cid }))
                .put("vehicles", JSONArray(vehicles.values.filter { it.optInt("company_id") == cid }.map { it.copy().put("photo_available", photos.containsKey("vehicle/${it.optInt("id")}")) }))
                .put("routes", JSONArray(routes.values.filter { it.optInt("company_id") == cid }.map { r ->
                    r.copy().put("plate", vehicles[r.optInt("vehicle_id")]?.s("plate") ?: "")
                        .put("stops", JSONArray(r.arr("stops").objs().map { it.copy().put("name", students[it.optInt("student_id")]?.s("name") ?: "") })) }))
                .put("trips", JSONArray(recent.filter { it.optInt("company_id") == cid }.map { tripView(it) }))
                .put("events", JSONArray(events.values.filter { it.optInt("company_id") == cid && it.s("created_at") >= since }.reversed()))
                .put("absences", JSONArray(absences.values.filter { students[it.optInt("student_id")]?.optInt("company_id") == cid && it.s("end_date") >= today().toString() }))
        }
        return out
    }
}
