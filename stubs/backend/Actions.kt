// STAND-IN: part of the small working replacement for the backend the app calls (see Backend.kt).
// auth/*, mobile/actions/*, mobile/catalog and mobile/photos, done for real on the in-memory Data.
package backend

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private fun JSONObject.need(key: String, message: String) = s(key).ifBlank { fail(422, message) }
private fun checkPassword(body: JSONObject) {
    val password = body.optString("password", "")
    if (password.length < 12 || password.none(Char::isUpperCase) || password.none(Char::isLowerCase) || password.none(Char::isDigit))
        fail(422, "A senha deve ter pelo menos 12 caracteres, com letra maiúscula, letra minúscula e número.")
    if (password != body.optString("password_confirmation", "")) fail(422, "A confirmação da senha não confere.")
}
private fun checkEmail(email: String) { if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(422, "Informe um e-mail válido.") }
private fun checkDate(value: String, label: String) = runCatching { LocalDate.parse(value).toString() }.getOrElse { fail(422, "$label inválida. Use o formato AAAA-MM-DD.") }
private fun ok(message: String, vararg extra: Pair<String, Any?>) = json("message" to message, *extra)

// ---- auth/* ----------------------------------------------------------------------------------

/** A one-time code for [key], valid for [minutes]; a new one replaces the previous. */
private fun Data.issue(key: String, code: String, minutes: Long, email: String = "") =
    json("code" to code, "email" to email, "expires_at" to Instant.now().plusSeconds(minutes * 60).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString(), "attempts" to 0).also { codes[key] = it }

/** Checks [code] against the live code for [key]; five wrong tries discard it. */
private fun Data.redeem(key: String, code: String, consume: Boolean, message: String): JSONObject {
    val entry = codes[key]?.takeIf { Instant.parse(it.s("expires_at")).isAfter(Instant.now()) } ?: fail(422, message)
    if (entry.s("code") != code.trim()) { entry.put("attempts", entry.optInt("attempts") + 1); if (entry.optInt("attempts") >= 5) codes.remove(key); fail(422, message) }
    if (consume) codes.remove(key)
    return entry
}

internal fun Data.auth(endpoint: String, body: JSONObject, token: String, user: () -> JSONObject): JSONObject = when (endpoint) {
    "login" -> {
        val found = userByEmail(body.s("email"))?.takeIf { passwordMatches(it, body.optString("password", "")) } ?: fail(422, "E-mail ou senha incorretos.")
        if (found.s("status") != "active") fail(403, "Este acesso está suspenso.")
        val token = secret(); tokens[token] = found.optInt("id")
        json("token" to token, "user" to userView(found))
    }
    "logout" -> { user(); tokens.remove(token); ok("Sessão encerrada.") }
    "register" -> {
        val name = body.need("name", "Informe o nome."); val email = body.need("email", "Informe o e-mail."); checkEmail(email)
        val phone = body.need("phone", "Informe o telefone."); checkPassword(body)
        val role = body.s("role").takeIf { it == "parent" || it == "transporter" } ?: fail(422, "Perfil inválido.")
        if (userByEmail(email) != null) fail(422, "Este e-mail já está cadastrado.")
        val companyId = if (role == "transporter") addCompany(body.need("company_name", "Informe o nome da empresa."), body.s("document")).put("phone", phone).optInt("id") else 0
        val created = addUser(name, email, phone, body.optString("password"), role, companyId, role == "transporter")
        val code = issue("email:${created.optInt("id")}", digits(6), 10).s("code")
        mail(email, "Código de confirmação do e-mail", "Olá, $name. Seu código de confirmação é $code. Ele vale por 10 minutos.")
        ok("Conta criada. Enviamos um código de confirmação ao seu e-mail.", "email_code_sent" to true)
    }
    "forgot-password" -> {
        userByEmail(body.need("email", "Informe o e-mail."))?.let { u ->
            val token = secret(); issue("reset:$token", token, 60, u.s("email"))
            mail(u.s("email"), "Redefinição de senha", "Para criar uma nova senha, abra o link (válido por 60 minutos):\n${base}redefinir-senha/$token")
        }
        ok("Se o e-mail estiver cadastrado, enviaremos um link de recuperação.")
    }
    "reset-password" -> {
        val email = body.need("email", "Informe o e-mail."); val token = body.need("token", "Informe o token recebido.")
        val entry = redeem("reset:$token", token, false, "Link inválido ou expirado. Solicite um novo.")
        val u = userByEmail(email)?.takeIf { it.s("email").equals(entry.s("email"), true) } ?: fail(422, "Link inválido ou expirado. Solicite um novo.")
        checkPassword(body); codes.remove("reset:$token"); setPassword(u, body.optString("password")); tokens.values.removeAll { it == u.optInt("id") }
        ok("Senha redefinida. Entre com a nova senha.")
    }
    "forgot-password-code" -> {
        userByEmail(body.need("email", "Informe o e-mail."))?.let { u ->
            val code = issue("recovery:${u.s("email").lowercase()}", digits(6), 10).s("code")
            mail(u.s("email"), "Código de recuperação de acesso", "Seu código de recuperação é $code. Ele vale por 10 minutos.")
        }
        ok("Se o e-mail estiver cadastrado, enviaremos um código de 6 dígitos.")
    }
    "check-recovery-code" -> {
        val entry = redeem("recovery:${body.need("email", "Informe o e-mail.").lowercase()}", body.s("code"), false, "Código inválido ou expirado.")
        ok("Código confirmado.", "server_time" to now(), "expires_at" to entry.s("expires_at"))
    }
    "reset-password-code" -> {
        val email = body.need("email", "Informe o e-mail.").lowercase()
        redeem("recovery:$email", body.s("code"), false, "Código inválido ou expirado."); checkPassword(body)
        val u = userByEmail(email) ?: fail(422, "Código inválido ou expirado.")
        codes.remove("recovery:$email"); setPassword(u, body.optString("password")); tokens.values.removeAll { it == u.optInt("id") }
        ok("Senha atualizada. Entre com a nova senha.")
    }
    "email-code" -> {
        val u = user(); if (u.optBoolean("email_verified")) fail(422, "Este e-mail já está confirmado.")
        val code = issue("email:${u.optInt("id")}", digits(6), 10).s("code")
        mail(u.s("email"), "Código de confirmação do e-mail", "Seu código de confirmação é $code. Ele vale por 10 minutos.")
        ok("Enviamos um novo código ao seu e-mail.", "email_code_sent" to true)
    }
    "verify-email-code" -> {
        val u = user(); redeem("email:${u.optInt("id")}", body.s("code"), true, "Código inválido ou expirado.")
        u.put("email_verified", true); ok("E-mail confirmado.")
    }
    else -> fail(404, "Endereço desconhecido.")
}

