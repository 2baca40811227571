/*
 * Builds the route editor screen, seeding each field from the route in the model's snapshot whose
 * id matches model.editId, or from defaults when there is none. When editing, a mode switch offers
 * a "daily" view that only reorders today's pending stops of this route's trip and sends them with
 * the reorder_trip action. The standard view edits name, type, time, weekdays, school, vehicle,
 * driver, stop order and validity, then sends everything with save_route. Both actions return to
 * the routes screen through their callback.
 */
package com.taltetia.core

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

// Form to create or edit a route; in "daily" mode it only reorders today's pending stops of the route's trip.
@Composable fun RouteForm(model: TaltetiaModel) {
    // An empty JSONObject stands in when no route matches, so every str/opt call below falls back
    // to its default.
    val route = list(model.snapshot, "routes").firstOrNull { it.optInt("id") == model.editId } ?: JSONObject()
    var mode by rememberSaveable { mutableStateOf("standard") }
    var name by rememberSaveable { mutableStateOf(route.str("name")) }; var type by rememberSaveable { mutableStateOf(route.str("type", "ida")) }
    var time by rememberSaveable { mutableStateOf(route.str("start_time", "06:20")) }
    var school by rememberSaveable { mutableIntStateOf(route.optInt("school_id")) }
    var vehicle by rememberSaveable { mutableIntStateOf(route.optInt("vehicle_id")) }
    // With no stored driver, a manager starts at 0 and must pick one, while any other user
    // defaults to their own id, matching the driver filter below.
    var driver by rememberSaveable { mutableIntStateOf(route.optInt("driver_user_id", if (obj(model.snapshot,"user").optBoolean("manager")) 0 else obj(model.snapshot,"user").optInt("id"))) }
    // Weekdays are kept as numbers 1 to 7 and default to 1 through 5 when the route has none.
    val days = remember { val weekdays = route.optJSONArray("weekdays"); (if (weekdays!=null) (0 until weekdays.length()).map { i -> weekdays.optInt(i) } else listOf(1,2,3,4,5)).toMutableStateList() }
    val stops = remember { list(route,"stops").map { s -> json("student_id" to s.optInt("student_id"), "name" to s.str("name"), "scheduled_time" to s.str("scheduled_time")) }.toMutableStateList() }
    var chosen by rememberSaveable { mutableIntStateOf(0) }; var active by rememberSaveable { mutableStateOf(route.optBoolean("is_active", true)) }
    // With no stored start date, an edited route starts from the device's date and a new one from
    // the snapshot's "today".
    var from by rememberSaveable { mutableStateOf(route.str("valid_from", if (model.editId>0) LocalDate.now().toString() else model.snapshot.str("today"))) }
    var until by rememberSaveable { mutableStateOf(route.str("valid_until", LocalDate.now().plusYears(1).toString())) }
    // Only a trip of this route dated on the snapshot's "today" can be reordered in daily mode.
    val trip = model.trips.firstOrNull { it.optInt("route_id") == model.editId && it.str("scheduled_date") == model.snapshot.str("today") }
    // Only pending stops are copied, so finished stops cannot be moved or resent in the new order.
    val dayStops = remember { mutableStateListOf<JSONObject>().also { l -> trip?.let { list(it,"stops").filter { s -> s.str("status")=="pending" }.forEach(l::add) } } }
    Page(if (model.editId>0) "Editar rota" else "Nova rota") {
        if (model.editId>0) Choice(listOf("standard" to "Rota padrão","daily" to "Somente esta data"),mode){mode=it}
        if (mode=="daily") {
            Hint("Reorganize somente as paradas pendentes de hoje. A rota padrão permanece intacta.")
            if (trip==null) Empty("Não há execução desta rota hoje.") else {
                // Moving swaps with a neighbour by removing and reinserting: "Subir" on index 2
                // removes it and inserts it at 1. The bound checks make the first and last rows
                // no-ops.
                dayStops.forEachIndexed { index, s -> CardBlock { Text("${index+1}. ${s.str("student_name", "Aluno")}", fontWeight=FontWeight.SemiBold); Row { TextButton({ if(index>0) dayStops.add(index-1,dayStops.removeAt(index))}){Text("Subir")}; TextButton({ if(index<dayStops.lastIndex) dayStops.add(index+1,dayStops.removeAt(index))}){Text("Descer")} } } }
                // The saved order is the ids of the pending stops in list order. The button is
                // disabled for a completed trip or when nothing is pending.
                ActionButton("Salvar ordem somente hoje",{model.action("reorder_trip",json("trip_id" to trip.optInt("id"),"stop_ids" to JSONArray(dayStops.map { it.optInt("id") }))){model.screen="routes"}}, enabled=trip.str("status")!="completed" && dayStops.isNotEmpty())
            }
            // Returning from the Page lambda skips the standard form entirely in daily mode.
            return@Page
        }
        Field("Nome da rota",name,{name=it}); Choice(listOf("ida" to "Ida para escola","retorno" to "Retorno para casa"),type){type=it}; TimeField("Início previsto",time){time=it}
        // Tapping a chip appends or removes the day, so the list keeps tap order rather than
        // numeric order, and that order is what gets saved.
        SectionTitle("Dias da semana"); Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(5.dp),verticalAlignment=Alignment.Top){ (1..7).forEach{d-> FilterChip(selected=days.contains(d),onClick={if(days.contains(d)) days.remove(d) else days.add(d)},label={Text(d.toString())})}}
        // Stops are students of the selected school, so switching schools empties the stop list.
        Select("Escola",list(model.snapshot,"schools").map{it.optInt("id") to it.str("name")},school){school=it;stops.clear()}
        if (list(model.snapshot,"schools").isEmpty()) ActionButton("Cadastrar escola",{model.editId=0;model.screen="school_form"})
        Select("Veículo",list(model.snapshot,"vehicles").filter{it.str("status")=="active"}.map{it.optInt("id") to it.str("plate")+" • "+it.str("model")},vehicle){vehicle=it}
        Select("Motorista",list(model.snapshot,"team").filter{it.optBoolean("active") && (obj(model.snapshot,"user").optBoolean("manager") || it.optInt("id")==obj(model.snapshot,"user").optInt("id"))}.map{it.optInt("id") to it.str("name")},driver){driver=it}
        SectionTitle("Ordem das paradas")
        // A time edit replaces the element with a copy instead of mutating the JSONObject in
        // place, so the state list registers a change and recomposes.
        stops.forEachIndexed { index, s -> CardBlock { Text("${index+1}. ${s.str("name","Aluno")}",fontWeight=FontWeight.SemiBold); TextField(s.str("scheduled_time"),{stops[index]=JSONObject(s.toString()).apply{put("scheduled_time",it)}},label={Text("Horário previsto")},singleLine=true,modifier=Modifier.fillMaxWidth()); Row { TextButton({if(index>0) stops.add(index-1,stops.removeAt(index))}){Text("Subir")}; TextButton({if(index<stops.lastIndex) stops.add(index+1,stops.removeAt(index))}){Text("Descer")}; TextButton({stops.removeAt(index)}){Text("Remover")} } } }
        // Students already on the route are excluded, which keeps each student at most once in the
        // stop list.
        val available = model.students.filter{it.optInt("school_id")==school}.filter{student->stops.none{it.optInt("student_id")==student.optInt("id")}}
        Select("Adicionar aluno à rota",available.map{it.optInt("id") to it.str("name")},chosen){chosen=it}
        // A new stop takes the route's start time as its scheduled time. Resetting chosen to 0
        // disables the button until another student is picked.
        ActionButton("+ Adicionar parada",{model.students.firstOrNull{it.optInt("id")==chosen}?.let{stops.add(json("student_id" to it.optInt("id"),"name" to it.str("name"),"scheduled_time" to time));chosen=0}},enabled=chosen>0)
        DateField("Válida a partir de",from){from=it}; DateField("Válida até",until){until=it}; Row(verticalAlignment=Alignment.CenterVertically){Switch(active,{active=it});Spacer(Modifier.width(10.dp));Text("Rota ativa",fontSize=13.sp)}
        Hint("Alterações na rota padrão valem para próximas execuções. Viagens já geradas mantêm seu histórico.")
        // Stops are reduced to student_id and scheduled_time, in list order. An id is added only
        // when editing an existing route. Saving needs a name, a school, a vehicle, a driver, at
        // least one day and at least one stop.
        ActionButton("Salvar rota",{val data=json("name" to name,"type" to type,"start_time" to time,"school_id" to school,"vehicle_id" to vehicle,"driver_user_id" to driver,"weekdays" to JSONArray(days.toList()),"is_active" to active,"valid_from" to from,"valid_until" to until,"stops" to JSONArray(stops.map{s->json("student_id" to s.optInt("student_id"),"scheduled_time" to s.str("scheduled_time"))})); if(model.editId>0) data.put("id",model.editId); model.action("save_route",data){model.screen="routes"}},enabled=name.isNotBlank()&&school>0&&vehicle>0&&driver>0&&days.isNotEmpty()&&stops.isNotEmpty())
    }
}
