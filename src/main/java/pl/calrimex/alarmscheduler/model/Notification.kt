/*
 * Holds one scheduled notification. Gson maps it to and from JSON by field name, and the receiver
 * parses its intent extra with fromJson.
 */
package pl.calrimex.alarmscheduler.model

import com.google.gson.Gson

data class Notification(
    val intentId: Int,
    val id: String?,
    val title: String,
    val body: String,
    val date: String,
    val model: String,
    val repeating: String?,
) {
    fun toJson(): String {
        return Gson().toJson(this)
    }

    companion object {
        fun fromJson(json: String): Notification {
            return Gson().fromJson(json, Notification::class.java)
        }
    }
}
