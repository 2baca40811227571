package com.taltetia.platform

import org.json.JSONArray
import org.json.JSONObject

/** A JSON object of the pairs; a null value stays a JSON null. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

fun objects(array: JSONArray?): List<JSONObject> = array?.let { List(it.length()) { index -> it.optJSONObject(index) ?: JSONObject() } } ?: emptyList()
fun list(o: JSONObject, key: String): List<JSONObject> = objects(o.optJSONArray(key))
@JvmName("listOf") fun JSONObject.list(key: String): List<JSONObject> = list(this, key)

/** The object under key, or an empty object when absent. */
fun obj(o: JSONObject, key: String): JSONObject = o.optJSONObject(key) ?: JSONObject()
@JvmName("objOf") fun JSONObject.obj(key: String): JSONObject = obj(this, key)

/** The value under key as text, or default when absent or null. */
fun str(o: JSONObject, key: String, default: String = ""): String = if (o.isNull(key)) default else o.optString(key, default)
@JvmName("strOf") fun JSONObject.str(key: String, default: String = ""): String = str(this, key, default)