// ---- mobile/catalog and mobile/photos --------------------------------------------------------

internal fun Data.catalog(joinCode: String): JSONObject {
    val company = companies.values.firstOrNull { it.s("join_code").equals(joinCode.trim(), true) } ?: fail(404, "Código do transportador não encontrado.")
    return json("company" to json("id" to company.optInt("id"), "name" to company.s("name"), "phone" to company.s("phone")),
        "schools" to JSONArray(schools.values.filter { it.optInt("company_id") == company.optInt("id") }))
}

/** Whether [user] may see or change the photo of the item [kind]/[id]; 404 for an unknown item. */
internal fun Data.photoAllowed(user: JSONObject, kind: String, id: Int): Boolean {
    val cid = user.optInt("company_id").takeIf { isStaff(user) } ?: -1
    return when (kind) {
        "profile" -> (users[id] ?: fail(404, "Item não encontrado.")).let { id == user.optInt("id") || (cid > 0 && it.optInt("company_id") == cid) }
        "student" -> (students[id] ?: fail(404, "Aluno não encontrado.")).let { it.optInt("company_id") == cid || user.optInt("id") in it.arr("guardian_ids").ints() }
        "vehicle" -> (vehicles[id] ?: fail(404, "Veículo não encontrado.")).optInt("company_id") == cid
        "receiver" -> (receivers[id] ?: fail(404, "Pessoa não encontrada.")).let { r -> r.optInt("owner_id") == user.optInt("id") ||
            students.values.any { it.optInt("company_id") == cid && it.optInt("id") in r.arr("student_ids").ints() } }
        else -> fail(404, "Tipo de foto desconhecido.")
    }
}

