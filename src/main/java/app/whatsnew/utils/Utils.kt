package app.whatsnew.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat

/**
 * The What's New dialog's store and the app's own version code.
 */
class Utils(private val activity: AppCompatActivity) {

    val preferences: SharedPreferences = activity.getSharedPreferences("whatsNew", Context.MODE_PRIVATE)

    fun getVersionCode(): Int =
        PackageInfoCompat.getLongVersionCode(activity.packageManager.getPackageInfo(activity.packageName, 0)).toInt()
}
