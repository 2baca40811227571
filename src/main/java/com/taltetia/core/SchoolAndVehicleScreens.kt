/*
 * Builds the school form and vehicle list on a shared TaltetiaModel, whose editId picks the record
 * to edit and whose screen field picks what shows next.
 */
package com.taltetia.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.str
import org.json.JSONObject

@Composable fun SchoolForm(model:TaltetiaModel){
 // An editId matching no school, such as 0, yields an empty object, so the fields start blank and
 // saving sends no id.
 val school=model.snapshot.list("schools").firstOrNull{it.optInt("id")==model.editId}?:JSONObject()
 val name=rememberSaveable{mutableStateOf(school.str("name"))}; val addr=rememberSaveable{mutableStateOf(school.str("address"))}; val lat=rememberSaveable{mutableStateOf(school.str("latitude"))}; val lon=rememberSaveable{mutableStateOf(school.str("longitude"))}
 // Coordinates that fail to parse are saved as null, and switching to students is left to the
 // callback passed to model.action.
 Page("Escola"){Field("Nome da escola",name.value,{name.value=it}); Field("Endereço",addr.value,{addr.value=it}); Field("Latitude",lat.value,{lat.value=it}); Field("Longitude",lon.value,{lon.value=it}); ActionButton("Salvar escola",{val data=json("name" to name.value,"address" to addr.value,"latitude" to lat.value.toDoubleOrNull(),"longitude" to lon.value.toDoubleOrNull()); if(model.editId>0)data.put("id",model.editId); model.action("save_school",data){model.screen="students"}},enabled=name.value.isNotBlank()&&addr.value.isNotBlank())}
}

/**
 * editId is set before changing screen so the vehicle form knows which record to load, with 0 for
 * a new vehicle.
 */
@Composable fun VehiclesScreen(model:TaltetiaModel){Page("Veículos e documentos"){ActionButton("+ Adicionar veículo",{model.editId=0;model.screen="vehicle_form"}); model.snapshot.list("vehicles").forEach{v->CardBlock(content={ActionButton(v.str("plate"),{model.editId=v.optInt("id");model.screen="vehicle_form"})})}}}
