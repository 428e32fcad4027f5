// Stand-in for AndroidX's androidx.appcompat.app.AppCompatActivity, which no registry here serves: the Cordova
// framework jar extends it and calls only members that the plain android.app.Activity has.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
