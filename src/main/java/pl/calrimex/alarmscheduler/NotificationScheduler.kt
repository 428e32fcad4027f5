/*
 * Schedules local notifications for a Cordova app through AlarmManager and keeps them as a Gson
 * JSON list in shared preferences, so they can be listed, deleted or registered again later. Calls
 * from JavaScript come through execute, which hands each action to a method that answers on the
 * caller's CallbackContext. Scheduling parses the date, builds a Notification with an intentId,
 * wraps its JSON in a broadcast PendingIntent for NotificationSchedulerBroadcastReceiver, sets an
 * exact or repeating alarm and stores the item. Deleting rebuilds the same PendingIntent from the
 * stored intentId so the alarm can be cancelled. initialize must run before any other method,
 * because alarmManager and prefs are lateinit; pluginInitialize and rescheduleAllNotifications
 * both call it. Notification taps arrive in onNewIntent and go to the single listener that
 * registerOnNotificationTap stored.
 */
package pl.calrimex.alarmscheduler

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_MUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Context.ALARM_SERVICE
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.RemoteException
import android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.random.Random
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import pl.calrimex.alarmscheduler.model.Notification

/**
 * The context can come from the constructor, which lets rescheduleAllNotifications run without the
 * Cordova lifecycle; otherwise pluginInitialize takes it from cordova.
 */
class NotificationScheduler(private var context: Context? = null) : CordovaPlugin() {
    private val tag = NotificationScheduler::class.java.name
    /**
     * Set by initialize; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var alarmManager: AlarmManager
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()
    /**
     * The one callback kept open for tap events; addListener refuses a second one while this is
     * set.
     */
    private var onClickListener: CallbackContext? = null
    private var postNotificationPermissionRequestCallbackContext: CallbackContext? = null
    private var scheduleExactAlarmPermissionRequestCallbackContext: CallbackContext? = null

    override fun pluginInitialize() {
        super.pluginInitialize()
        if (context == null) {
            context = cordova.context
        }
        initialize()
    }

