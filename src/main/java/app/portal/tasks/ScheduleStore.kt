/*
 * Stores a schedule string in its own "loggedInUserSchedule" preferences; reads use "scheduleData"
 * with an empty default, and putString writes asynchronously through apply.
 */
package app.portal.tasks

import android.content.Context
import android.content.SharedPreferences

class ScheduleStore(context: Context) {

    private val preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences("loggedInUserSchedule", Context.MODE_PRIVATE)
    }

    fun getScheduleData(): String = preferences.getString("scheduleData", "")!!

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

}
