/*
 * Drives the app inside Robolectric: before each test MainActivity is built, its Cordova web view
 * is found, and the NotificationScheduler plugin is fetched from the plugin manager. Tests call
 * the plugin through execute, as JavaScript would, and read what it sent back from an Answers
 * object. The shadow alarm manager shows which alarms are armed and fires them, so a fired alarm's
 * notification and its tap intent can be followed back into the activity. A boot broadcast and an
 * HTTP auth challenge are replayed the same way through the framework.
 */
package pl.calrimex

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewEngine
import org.apache.cordova.ICordovaHttpAuthHandler
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import pl.calrimex.alarmscheduler.NotificationScheduler

/** Keeps what Cordova hands on to JavaScript: nothing after a result that ends the callback. */
class Answers(webView: CordovaWebView) : CallbackContext("test", webView) {
    /**
     * Results in the order they were sent; callers use single() to assert that an action answered
     * exactly once.
     */
    val results = ArrayList<PluginResult>()

    override fun sendPluginResult(pluginResult: PluginResult) {
        // isFinished is read before the super call marks the context finished, so the result that
        // ends the callback is still kept and only later ones are dropped, as Cordova drops them.
        if (!isFinished) results.add(pluginResult)
        super.sendPluginResult(pluginResult)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var webView: CordovaWebView
    private lateinit var scheduler: NotificationScheduler
    private lateinit var alarmManager: AlarmManager
    /**
     * Robolectric's view of alarmManager, used to list armed alarms and to fire them by hand.
     */
    private lateinit var alarms: ShadowAlarmManager

    @Before
    fun start() {
        // setup() takes the activity through create, start and resume, so onCreate has loaded the
        // launch URL and Cordova's plugin manager exists.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        webView = (activity.findViewById<View>(100) as CordovaWebViewEngine.EngineView).cordovaWebView
        // Cordova's getPlugin creates the plugin on first request if start-up did not.
        scheduler = webView.pluginManager.getPlugin("NotificationScheduler") as NotificationScheduler
        alarmManager = activity.getSystemService(AlarmManager::class.java)!!
        alarms = shadowOf(alarmManager)
    }

    /**
     * Each call gets a fresh Answers, so its results hold only this action's replies; execute
     * returning true means the plugin took the action.
     */
    private fun exec(action: String, vararg args: String?): Answers {
        val answers = Answers(webView)
        // A null vararg goes into the JSONArray as JSON null, as a JavaScript null argument would
        // arrive.
        assertTrue(scheduler.execute(action, JSONArray(args.toList()), answers))
        return answers
    }

    /**
     * Formats with the scheduler's own DATE_FORMAT, so inMinutes(-1) gives a time one minute in
     * the past that the plugin can still parse.
     */
    private fun inMinutes(minutes: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, minutes)
        return SimpleDateFormat(NotificationScheduler.DATE_FORMAT, Locale.getDefault()).format(calendar.time)
    }

    /**
     * Arguments follow the plugin's order: id, title, body, date, model, repeating; the default
     * date is an hour ahead so scheduling is valid.
     */
    private fun schedule(id: String?, title: String = "Title", model: String = "{}", date: String = inMinutes(60),
                         repeating: String? = null) =
        exec("scheduleNotification", id, title, "Body", date, model, repeating).results.single()

    private fun fireAll(): List<Notification> {
        // Firing an alarm sends its PendingIntent; idling the main looper then lets the queued
        // receiver post its notification before the list is read.
        alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(controller.get().getSystemService(NotificationManager::class.java)).allNotifications
    }

    private fun byId(id: String) = exec("getScheduledNotificationsById", id).results.single().strMessage

    @Test
    fun scheduleArmsExactAlarmAndAnswersWithId() {
        // Expected trigger is the parsed date string, not the calendar time, so any precision
        // DATE_FORMAT drops is dropped on both sides.
        val date = inMinutes(60)
        assertEquals("n1", schedule("n1", date = date).strMessage)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(SimpleDateFormat(NotificationScheduler.DATE_FORMAT, Locale.getDefault()).parse(date)!!.time,
            alarm.triggerAtMs)
        // A JavaScript null id gets a fresh one.
        val generated = schedule(null)
        assertEquals(PluginResult.Status.OK.ordinal, generated.status)
        // A JSON null read as a string is "null", so this fails if the id was taken verbatim
        // instead of being generated.
        assertNotEquals("null", generated.strMessage)
    }