internal fun Data.savePhoto(user: JSONObject, body: JSONObject): JSONObject {
    val kind = body.s("kind"); val id = body.optInt("id")
    if (!photoAllowed(user, kind, id)) fail(403, "Você não pode alterar esta foto.")
    val bytes = runCatching { Base64.getMimeDecoder().decode(body.s("image").substringAfter("base64,")) }.getOrNull()?.takeIf { it.size > 8 } ?: fail(422, "Imagem inválida.")
    if (bytes.size > 5_000_000) fail(422, "Imagem muito grande.")
    val type = when { bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"; bytes[0] == 'R'.code.toByte() && bytes[8] == 'W'.code.toByte() -> "image/webp"; else -> "image/jpeg" }
    photos["$kind/$id"] = bytes to type
    return ok("Foto salva.", "photo_available" to true)
}

// ---- mobile/actions/* ------------------------------------------------------------------------

private fun Data.staff(user: JSONObject) { if (!isStaff(user)) fail(403, "Ação disponível apenas no app do motorista.") }
private fun Data.manager(user: JSONObject) { staff(user); if (!user.optBoolean("manager")) fail(403, "Somente o gestor do transportador pode fazer isso.") }
private fun Data.parent(user: JSONObject) { if (!isParent(user)) fail(403, "Ação disponível apenas no app dos pais.") }
private fun owned(map: Map<Int, JSONObject>, id: Int, message: String, check: (JSONObject) -> Boolean) =
    if (id <= 0) null else (map[id] ?: fail(404, message)).also { if (!check(it)) fail(403, "Você não tem acesso a este item.") }

/** The trip [id] of the user's company; with [driverOnly], only its assigned driver may act on it, otherwise the manager too. */
private fun Data.trip(user: JSONObject, id: Int, driverOnly: Boolean = true): JSONObject {
    staff(user); ensureTrips()
    val trip = trips[id]?.takeIf { it.optInt("company_id") == user.optInt("company_id") } ?: fail(404, "Viagem não encontrada.")
    val mine = trip.optInt("driver_user_id") == user.optInt("id")
    if (!mine && (driverOnly || !user.optBoolean("manager"))) fail(403, "Somente o motorista designado pode operar esta viagem.")
    return trip
}
private fun Data.stop(user: JSONObject, id: Int): Pair<JSONObject, JSONObject> {
    staff(user)
    val trip = trips.values.firstOrNull { t -> t.arr("stops").objs().any { it.optInt("id") == id } } ?: fail(404, "Parada não encontrada.")
    return trip(user, trip.optInt("id")) to trip.arr("stops").objs().first { it.optInt("id") == id }
}
private fun inProgress(trip: JSONObject) { if (trip.s("status") != "in_progress") fail(422, "Inicie a viagem antes de registrar eventos.") }
private fun expect(stop: JSONObject, status: String, message: String) { if (stop.s("status") != status) fail(422, message) }
private fun renumber(trip: JSONObject, stops: List<JSONObject>) { stops.forEachIndexed { i, s -> s.put("stop_number", i + 1) }; trip.put("stops", JSONArray(stops)) }

/** Records an event of [trip] (for one stop or the whole trip) and notifies the guardians concerned. */
private fun Data.record(trip: JSONObject, type: String, stop: JSONObject?, title: String, text: String, notes: String = "", metadata: JSONObject = JSONObject()) {
    val riders = trip.arr("stops").objs().filter { it.s("status") != "absent" || it === stop }.map { it.optInt("student_id") }
    val student = stop?.let { students[it.optInt("student_id")] }
    events[id()] = json("id" to seq, "type" to type, "trip_id" to trip.optInt("id"), "stop_id" to (stop?.optInt("id") ?: 0), "student_id" to (student?.optInt("id") ?: 0),
        "student_name" to (student?.s("name") ?: ""), "student_ids" to JSONArray(if (stop != null) listOf(stop.optInt("student_id")) else riders),
        "notes" to notes, "metadata" to metadata, "company_id" to trip.optInt("company_id"), "created_at" to now())
    // One notice per guardian, naming all of that guardian's children concerned.
    val kids = (if (stop != null) listOf(stop.optInt("student_id")) else riders).mapNotNull { students[it] }
    for ((guardian, theirs) in kids.flatMap { kid -> guardians(kid).map { it.optInt("id") to kid } }.groupBy({ it.first }, { it.second }))
        notifications[id()] = json("id" to seq, "user_id" to guardian, "title" to title, "trip_id" to trip.optInt("id"), "student_id" to theirs.first().optInt("id"),
            "body" to text.replace("{aluno}", theirs.joinToString(" e ") { it.s("name").substringBefore(" ") }), "created_at" to now(), "read_at" to null)
}

internal fun Data.action(user: JSONObject, name: String, body: JSONObject): JSONObject {
    val clientId = body.s("client_id")
    if (clientId.isNotBlank() && clientId in clientIds) return ok("Evento já registrado.", "duplicate" to true)
    return perform(user, name, body).also { if (clientId.isNotBlank()) clientIds += clientId }
}

private fun Data.perform(user: JSONObject, name: String, body: JSONObject): JSONObject {
    val uid = user.optInt("id"); val cid = user.optInt("company_id")
    return when (name) {
        // -- trips (driver app) --
        "start_trip" -> {
            val trip = trip(user, body.optInt("trip_id"))
            if (trip.s("status") == "in_progress") return ok("Compartilhamento retomado.")
            if (trip.s("status") != "scheduled") fail(422, "Esta viagem não está agendada.")
            if (trip.s("scheduled_date") != today().toString()) fail(422, "Somente viagens de hoje podem ser iniciadas.")
            trip.put("status", "in_progress").put("started_at", now())
            record(trip, "trip_started", null, "Viagem iniciada", "A viagem \"${trip.s("name")}\" de {aluno} começou às ${clock()}.")
            ok("Viagem iniciada.")
        }
        "board" -> {
            val (trip, stop) = stop(user, body.optInt("stop_id")); inProgress(trip); expect(stop, "pending", "Esta parada não está pendente.")
            stop.put("status", "boarded").put("boarded_at", now())
            record(trip, "board", stop, "Embarcou no transporte", "{aluno} embarcou às ${clock()}.")
            ok("Embarque confirmado.")
        }
        "mark_absent" -> {
            val (trip, stop) = stop(user, body.optInt("stop_id"))
            if (trip.s("status") !in listOf("scheduled", "in_progress")) fail(422, "Esta viagem já foi encerrada.")
            expect(stop, "pending", "Esta parada não está pendente.")
            stop.put("status", "absent")
            record(trip, "mark_absent", stop, "Ausência registrada", "{aluno} não embarcou: ausência registrada pelo motorista às ${clock()}.")
            ok("Ausência registrada.")
        }
        "school_dropoff" -> {
            val (trip, stop) = stop(user, body.optInt("stop_id"))
            if (trip.s("type") != "ida") fail(422, "O desembarque na escola vale apenas para viagens de ida.")
            inProgress(trip); expect(stop, "boarded", "O aluno ainda não embarcou.")
            stop.put("status", "delivered").put("delivered_at", now())
            record(trip, "school_dropoff", stop, "Desembarcou na escola", "{aluno} desembarcou na escola às ${clock()}.")
            ok("Desembarque na escola confirmado.")
        }
        "deliver" -> {
            val (trip, stop) = stop(user, body.optInt("stop_id"))
            if (trip.s("type") != "retorno") fail(422, "Na ida, confirme o desembarque na escola.")
            inProgress(trip); expect(stop, "boarded", "O aluno ainda não embarcou.")
            val student = students[stop.optInt("student_id")] ?: fail(404, "Aluno não encontrado.")
            val receiver = receiversOf(student).firstOrNull { it.optInt("id") == body.optInt("receiver_id") } ?: fail(422, "Pessoa não autorizada para este aluno.")
            val issued = deliveryCodes[stop.optInt("id")]
            if (issued == null || issued.s("code") != body.s("code") || (issued.optInt("receiver_id") > 0 && issued.optInt("receiver_id") != receiver.optInt("id")))
                fail(422, "Código inválido. Confira o código com a pessoa autorizada.")
            deliveryCodes.remove(stop.optInt("id"))
            stop.put("status", "delivered").put("delivered_at", now()).put("receiver_id", receiver.optInt("id"))
            record(trip, "delivery", stop, "Entrega confirmada", "{aluno} foi entregue a ${receiver.s("name")} (${receiver.s("relationship")}) às ${clock()}.",
                metadata = json("receiver_id" to receiver.optInt("id"), "receiver_name" to receiver.s("name"), "relationship" to receiver.s("relationship")))
            ok("Entrega confirmada para ${receiver.s("name")}.")
        }
        "occurrence" -> {
            val trip = trip(user, body.optInt("trip_id")); inProgress(trip)
            val notes = body.need("notes", "Descreva a ocorrência.")
            val type = body.s("type").takeIf { it in listOf("delay", "incident", "other") } ?: "other"
            val label = mapOf("delay" to "Atraso", "incident" to "Incidente", "other" to "Ocorrência")[type]
            record(trip, "occurrence", null, "Ocorrência na viagem: $label", notes, notes, json("occurrence_type" to type))
            ok("Ocorrência registrada e responsáveis avisados.")
        }
        "location" -> {
            val trip = trip(user, body.optInt("trip_id")); inProgress(trip)
            val point = coords(body) ?: fail(422, "Coordenadas inválidas.")
            val at = minOf(runCatching { Instant.parse(body.s("captured_at")) }.getOrElse { Instant.now() }, Instant.now()).truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
            val last = trip.optJSONObject("location")?.let { runCatching { Instant.parse(it.s("captured_at")) }.getOrNull() }
            if (last == null || !at.isBefore(last)) trip.put("location", json("latitude" to point.first, "longitude" to point.second,
                "accuracy" to body.optDouble("accuracy", 0.0).takeIf { !it.isNaN() }, "captured_at" to at.toString()))
            ok("Localização registrada.")
        }
        "finish_trip" -> {
            val trip = trip(user, body.optInt("trip_id")); inProgress(trip)
            if (trip.arr("stops").objs().any { it.s("status") in listOf("pending", "boarded") }) fail(422, "Confirme todas as entregas, desembarques ou ausências antes de finalizar.")
            trip.put("status", "completed").put("finished_at", now())
            trip.arr("stops").objs().forEach { deliveryCodes.remove(it.optInt("id")) }
            record(trip, "trip_finished", null, "Viagem finalizada", "A viagem \"${trip.s("name")}\" de {aluno} foi finalizada às ${clock()}.")
            ok("Viagem finalizada.")
        }
        "recalculate_trip" -> {
            val trip = trip(user, body.optInt("trip_id"), driverOnly = false)
            if (trip.s("status") !in listOf("scheduled", "in_progress")) fail(422, "Esta viagem já foi encerrada.")
            val stops = trip.arr("stops").objs(); val (pending, done) = stops.partition { it.s("status") == "pending" }
            val at = { s: JSONObject -> coords(students[s.optInt("student_id")]) }
            var from = coords(trip.optJSONObject("location")) ?: done.lastOrNull { at(it) != null }?.let(at)
                ?: if (trip.s("type") == "retorno") coords(schools[trip.optInt("school_id")]) else null
            val left = pending.filter { at(it) != null }.toMutableList(); val ordered = mutableListOf<JSONObject>()
            while (left.isNotEmpty()) {
                val here = from
                val next = if (here == null) left.first() else left.minByOrNull { at(it)!!.let { p -> haversine(here.first, here.second, p.first, p.second) } }!!
                ordered += next; left.remove(next); from = at(next)
            }
            renumber(trip, done + ordered + pending.filter { at(it) == null })
            ok("Paradas pendentes reorganizadas por proximidade.")
        }
        "reorder_trip" -> {
            val trip = trip(user, body.optInt("trip_id"), driverOnly = false)
            if (trip.s("scheduled_date") != today().toString() || trip.s("status") == "completed") fail(422, "Só é possível reorganizar a viagem de hoje, antes de finalizá-la.")
            val stops = trip.arr("stops").objs(); val (pending, done) = stops.partition { it.s("status") == "pending" }
            val order = body.arr("stop_ids").ints()
            if (order.size != pending.size || order.toSet() != pending.map { it.optInt("id") }.toSet()) fail(422, "Envie todas as paradas pendentes de hoje, sem repetir.")
            renumber(trip, done + order.map { id -> pending.first { it.optInt("id") == id } })
            ok("Ordem salva somente para hoje.")
        }
        // -- company (driver app) --
        "save_company" -> {
            manager(user)
            companies[cid]!!.put("name", body.need("name", "Informe o nome da empresa.")).put("phone", body.s("phone")).put("address", body.s("address"))
            ok("Dados da empresa salvos.")
        }
        "invite_driver" -> {
            manager(user)
            val driverName = body.need("name", "Informe o nome."); val email = body.need("email", "Informe o e-mail."); checkEmail(email)
            val phone = body.need("phone", "Informe o telefone."); checkPassword(body)
            if (userByEmail(email) != null) fail(422, "Este e-mail já está cadastrado.")
            addUser(driverName, email, phone, body.optString("password"), "driver", cid, false)
            mail(email, "Cadastro de motorista", "Olá, $driverName. ${user.s("name")} cadastrou você como motorista de ${companies[cid]?.s("name")}. Entre no app do motorista com este e-mail e a senha inicial combinada.")
            ok("Motorista cadastrado.")
        }
        "save_school" -> {
            staff(user)
            val school = owned(schools, body.optInt("id"), "Escola não encontrada.") { it.optInt("company_id") == cid } ?: json("id" to id(), "company_id" to cid).also { schools[seq] = it }
            val point = coords(body)
            if (point == null && (!body.isNull("latitude") || !body.isNull("longitude"))) fail(422, "Coordenadas inválidas.")
            school.put("name", body.need("name", "Informe o nome da escola.")).put("address", body.need("address", "Informe o endereço."))
                .put("latitude", point?.first ?: JSONObject.NULL).put("longitude", point?.second ?: JSONObject.NULL)
            ok("Escola salva.", "id" to school.optInt("id"))
        }
        "save_vehicle" -> {
            staff(user)
            val model = body.need("model", "Informe o modelo."); val plate = body.s("plate").uppercase().replace(" ", "")
            if (plate.length < 7) fail(422, "Informe uma placa válida.")
            if (body.optInt("capacity") <= 0) fail(422, "Informe a capacidade.")
            val driverId = body.optInt("driver_user_id")
            if (driverId > 0 && users[driverId]?.optInt("company_id") != cid) fail(422, "Motorista não pertence à equipe.")
            if (vehicles.values.any { it.optInt("company_id") == cid && it.s("plate") == plate && it.optInt("id") != body.optInt("id") }) fail(422, "Já existe um veículo com esta placa.")
            val vehicle = owned(vehicles, body.optInt("id"), "Veículo não encontrado.") { it.optInt("company_id") == cid } ?: json("id" to id(), "company_id" to cid).also { vehicles[seq] = it }
            vehicle.put("model", model).put("plate", plate).put("capacity", body.optInt("capacity")).put("year", if (body.isNull("year")) JSONObject.NULL else body.optInt("year"))
                .put("color", body.s("color")).put("driver_user_id", driverId).put("status", if (body.s("status") == "suspended") "suspended" else "active")
                .put("documents", JSONArray(body.arr("documents").objs().map { json("name" to it.s("name"), "valid_until" to it.s("valid_until").takeIf(String::isNotBlank)?.let { d -> checkDate(d, "Validade") }) }))
            ok("Veículo salvo.", "id" to vehicle.optInt("id"))
        }
        "save_route" -> {
            staff(user)
            val routeName = body.need("name", "Informe o nome da rota.")
            val type = body.s("type").takeIf { it == "ida" || it == "retorno" } ?: fail(422, "Escolha ida ou retorno.")
            val start = runCatching { LocalTime.parse(body.s("start_time")).toString() }.getOrElse { fail(422, "Horário de início inválido.") }
            val school = schools[body.optInt("school_id")]?.takeIf { it.optInt("company_id") == cid } ?: fail(422, "Escolha uma escola.")
            vehicles[body.optInt("vehicle_id")]?.takeIf { it.optInt("company_id") == cid && it.s("status") == "active" } ?: fail(422, "Escolha um veículo ativo.")
            val driver = users[body.optInt("driver_user_id")]?.takeIf { it.optInt("company_id") == cid && isStaff(it) && it.s("status") == "active" } ?: fail(422, "Escolha um motorista da equipe.")
            if (driver.optInt("id") != uid && !user.optBoolean("manager")) fail(403, "Somente o gestor pode atribuir outro motorista.")
            val days = body.arr("weekdays").ints().distinct().sorted()
            if (days.isEmpty() || days.any { it !in 1..7 }) fail(422, "Escolha os dias da semana (1 a 7).")
            val from = body.s("valid_from").takeIf(String::isNotBlank)?.let { checkDate(it, "Data inicial") } ?: today().toString()
            val until = body.s("valid_until").takeIf(String::isNotBlank)?.let { checkDate(it, "Data final") } ?: ""
            if (until.isNotBlank() && until < from) fail(422, "A validade final deve ser posterior à inicial.")
            val stops = body.arr("stops").objs()
            if (stops.isEmpty()) fail(422, "Adicione pelo menos uma parada.")
            if (stops.map { it.optInt("student_id") }.distinct().size != stops.size) fail(422, "Um aluno aparece mais de uma vez.")
            stops.forEach { s -> students[s.optInt("student_id")]?.takeIf { it.optInt("company_id") == cid && it.optInt("school_id") == school.optInt("id") } ?: fail(422, "Aluno inválido para esta escola.") }
            val route = owned(routes, body.optInt("id"), "Rota não encontrada.") { it.optInt("company_id") == cid } ?: json("id" to id(), "company_id" to cid).also { routes[seq] = it }
            route.put("name", routeName).put("type", type).put("start_time", start).put("school_id", school.optInt("id")).put("vehicle_id", body.optInt("vehicle_id"))
                .put("driver_user_id", driver.optInt("id")).put("weekdays", JSONArray(days)).put("is_active", body.optBoolean("is_active", true))
                .put("valid_from", from).put("valid_until", until)
                .put("stops", JSONArray(stops.map { json("student_id" to it.optInt("student_id"), "scheduled_time" to it.s("scheduled_time").ifBlank { start }) }))
            ensureTrips()
            ok("Rota salva. A programação diária é gerada automaticamente.", "id" to route.optInt("id"))
        }
        "save_student" -> {
            val name0 = body.need("name", "Informe o nome do aluno.")
            val point = coords(body)
            if (point == null && (!body.isNull("latitude") || !body.isNull("longitude"))) fail(422, "Coordenadas inválidas.")
            val existing = owned(students, body.optInt("id"), "Aluno não encontrado.") {
                if (isParent(user)) uid in it.arr("guardian_ids").ints() else isStaff(user) && it.optInt("company_id") == cid }
            val companyId = if (isParent(user)) {
                if (existing == null || body.s("join_code").isNotBlank())
                    companies.values.firstOrNull { it.s("join_code").equals(body.s("join_code"), true) && body.s("join_code").isNotBlank() }?.optInt("id") ?: fail(422, "Informe um código de transportador válido.")
                else existing.optInt("company_id")
            } else { staff(user); cid }
            schools[body.optInt("school_id")]?.takeIf { it.optInt("company_id") == companyId } ?: fail(422, "Escolha uma escola do transportador.")
            val guardianIds = if (isParent(user)) (existing?.arr("guardian_ids")?.ints() ?: listOf(uid)) else when {
                body.s("guardian_email").isBlank() -> existing?.arr("guardian_ids")?.ints() ?: emptyList()
                else -> listOf((userByEmail(body.s("guardian_email"))?.takeIf(::isParent) ?: fail(422, "Responsável não encontrado. Peça que ele crie a conta no app dos pais.")).optInt("id"))
            }
            val student = existing ?: json("id" to id(), "birth_date" to "", "special_notes" to "").also { students[seq] = it }
            student.put("company_id", companyId).put("school_id", body.optInt("school_id")).put("name", name0).put("grade", body.s("grade"))
                .put("pickup_address", body.need("pickup_address", "Informe o endereço de embarque.")).put("dropoff_address", body.need("dropoff_address", "Informe o endereço de desembarque."))
                .put("emergency_phone", body.s("emergency_phone")).put("latitude", point?.first ?: JSONObject.NULL).put("longitude", point?.second ?: JSONObject.NULL)
                .put("guardian_ids", JSONArray(guardianIds))
            if (body.has("birth_date")) student.put("birth_date", body.s("birth_date").takeIf(String::isNotBlank)?.let { checkDate(it, "Data de nascimento") } ?: "")
            ok("Aluno salvo.", "id" to student.optInt("id"))
        }
        // -- parents' app --
        "save_receiver" -> {
            parent(user)
            val mine = students.values.filter { uid in it.arr("guardian_ids").ints() }.map { it.optInt("id") }
            val chosen = body.arr("student_ids").ints().ifEmpty { mine }
            if (chosen.any { it !in mine }) fail(403, "Você só pode autorizar pessoas para os seus filhos.")
            val receiver = owned(receivers, body.optInt("id"), "Pessoa não encontrada.") { it.optInt("owner_id") == uid } ?: json("id" to id(), "owner_id" to uid).also { receivers[seq] = it }
            receiver.put("name", body.need("name", "Informe o nome.")).put("relationship", body.need("relationship", "Informe o parentesco."))
                .put("phone", body.s("phone")).put("document", body.s("document")).put("student_ids", JSONArray(chosen))
            ok("Pessoa autorizada salva.", "id" to receiver.optInt("id"))
        }
        "delete_receiver" -> {
            parent(user)
            owned(receivers, body.optInt("id"), "Pessoa não encontrada.") { it.optInt("owner_id") == uid } ?: fail(404, "Pessoa não encontrada.")
            receivers.remove(body.optInt("id")); photos.remove("receiver/${body.optInt("id")}")
            ok("Autorização removida.")
        }
        "save_absence" -> {
            parent(user)
            val student = students[body.optInt("student_id")]?.takeIf { uid in it.arr("guardian_ids").ints() } ?: fail(404, "Aluno não encontrado.")
            val date = checkDate(body.s("date"), "Data")
            val end = body.s("end_date").takeIf(String::isNotBlank)?.let { checkDate(it, "Data final") } ?: date
            if (date < today().toString()) fail(422, "Não é possível informar ausência em data passada.")
            if (end < date) fail(422, "A data final deve ser igual ou posterior à inicial.")
            val period = body.s("period").ifBlank { "both" }.takeIf { it in listOf("both", "ida", "retorno") } ?: fail(422, "Período inválido.")
            val absence = json("id" to id(), "student_id" to student.optInt("id"), "student_name" to student.s("name"), "date" to date, "end_date" to end,
                "period" to period, "reason" to body.s("reason"), "created_at" to now()).also { absences[seq] = it }
            ensureTrips()
            for (trip in trips.values.filter { it.s("status") != "completed" && absenceCovers(absence, it.s("scheduled_date"), it.s("type")) })
                for (stop in trip.arr("stops").objs().filter { it.optInt("student_id") == student.optInt("id") && it.s("status") == "pending" }) {
                    stop.put("status", "absent").put("absence_id", absence.optInt("id"))
                    users[trip.optInt("driver_user_id")]?.let { d -> notifications[id()] = json("id" to seq, "user_id" to d.optInt("id"), "title" to "Ausência informada pelo responsável",
                        "body" to "${student.s("name")} não vai em \"${trip.s("name")}\" (${trip.s("scheduled_date")}).", "trip_id" to trip.optInt("id"), "student_id" to student.optInt("id"), "created_at" to now(), "read_at" to null) }
                }
            ok("Ausência registrada. O motorista foi avisado.", "id" to absence.optInt("id"))
        }
        "cancel_absence" -> {
            parent(user)
            val absence = absences[body.optInt("id")]?.takeIf { uid in (students[it.optInt("student_id")]?.arr("guardian_ids")?.ints() ?: emptyList()) } ?: fail(404, "Ausência não encontrada.")
            absences.remove(absence.optInt("id"))
            trips.values.filter { it.s("status") != "completed" }.flatMap { it.arr("stops").objs() }
                .filter { it.optInt("absence_id") == absence.optInt("id") && it.s("status") == "absent" }.forEach { it.put("status", "pending").put("absence_id", 0) }
            ok("Ausência cancelada.")
        }
        "delivery_code" -> {
            parent(user)
            val trip = trips.values.firstOrNull { t -> t.arr("stops").objs().any { it.optInt("id") == body.optInt("stop_id") } } ?: fail(404, "Parada não encontrada.")
            val stop = trip.arr("stops").objs().first { it.optInt("id") == body.optInt("stop_id") }
            val student = students[stop.optInt("student_id")]?.takeIf { uid in it.arr("guardian_ids").ints() } ?: fail(403, "Esta parada não é de um filho seu.")
            if (trip.s("type") != "retorno" || trip.s("status") == "completed" || stop.s("status") !in listOf("pending", "boarded")) fail(422, "Não há entrega pendente para esta parada.")
            val receiverId = body.optInt("receiver_id")
            val receiver = if (receiverId > 0) receiversOf(student).firstOrNull { it.optInt("id") == receiverId } ?: fail(422, "Pessoa não autorizada para este aluno.") else null
            // Each request issues a new code that replaces the one before.
            val old = deliveryCodes[stop.optInt("id")]?.s("code")
            val issued = json("code" to generateSequence { digits(4) }.first { it != old }, "receiver_id" to receiverId).also { deliveryCodes[stop.optInt("id")] = it }
            ok("Apresente este código ao motorista no momento da entrega.", "code" to issued.s("code"), "stop_id" to stop.optInt("id"), "trip_id" to trip.optInt("id"),
                "student_id" to student.optInt("id"), "student_name" to student.s("name"), "receiver_id" to receiverId, "receiver_name" to (receiver?.s("name") ?: ""))
        }
        // -- both apps --
        "read_notification" -> {
            (notifications[body.optInt("id")]?.takeIf { it.optInt("user_id") == uid } ?: fail(404, "Aviso não encontrado.")).let { if (it.isNull("read_at")) it.put("read_at", now()) }
            ok("")
        }
        "save_profile" -> {
            val fullName = body.need("name", "Informe o nome."); val phone = body.need("phone", "Informe o telefone.")
            if (body.has("email") && !body.s("email").equals(user.s("email"), true)) {
                checkEmail(body.s("email")); if (userByEmail(body.s("email")) != null) fail(422, "Este e-mail já está cadastrado.")
                user.put("email", body.s("email")).put("email_verified", false)
            }
            if (phone != user.s("phone")) user.put("phone_verified", false)
            user.put("name", fullName).put("phone", phone)
            body.optJSONObject("preferences")?.let { prefs -> val saved = user.optJSONObject("preferences") ?: JSONObject().also { user.put("preferences", it) }
                prefs.keys().forEach { key -> saved.put(key, prefs.optBoolean(key)) } }
            ok("Dados salvos.")
        }
        "change_password" -> {
            if (!passwordMatches(user, body.optString("current_password", ""))) fail(422, "A senha atual está incorreta.")
            checkPassword(body); setPassword(user, body.optString("password"))
            ok("Senha alterada.")
        }
        "send_phone_code" -> {
            val code = issue("phone:$uid", digits(6), 10).s("code")
            ok("Código de teste gerado. Nenhum SMS foi enviado.", "demo_code" to code)
        }
        "verify_phone_code" -> { redeem("phone:$uid", body.s("code"), true, "Código inválido ou expirado."); user.put("phone_verified", true); ok("Telefone verificado.") }
        "save_subscription" -> {
            if (!demoMode) fail(403, "A contratação de planos não está disponível neste ambiente.")
            val plan = body.s("plan").takeIf { it in listOf("free", "premium", "professional") } ?: fail(422, "Plano inválido.")
            val sub = subscription(user); val changed = sub.s("plan") != plan
            sub.put("plan", plan).put("status", "active").put("auto_renew", plan != "free" && body.optBoolean("auto_renew")).put("demo", true)
            if (changed) { sub.put("started_at", now())
                if (plan != "free") invoices[id()] = json("id" to seq, "user_id" to uid, "plan" to plan, "description" to "Plano $plan • simulação sem cobrança",
                    "amount" to "0.00", "status" to "simulated", "created_at" to now()) }
            ok("Plano de teste atualizado. Nenhuma cobrança foi feita.")
        }
        else -> fail(404, "Ação desconhecida: $name.")
    }
}