    private fun initialize() {
        // A null context here throws, so initialize needs either a constructor context or the
        // Cordova one.
        val context = context!!
        alarmManager = context.getSystemService(ALARM_SERVICE) as AlarmManager
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        createNotificationChannel(context)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            var postNotificationPermission = false
            var scheduleExactAlarmPermission = false
            for (i in 0 until (permissions?.size ?: 0)) {
                val p = permissions!![i]
                if (p == Manifest.permission.POST_NOTIFICATIONS) {
                    postNotificationPermission = grantResults!![i] == PackageManager.PERMISSION_GRANTED
                }
                if (p == Manifest.permission.SCHEDULE_EXACT_ALARM) {
                    scheduleExactAlarmPermission = grantResults!![i] == PackageManager.PERMISSION_GRANTED
                }
            }
            postNotificationPermissionRequestCallbackContext?.sendPluginResult(
                PluginResult(
                    PluginResult.Status.OK, postNotificationPermission
                )
            )
            scheduleExactAlarmPermissionRequestCallbackContext?.sendPluginResult(
                PluginResult(
                    PluginResult.Status.OK, scheduleExactAlarmPermission
                )
            )
            postNotificationPermissionRequestCallbackContext = null
            scheduleExactAlarmPermissionRequestCallbackContext = null
        }
    }

    /**
     * Returning false for an unknown action lets Cordova report that the action is not supported;
     * every handled branch returns true and answers through its own callback.
     */
    @Throws(JSONException::class)
    override fun execute(
        action: String, args: JSONArray, callbackContext: CallbackContext
    ): Boolean {
        when (action) {
            "scheduleNotification" -> scheduleFromArgs(args, callbackContext)
            "updateNotification" -> updateNotification(args, callbackContext)
            "deleteNotification" -> {
                val id = args.getString(0)
                deleteNotification(id, callbackContext)
            }

            "getAllScheduledNotifications" -> getAllNotifications(callbackContext)

            "getScheduledNotificationsById" -> {
                val id = args.getString(0)
                getNotificationById(id, callbackContext)
            }

            "registerOnNotificationTap" -> addListener(callbackContext)

            "openSettings" -> openSettings(callbackContext)

            "canScheduleNotification" -> canScheduleNotification(callbackContext)

            else -> return false
        }
        return true
    }

    /**
     * Below Android 12 exact alarms need no separate permission, so the answer there is always
     * true.
     */
    private fun canScheduleNotification(callbackContext: CallbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val permission = alarmManager.canScheduleExactAlarms()
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, permission))
        } else {
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, true))
        }
    }

    /**
     * The OK result is sent on every API level, whether or not a settings screen was started.
     */
    private fun openSettings(callbackContext: CallbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent()
            intent.action = ACTION_REQUEST_SCHEDULE_EXACT_ALARM
            context?.let {
                ContextCompat.startActivity(it, intent, null)
            }
        }
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK))
    }

    /**
     * Expects args in the order id, title, body, date, model, repeating; a JSON null reaches
     * getString as the text "null", which is turned back into a Kotlin null for id and repeating.
     */
    fun scheduleFromArgs(args: JSONArray, callbackContext: CallbackContext) {
        val id: String? = args.getString(0).takeIf { it != "null" }
        val title = args.getString(1)
        val body = args.getString(2)
        val date = args.getString(3)
        val model = args.getString(4)
        val repeating = args.getString(5).takeIf { it != "null" }

        val result = scheduleNotification(id, title, body, date, model, repeating)

        // A null result means the date did not parse or is not in the future, so the caller gets a
        // bare ERROR.
        if (result == null) {
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR))
        } else {
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, result))
        }
    }

    /**
     * The same args are passed on to scheduleFromArgs, so the new alarm keeps the old id; because
     * the stored copy was removed first, it gets a new random intentId.
     */
    fun updateNotification(args: JSONArray, callbackContext: CallbackContext) {
        val id = args.getString(0)
        // Only a failed delete answers here; its OK would end the callback before the new id.
        val deleteCallbackContext = object : CallbackContext(callbackContext.callbackId, webView) {
            override fun sendPluginResult(pluginResult: PluginResult) {
                if (pluginResult.status != PluginResult.Status.OK.ordinal) callbackContext.sendPluginResult(pluginResult)
            }
        }
        val isDeleted = deleteNotification(id, deleteCallbackContext)
        if (isDeleted) {
            scheduleFromArgs(args, callbackContext)
        } else {
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, "null"))
        }
    }

    /**
     * Returns true only when the stored item was found and its alarm cancelled and removed, and it
     * also reports the outcome on the callback.
     */
    fun deleteNotification(id: String, callbackContext: CallbackContext): Boolean {
        var result = false
        val item = findById(id)

        if (item == null) {
            val message = "No Notification with given id"
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, message))
            return false
        } else {
            // The rebuilt PendingIntent has the same receiver class and request code as the one
            // that was scheduled, so AlarmManager treats it as the same alarm; extras play no part
            // in that match.
            val pendingIntent = createNotificationPendingIntent(item)
            try {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
                removeNotification(item)
                val message = "Delete notification on: " + item.date + " with id: " + id
                Log.d(tag, message)
                callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, "true"))
                result = true
            } catch (nullPointer: NullPointerException) {
                val message = "Error while delete notification on: " + item.date + " with id: " + id + "; Error: " + nullPointer
                Log.e(tag, message)
                callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, "false"))
            } catch (remote: RemoteException) {
                val message = "Error while delete notification on: " + item.date + " with id: " + id + "; Error: " + remote + "\""
                Log.e(tag, message)
                callbackContext.sendPluginResult(PluginResult(PluginResult.Status.ERROR, "false"))
            }
        }
        return result
    }

    /**
     * Reads the stored list again and sets every alarm once more, for example after a reboot when
     * AlarmManager has dropped its alarms.
     */
    fun rescheduleAllNotifications() {
        initialize()
        val all = findAll()
        Log.d(tag, "Rescheduling all notification")
        for (item in all) {
            // Items whose date has passed get null from scheduleNotification and are not
            // registered again; saveNotification skips ids already stored, so the list does not
            // grow. The stored intentId is kept, so deleteNotification still finds the alarm.
            scheduleNotification(
                item.id,
                item.title,
                item.body,
                item.date,
                item.model,
                item.repeating
            )
        }
    }

    /**
     * An unknown id still answers OK, with a null payload, and the method returns null.
     */
    fun getNotificationById(id: String, callbackContext: CallbackContext): Notification? {
        val item = findById(id)
        val result = item?.toJson()
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, result))
        return item
    }

    /**
     * Dates are parsed with the same pattern they were saved with; a stored date that fails to
     * parse throws ParseException out of this method.
     */
    fun getAllNotifications(callbackContext: CallbackContext) {
        val items = findAll()
        val formatter = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        val nowTimestamp = Calendar.getInstance().timeInMillis
        val filteredItems: MutableCollection<Notification> = ArrayList()

        for (item in items) {
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = formatter.parse(item.date)!!
            val timestamp = calendar.timeInMillis
            // Skip non-repeating notifications whose time has already passed.
            if (nowTimestamp >= timestamp && item.repeating == null) continue
            filteredItems.add(item)
        }

        // Gson writes the filtered items as one JSON array string, which is what the OK result
        // carries.
        val result = gson.toJson(filteredItems)
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, result))
    }


    /**
     * Returns the id that was used, or null when the date can't be scheduled; with no id a random
     * UUID becomes the id.
     */
    private fun scheduleNotification(
        id: String?,
        title: String,
        body: String,
        date: String,
        model: String,
        repeating: String?
    ): String? {
        val calendar: Calendar = parseDateToCalendar(date) ?: return null

        val notificationId = id ?: UUID.randomUUID().toString()
        // The intentId (the stored one for a stored id, else random in [0, Int.MAX_VALUE)) is the
        // PendingIntent request code, and deleteNotification reads it back from the stored copy.
        val item = Notification(findById(notificationId)?.intentId ?: Random.nextInt(Int.MAX_VALUE), notificationId, title, body, date, model, repeating)
        val pendingIntent = createNotificationPendingIntent(item)

        // Both one-shot and repeating items are written to prefs, so they can be found and deleted.
        if (repeating == null) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            saveNotification(item)
            val message = "Schedule notification on: $date with id: $notificationId"
            Log.d(tag, message)
        } else {
            // The first alarm fires at the parsed time and then again at each interval, e.g.
            // "week" gives 604800000 ms between firings.
            val interval = getInterval(repeating)
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                interval, pendingIntent
            )
            saveNotification(item)
        }
        return notificationId
    }

    /**
     * On Android 12 and later a PendingIntent must state its mutability, so FLAG_MUTABLE is added
     * there; FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent with the current
     * item JSON.
     */
    private fun createNotificationPendingIntent(item: Notification): PendingIntent {
        val intent = Intent(context, NotificationSchedulerBroadcastReceiver::class.java)
        intent.putExtra(NotificationSchedulerBroadcastReceiver.NOTIFICATION_JSON, item.toJson())

        var flags = FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = FLAG_UPDATE_CURRENT or FLAG_MUTABLE
        }
        return PendingIntent.getBroadcast(context, item.intentId, intent, flags)
    }

    /**
     * Returns null both for text that does not match DATE_FORMAT and for a time at or before now;
     * e.g. "2030-01-01T09:00:00" parses in the default time zone and is returned while it is still
     * ahead.
     */
    private fun parseDateToCalendar(date: String): Calendar? {
        val formatter = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        try {
            val currentTimestamp = Calendar.getInstance().timeInMillis
            val calendar = Calendar.getInstance()
            calendar.time = formatter.parse(date)!!
            val dateTimestamp = calendar.timeInMillis
            if (currentTimestamp < dateTimestamp) {
                return calendar
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * An item whose id is already stored is left as it was, so the stored title, body and date are
     * not changed by scheduling the same id again.
     */
    private fun saveNotification(notification: Notification) {
        val items = findAll()
        if (items.none { it.id == notification.id }) {
            items.add(notification)
            val json = gson.toJson(items)
            val editor = prefs.edit()
            // All four prefs accessors build the key as the package name followed by
            // NOTIFICATION_PREF_KEY, so they read and write the same list.
            editor.putString("${context?.packageName}$NOTIFICATION_PREF_KEY", json)
            editor.apply()
        }
    }

    /**
     * Rewrites the whole list without any item of that id; an id that is not present leaves the
     * list unchanged apart from being written again.
     */
    private fun removeNotification(notification: Notification) {
        val items = findAll().filter { it.id != notification.id }
        val json = gson.toJson(items)
        val editor = prefs.edit()
        editor.putString("${context?.packageName}$NOTIFICATION_PREF_KEY", json)
        editor.apply()
    }

    /**
     * A missing prefs entry falls back to "[]", so an empty store gives no match instead of an
     * error.
     */
    private fun findById(id: String): Notification? {
        val json = prefs.getString("${context?.packageName}$NOTIFICATION_PREF_KEY", "[]")
        // The TypeToken keeps the generic element type, so Gson builds Notification objects rather
        // than maps.
        val type: Type = object : TypeToken<ArrayList<Notification>>() {}.type
        val items: ArrayList<Notification> = gson.fromJson(json, type)

        return items.firstOrNull { it.id == id }
    }

    private fun findAll(): ArrayList<Notification> {
        val json = prefs.getString("${context?.packageName}$NOTIFICATION_PREF_KEY", "[]")
        val type: Type = object : TypeToken<ArrayList<Notification>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Channels exist only from Android 8, so older versions skip this; the channel id must match
     * CHANNEL_ID, the id NotificationSchedulerBroadcastReceiver defines.
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "reminder_notification_channel"
            val descriptionText = "Kanał komunikacji dla przypomnień"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(NotificationSchedulerBroadcastReceiver.CHANNEL_ID, name, importance)
            channel.description = descriptionText
            val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * NO_RESULT with keepCallback leaves the JavaScript callback open, so onNewIntent can send
     * many tap results through it later.
     */
    private fun addListener(callbackContext: CallbackContext) {
        if (onClickListener != null) {
            callbackContext.error("Listener already exist.")
            return
        }
        onClickListener = callbackContext
        val result = PluginResult(PluginResult.Status.NO_RESULT)
        result.keepCallback = true
        callbackContext.sendPluginResult(result)
    }

    /**
     * Every text that is not one of the three named values, including an unknown one, gets one
     * day; "month" is a fixed 30 days, 2592000000 ms, not a calendar month.
     */
    private fun getInterval(interval: String): Long {
        return when (interval) {
            "week" -> 7*24*60*60*1000L
            "two_week" -> 14*24*60*60*1000L
            "month" -> 30*24*60*60*1000L
            else -> 24*60*60*1000L
        }
    }

    /**
     * Only intents with action ON_TAP count; the model string is read from the bundle stored under
     * the package name plus ".NotificationModel".
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val packageName = cordova.context.packageName
        if (intent != null && intent.action == "ON_TAP") {
            val bundle = intent.getBundleExtra(packageName + ".NotificationModel")
            val model = bundle?.getString("model")
            val result = PluginResult(PluginResult.Status.OK, model)
            // keepCallback keeps the listener open for later taps; when no listener is registered
            // the result is simply not sent.
            result.keepCallback = true
            onClickListener?.sendPluginResult(result)
        }
    }

    companion object {
        /**
         * Dates carry no zone, so they are read in the device's default time zone when parsed.
         */
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
        private const val NOTIFICATION_PREF_KEY = "NOTIFICATION_PREF_KEY"
        private const val PERMISSION_REQUEST_CODE = 7853624
    }
}
