/*
 * Opens a URL in Chrome as a Custom Tab when Chrome is installed, or otherwise shows a toast and
 * hands the URL to any app that can view it. The Custom Tab is a plain ACTION_VIEW intent with the
 * Custom Tabs extras added by hand: URL bar hiding, title visibility, a session, instant apps and
 * a toolbar colour. Only after these extras are set does the code pin the intent to Chrome, attach
 * the URL and start it.
 */
package app.customtab

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.brarelix.we.mms.R

fun launchUrl(context: Context, urlToLoad: String) {
    val packageManager: PackageManager = context.packageManager

    // getPackageInfo throws NameNotFoundException when the package is absent, so returning
    // normally means Chrome is installed.
    val isChromeInstalled = try {
        packageManager.getPackageInfo("com.android.chrome", PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    if (isChromeInstalled) {
        val customTabsIntent: Intent = Intent(Intent.ACTION_VIEW)
        customTabsIntent.putExtra(CustomTabsIntent.EXTRA_ENABLE_URLBAR_HIDING, true)
        // OR with 0xFF000000 forces full alpha, e.g. 0x00123456 becomes 0xFF123456.
        val color = ContextCompat.getColor(
            context,
            R.color.colorPrimaryDark
        ).or(-16777216)
        // Show the page title only for the home page
        val titleVisibility = if (urlToLoad == "https://www.appmaker.example") CustomTabsIntent.SHOW_PAGE_TITLE else CustomTabsIntent.NO_TITLE
        customTabsIntent.putExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, titleVisibility)
        // Session
        if (!customTabsIntent.hasExtra(CustomTabsIntent.EXTRA_SESSION)) {
            val bundle: Bundle = Bundle()
            bundle.putBinder(CustomTabsIntent.EXTRA_SESSION, null)
            customTabsIntent.putExtras(bundle)
        }
        customTabsIntent.putExtra(
            CustomTabsIntent.EXTRA_ENABLE_INSTANT_APPS,
            true
        )
        val tb: Bundle = Bundle()
        tb.putInt(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, color)
        customTabsIntent.putExtras(tb)

        //and launch the desired Url with CustomTabsIntent
        customTabsIntent.setPackage("com.android.chrome")
        customTabsIntent.setData(Uri.parse(urlToLoad))
        context.startActivity(customTabsIntent, null)
    } else {
        Toast.makeText(context, "Chrome not Installed..", Toast.LENGTH_SHORT).show()
        // Without a set package, the system picks any app that handles the URL.
        context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlToLoad)))
    }
}
