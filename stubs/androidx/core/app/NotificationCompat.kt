// Stand-in for AndroidX's androidx.core.app.NotificationCompat, which no registry here serves: the members that
// this app calls, handing on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle

object NotificationCompat {
    const val PRIORITY_DEFAULT = 0

    class Builder(context: Context, channelId: String) {
        /**
         * Needs API 26 or later for this Notification.Builder constructor, while AndroidX's
         * builder also runs on older Android versions.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun addExtras(extras: Bundle) = apply { builder.addExtras(extras) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun build(): Notification = builder.build()
    }
}
