/*
 * Typed lookups on a Gson JsonObject that never throw. Each one wraps its work in runCatching. A
 * missing key, a JSON null, a value of the wrong kind or a failed conversion gives a fallback
 * instead: null for objects, arrays and doubles, an empty string for text and 0 for ints.
 */
package com.caltanix.aula

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Returns null both when the key is absent and when its value is a primitive or an array.
 */
fun JsonObject.objectValue(key: String): JsonObject? {
    return runCatching {
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject
    }.getOrNull()
}

fun JsonObject.arrayValue(key: String): JsonArray? {
    return runCatching {
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    }.getOrNull()
}

/**
 * Numbers and booleans come back as their text, so true gives "true"; objects and arrays give ""
 * rather than their JSON text.
 */
fun JsonObject.stringValue(key: String): String {
    return runCatching {
        val element = get(key)

        when {
            element == null -> ""
            element.isJsonNull -> ""
            element.isJsonPrimitive -> element.asString
            else -> ""
        }
    }.getOrDefault("")
}

fun JsonObject.intValue(key: String): Int {
    return runCatching {
        val element = get(key)

        when {
            element == null -> 0
            element.isJsonNull -> 0
            // Parsing through a double lets "3.9" become 3, truncated toward zero; text such as
            // "abc" or a boolean gives 0.
            element.isJsonPrimitive -> element.asString.toDoubleOrNull()?.toInt() ?: 0
            else -> 0
        }
    }.getOrDefault(0)
}

/**
 * Unlike intValue, this gives null for absent or unparseable values, so callers can tell "missing"
 * apart from a real 0.
 */
fun JsonObject.doubleValue(key: String): Double? {
    return runCatching {
        val element = get(key)

        when {
            element == null -> null
            element.isJsonNull -> null
            element.isJsonPrimitive -> element.asString.toDoubleOrNull()
            else -> null
        }
    }.getOrNull()
}

// Plain forms of the extensions above, as ExamTakeActivity and the teacher screens call them; the
// JVM names differ because an extension compiles to the same signature.
@JvmName("objectValueOf") fun objectValue(obj: JsonObject, key: String): JsonObject? = obj.objectValue(key)
@JvmName("arrayValueOf") fun arrayValue(obj: JsonObject, key: String): JsonArray? = obj.arrayValue(key)
@JvmName("stringValueOf") fun stringValue(obj: JsonObject, key: String): String = obj.stringValue(key)
@JvmName("intValueOf") fun intValue(obj: JsonObject, key: String): Int = obj.intValue(key)
@JvmName("doubleValueOf") fun doubleValue(obj: JsonObject, key: String): Double? = obj.doubleValue(key)
