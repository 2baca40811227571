package com.taltetia.core

import com.taltetia.platform.list
import com.taltetia.platform.str
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import org.json.JSONObject

/**
 * A server timestamp in the device's zone: "HH:mm" for today, "dd/MM/yyyy HH:mm" otherwise. Blank
 * gives "—" and text that is not a timestamp is shown as it came.
 */
fun timeLabel(iso: String): String {
    if (iso.isBlank()) return "—"
    val zone = ZoneId.systemDefault()
    // A server timestamp with a space instead of 'T' between date and time is rewritten so the ISO
    // parsers accept it.
    val text = iso.trim().replace(' ', 'T')
    // A timestamp with an offset is moved to the device zone. One without an offset (next line) is
    // taken as already local.
    val time = runCatching { OffsetDateTime.parse(text).atZoneSameInstant(zone).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(text) }.getOrNull()
        ?: return iso
    // "Today" is judged in the device zone, the same zone the time was converted to.
    val pattern = if (time.toLocalDate() == LocalDate.now(zone)) "HH:mm" else "dd/MM/yyyy HH:mm"
    return time.format(DateTimeFormatter.ofPattern(pattern))
}

/** Trip, stop and subscription statuses in Portuguese; an unknown status is shown as it came. */
fun statusLabel(status: String): String = when (status) {
    "scheduled" -> "Programada"
    "in_progress" -> "Em andamento"
    "completed" -> "Concluída"
    "pending" -> "Aguardando"
    "boarded" -> "Embarcado"
    "delivered" -> "Entregue"
    "absent" -> "Ausente"
    "active" -> "Ativo"
    "suspended" -> "Suspenso"
    else -> status
}

/**
 * Unknown roles are shown as they came.
 */
fun roleLabel(role: String): String = when (role) {
    "driver" -> "Motorista"
    "transporter" -> "Transportador"
    "operator" -> "Operador"
    "parent" -> "Responsável"
    else -> role
}

/** "10 anos" from the ISO birth_date; blank when the date is missing or unreadable. */
fun childAge(child: JSONObject): String {
    val birth = runCatching { LocalDate.parse(str(child, "birth_date")) }.getOrNull() ?: return ""
    // Only whole years count, so a birthday not yet reached this year gives one less.
    val years = Period.between(birth, LocalDate.now()).years
    // Only exactly 1 is singular; 0 gives "0 anos".
    return if (years == 1) "1 ano" else "$years anos"
}

/** Age on the first line, then school and grade; blank parts are left out. */
fun childDetail(child: JSONObject): String =
    listOf(
        childAge(child),
        listOf(str(child, "school_name"), str(child, "grade")).filter { it.isNotBlank() }.joinToString(" • "),
    ).filter { it.isNotBlank() }.joinToString("\n")

/** What the child's trip is doing now, in a few words. */
fun tripHeadline(trip: JSONObject, studentId: Int, fresh: Boolean): String {
    val stop = list(trip, "stops").firstOrNull { it.optInt("student_id") == studentId }
    // Any type other than "retorno", blank included, is treated as the trip to school.
    val ida = str(trip, "type") != "retorno"
    // Order matters. The child's own stop status (absent, delivered) wins over the trip status, so
    // a completed trip still reads "Chegou à escola" for a delivered child.
    return when {
        stop == null -> "Nenhuma viagem hoje"
        str(stop, "status") == "absent" -> "Ausência registrada"
        str(stop, "status") == "delivered" -> if (ida) "Chegou à escola" else "Entregue em casa"
        str(trip, "status") == "completed" -> "Viagem concluída"
        str(trip, "status") == "scheduled" -> "Viagem programada"
        str(stop, "status") == "boarded" -> if (ida) "A caminho da escola" else "A caminho de casa"
        // On "retorno" a stop that is neither boarded nor delivered means the child is still
        // waiting at school.
        !ida -> "Aguardando embarque na escola"
        fresh -> "Van a caminho"
        else -> "Aguardando a van"
    }
}

/**
 * "headline • detail" for the arrival: the road route's first leg when the map found one, else the
 * straight-line estimate to the child's stop, like ArrivalEstimate. Without a live, fresh position
 * the text says why there is no estimate.
 */
fun arrivalText(trip: JSONObject, road: RoadRoute?, studentId: Int, fresh: Boolean): String {
    val stop = list(trip, "stops").firstOrNull { it.optInt("student_id") == studentId }
        ?: return "Sem viagem • Nenhuma viagem programada para hoje"
    val ida = str(trip, "type") != "retorno"
    val boarded = str(stop, "status") == "boarded"
    val live = trip.optJSONObject("location")
    // The same precedence as tripHeadline. Only an in-progress, tracked trip with a fresh position
    // gets past this block.
    when {
        str(stop, "status") == "absent" -> return "Ausente • Ausência registrada nesta viagem"
        str(stop, "status") == "delivered" -> return if (ida) "Na escola • Desembarque confirmado" else "Em casa • Entrega confirmada"
        str(trip, "status") == "completed" -> return "Concluída • Viagem finalizada"
        str(trip, "status") == "scheduled" -> return "${str(trip, "start_time").ifBlank { "Programada" }} • Horário previsto de início"
        !trip.optBoolean("tracking_allowed") -> return "Em andamento • Localização não compartilhada"
        live == null || !fresh -> return "Sem localização recente • Aguardando a posição atualizada da van"
    }
    // The van heads to the child's stop (home) before boarding on "ida" and after boarding on
    // "retorno"; otherwise it heads to the school.
    val home = SchoolJourney.nextDestination(str(trip, "type"), boarded, true, false)
    val destination = if (home) "sua casa" else "a escola"
    val heading = "Em andamento • A caminho ${if (home) "de casa" else "da escola"}"
    val km: Double
    val minutes: Int
    if (road != null) {
        // Example: 2460 m gives 2.46 km. 90 s gives ceil(1.5) = 2 min, and 0 s still shows 1 min.
        km = road.firstLegMeters / 1000
        minutes = ceil(road.firstLegSeconds / 60).toInt().coerceAtLeast(1)
    } else {
        // Without a road route only the stop's own coordinates give a distance.
        val target = StudentLocations.coordinate(stop)
        // The straight-line fallback only covers the leg to the child's stop. Heading to the
        // school without a road route gives just the heading.
        if (!home || target == null) return heading
        // live is non-null here because the check above returns when it is null. Any failure in
        // the distance computation falls back to the heading.
        km = runCatching { TravelEstimate.distanceKm(live!!.optDouble("latitude"), live.optDouble("longitude"), target.first, target.second) }.getOrNull()
            ?: return heading
        minutes = TravelEstimate.minutes(km)
    }
    // The pt-BR locale gives a decimal comma: 2.46 becomes "2,5".
    val distance = "%.1f".format(Locale("pt", "BR"), km)
    return if (road != null) "$minutes min • $distance km pelas ruas até $destination"
    else "$minutes min • $distance km até $destination, estimativa por distância sem trânsito"
}
