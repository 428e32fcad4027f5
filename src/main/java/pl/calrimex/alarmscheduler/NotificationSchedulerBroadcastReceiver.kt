/*
 * Turns broadcasts into system notifications. On boot completed it hands off to
 * NotificationScheduler to reschedule all notifications. Any other action is treated as a due
 * reminder: the JSON model in the NOTIFICATION_JSON extra is parsed, built into a notification on
 * the REMINDER_CHANNEL channel whose tap opens the app's launcher activity, and posted. If
 * building fails, nothing is posted.
 */
package pl.calrimex.alarmscheduler

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.random.Random

class NotificationSchedulerBroadcastReceiver : BroadcastReceiver() {

    companion object {
        const val NOTIFICATION_JSON = "NOTIFICATION_JSON"
        const val CHANNEL_ID = "REMINDER_CHANNEL"
    }

    private val tag = NotificationSchedulerBroadcastReceiver::class.java.name

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (Intent.ACTION_BOOT_COMPLETED == action) {
            rescheduleNotifications(context)
        } else {
            Log.d(tag, "Received intent with notification")
            // With no JSON extra the broadcast is ignored and nothing is posted.
            val notificationJson = intent.getStringExtra(NOTIFICATION_JSON) ?: return
            val notification = buildLocalNotification(notificationJson, context) ?: return
            // Plain assignment replaces whatever flags the builder set, leaving only auto-cancel,
            // so a tap dismisses the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL
            val notificationManager = NotificationManagerCompat.from(context)
            Log.d(tag, "Fire notification")
            // The id is drawn at random from 0 until Int.MAX_VALUE, so repeated deliveries post
            // separate notifications instead of replacing one another. The id is not stored here.
            val id: Int = Random.nextInt(Int.MAX_VALUE)
            notificationManager.notify(id, notification)
        }
    }

    private fun buildLocalNotification(
        notificationJson: String,
        context: Context
    ): Notification? {
        val packageName = context.packageName
        val launcherIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        // These !! run before the try, so a package with no launch intent throws to onReceive
        // instead of returning null.
        val launcherClassName = launcherIntent!!.component!!.className
        try {
            // The launcher class is loaded by name so the tap intent can target that activity
            // explicitly.
            val launcherClass = Class.forName(launcherClassName)
            val notification = pl.calrimex.alarmscheduler.model.Notification.fromJson(notificationJson)
            // The raw model string goes into the extras so it stays with the notification, and into
            // the ON_TAP intent that NotificationScheduler.onNewIntent hands to the tap listener.
            val bundle = Bundle()
            bundle.putString("model", notification.model)
            // The intentId request code gives each notification a PendingIntent, and model, of its own.
            val pendingIntent = PendingIntent.getActivity(
                context, notification.intentId,
                Intent(context, launcherClass).setAction("ON_TAP").putExtra("$packageName.NotificationModel", bundle),
                PendingIntent.FLAG_IMMUTABLE
            )
            // getIdentifier returns 0 when no drawable named notification_event exists in this
            // package.
            val iconId = context.resources.getIdentifier(
                "notification_event",
                "drawable",
                packageName
            )

            val localNotification: Notification =
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(iconId)
                    .setContentTitle(notification.title)
                    .setContentText(notification.body)
                    .addExtras(bundle)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .build()

            return localNotification
        } catch (e: Exception) {
            // Parse or build errors are printed and swallowed, and the null return tells onReceive
            // to post nothing.
            e.printStackTrace()
        }
        return null
    }

    private fun rescheduleNotifications(context: Context) {
        val notificationAlarmScheduler = NotificationScheduler(context)
        notificationAlarmScheduler.rescheduleAllNotifications()
    }
}
