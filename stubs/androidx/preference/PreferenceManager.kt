// Stand-in for AndroidX's androidx.preference.PreferenceManager, which no registry here serves: the member that this
// app calls, handing on to the framework's android.preference.PreferenceManager (same file, same values).
package androidx.preference

import android.content.Context
import android.content.SharedPreferences

object PreferenceManager {
    @Suppress("DEPRECATION")
    fun getDefaultSharedPreferences(context: Context): SharedPreferences =
        android.preference.PreferenceManager.getDefaultSharedPreferences(context)
}
