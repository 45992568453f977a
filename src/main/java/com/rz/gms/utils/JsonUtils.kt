/*
 * Parses JSON into cls, answering null instead of throwing.
 */
package com.rz.gms.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException

object JsonUtils {
    private val gson = Gson()

    /**
     * Null when the text does not parse into cls.
     */
    @JvmStatic
    fun <T> GsonToBean(json: String?, cls: Class<T>): T? = try {
        // Malformed text throws JsonSyntaxException, which is a JsonParseException, so it is
        // caught here.
        gson.fromJson(json, cls)
    } catch (e: JsonParseException) {
        null
    }
}
