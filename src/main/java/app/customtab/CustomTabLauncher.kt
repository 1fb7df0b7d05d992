package app.customtab

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.brarelix.we.mms.R

fun launchUrl(context: Context, urlToLoad: String) {
    val packageManager: PackageManager = context.packageManager

    // getPackageInfo throws NameNotFoundException when Chrome is absent.
    val isChromeInstalled = try {
        packageManager.getPackageInfo("com.android.chrome", 1)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    if (isChromeInstalled) {
        val customTabsIntent: Intent = Intent("android.intent.action.VIEW")
        customTabsIntent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true)
        // OR with 0xFF000000 forces full alpha, e.g. 0x00123456 becomes 0xFF123456; the result is
        // never null.
        val color: Int? = ContextCompat.getColor(
            context,
            R.color.colorPrimaryDark
        ).or(-16777216)
        // Show the page title only for the home page
        val intValue = if (urlToLoad == "https://www.appmaker.example") 1 else 0
        customTabsIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", intValue)
        // Session
        if (!customTabsIntent.hasExtra("android.support.customtabs.extra.SESSION")) {
            val bundle: Bundle = Bundle()
            bundle.putBinder("android.support.customtabs.extra.SESSION", null)
            customTabsIntent.putExtras(bundle)
        }
        customTabsIntent.putExtra(
            "android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS",
            true
        )
        val tb: Bundle = Bundle()
        color?.let {
            tb.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", it.toInt())
        }
        customTabsIntent.putExtras(tb)

        //and launch the desired Url with CustomTabsIntent
        customTabsIntent.setPackage("com.android.chrome")
        customTabsIntent.setData(Uri.parse(urlToLoad))
        context.startActivity(customTabsIntent, null)
    } else {
        // Without Chrome, any app handling VIEW opens the URL.
        Toast.makeText(context, "Chrome not Installed..", Toast.LENGTH_SHORT).show()
        context.startActivity(Intent("android.intent.action.VIEW").setData(Uri.parse(urlToLoad)))
    }
}
