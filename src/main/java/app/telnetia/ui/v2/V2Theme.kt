/*
 * Lets the activity window draw behind the system bars and fills the status and navigation bars
 * with fixed colors. It turns off light bar appearance, so bar icons are drawn light.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

object V2Theme {
    fun apply(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        activity.window.statusBarColor = Color.rgb(2, 13, 28)
        activity.window.navigationBarColor = Color.rgb(2, 8, 23)
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
    }
}