    @Test
    fun pastOrBadDateAnswersErrorAndArmsNothing() {
        assertEquals(PluginResult.Status.ERROR.ordinal, schedule("n1", date = inMinutes(-1)).status)
        assertEquals(PluginResult.Status.ERROR.ordinal, schedule("n2", date = "tomorrow").status)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun repeatingIsArmedWithItsIntervalStoredAndDeletable() {
        schedule("weekly", repeating = "week")
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, the interval expected for "week".
        assertEquals(7 * 24 * 60 * 60 * 1000L, alarms.scheduledAlarms.single().intervalMs)
        assertTrue(byId("weekly").contains("week"))
        exec("deleteNotification", "weekly")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun getAllAndGetByIdAnswerStoredItems() {
        schedule("n1", title = "First")
        schedule("n2", title = "Second")
        val all = JSONArray(exec("getAllScheduledNotifications").results.single().strMessage)
        // Expects the stored items back in the order they were scheduled.
        assertEquals(listOf("n1", "n2"), (0 until all.length()).map { all.getJSONObject(it).getString("id") })
        assertTrue(byId("n2").contains("Second"))
        assertEquals(null, byId("unknown"))
    }

    @Test
    fun updateReplacesStoredItemAndItsAlarm() {
        schedule("n1", title = "Old")
        val answers = exec("updateNotification", "n1", "New", "Body", inMinutes(90), "{}", null)
        assertEquals("n1", answers.results.single().strMessage)
        assertTrue(byId("n1").contains("New"))
        // Still one alarm: the update must replace n1's alarm rather than add a second.
        assertEquals(1, alarms.scheduledAlarms.size)
        val unknown = exec("updateNotification", "nope", "New", "Body", inMinutes(90), "{}", null)
        assertEquals("No Notification with given id", unknown.results.single().strMessage)
    }

    @Test
    fun deleteCancelsAlarmAndUnknownIdIsAnError() {
        schedule("n1")
        schedule("n1") // the same id again replaces its alarm
        assertEquals("true", exec("deleteNotification", "n1").results.single().strMessage)
        // Two schedules of n1 and one delete leave no alarm, which shows the second schedule
        // replaced the first alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(null, byId("n1"))
        val again = exec("deleteNotification", "n1").results.single()
        assertEquals(PluginResult.Status.ERROR.ordinal, again.status)
        assertEquals("No Notification with given id", again.strMessage)
    }

    @Test
    fun unknownActionIsNotHandled() {
        // false tells Cordova the action is not handled.
        assertFalse(scheduler.execute("nope", JSONArray(), Answers(webView)))
    }

    @Test
    fun firedAlarmShowsStoredNotification() {
        schedule("n1", model = "{\"event\":1}")
        val shown = fireAll().single()
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("{\"event\":1}", shown.extras.getString("model"))
        val icon = controller.get().resources.getIdentifier("notification_event", "drawable", "pl.calrimex")
        // getIdentifier gives 0 for a missing resource, so this first guards the next check
        // against passing as 0 == 0.
        assertNotEquals(0, icon)
        assertEquals(icon, shown.smallIcon.resId)
    }

    @Test
    fun tapSendsEachNotificationsModelToTheRegisteredCallback() {
        val listener = exec("registerOnNotificationTap")
        // A second registration is expected to be refused while the first callback is still held.
        assertEquals(PluginResult.Status.ERROR.ordinal, exec("registerOnNotificationTap").results.single().status)
        schedule("n1", model = "first")
        schedule("n2", model = "second")
        val shown = fireAll()
        shown.forEach {
            // Robolectric only records the activity start, so the recorded intent is handed to the
            // running activity as a new intent.
            it.contentIntent.send()
            controller.newIntent(shadowOf(controller.get()).nextStartedActivity)
        }
        // The first result is the registration's own answer; taps are recorded only because it
        // kept the callback open.
        val taps = listener.results.drop(1)
        assertEquals(shown.map { it.extras.getString("model") }, taps.map { it.strMessage })
        // keepCallback on each tap leaves the callback open for later taps.
        assertTrue(taps.all { it.status == PluginResult.Status.OK.ordinal && it.keepCallback })
    }

    @Test
    fun openSettingsStartsExactAlarmSettings() {
        assertEquals(PluginResult.Status.OK.ordinal, exec("openSettings").results.single().status)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            shadowOf(controller.get()).nextStartedActivity.action)
    }

    @Test
    fun canScheduleNotificationAnswersWhatAlarmManagerAllows() {
        // Makes AlarmManager report that exact alarms are not allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // A boolean result's message is its JSON text.
        assertEquals("false", exec("canScheduleNotification").results.single().message)
    }

    @Test
    fun bootRearmsStoredNotificationAndDeleteThenCancelsIt() {
        schedule("n1")
        val armed = alarms.scheduledAlarms.single()
        // Cancelling stands in for the alarms a reboot clears, leaving only the stored item.
        alarmManager.cancel(armed.operation!!)
        controller.get().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Lets the boot receiver run before the alarms are inspected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(armed.triggerAtMs, alarms.scheduledAlarms.single().triggerAtMs)
        // Delete must cancel the re-armed alarm too, so re-arming has to build a matching
        // PendingIntent.
        exec("deleteNotification", "n1")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun authChallengeIsDeclinedAndReportedHandled() {
        var cancelled = false
        val handler = object : ICordovaHttpAuthHandler {
            override fun cancel() { cancelled = true }
            // Never called here; the plugin is expected to decline, which only cancel records.
            override fun proceed(username: String?, password: String?) {}
        }
        // Only plugins that exist are asked: the auth plugin must be created at start-up (onload).
        assertTrue(webView.pluginManager.onReceivedHttpAuthRequest(webView, handler, "host", "realm"))
        assertTrue(cancelled)
        assertTrue(webView.pluginManager.getPlugin("CordovaPluginBasicAuthDialog") is CordovaPluginBasicAuthDialog)
    }
}
