// Stand-in for AndroidX's androidx.core.content.ContextCompat, which no registry here serves: the member that this
// app calls, handing on to Context.startActivity.
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Bundle

object ContextCompat {
    fun startActivity(context: Context, intent: Intent, options: Bundle?) = context.startActivity(intent, options)
}
