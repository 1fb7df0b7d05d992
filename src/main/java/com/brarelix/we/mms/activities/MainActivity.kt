/*
 * Runs the main screen: it sets up the toolbar, shows a release-notes dialog, opens the "userData"
 * preferences and handles the three options-menu actions. Share and contact each build an
 * ACTION_SEND intent and open it through a chooser; the contact email body is filled with device,
 * app-version and network details. Sign-out asks for confirmation, then cancels all WorkManager
 * work, clears four preference files and relaunches this activity so it starts with empty state.
 * The sharedPreferences field is set in onCreate and read by clearAllPreferences, so sign-out
 * depends on onCreate having run first.
 */
package com.brarelix.we.mms.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.work.WorkManager

import com.brarelix.we.mms.R

import kotlinx.android.synthetic.main.activity_main.*

import app.whatsnew.BulletStyle
import app.whatsnew.WhatsNewDialog

class MainActivity : AppCompatActivity(R.layout.activity_main) {

    /**
     * Assigned at the end of onCreate; reading it earlier throws
     * UninitializedPropertyAccessException, and clearAllPreferences reads it on sign-out.
     */
    lateinit var sharedPreferences: SharedPreferences

    /**
     * One stateless instance serves every dialog that uses it; it only dismisses and changes no
     * stored data.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int): Unit = di.dismiss()
    }

    /**
     * Empties four stores: three opened by name here plus "userData" through the field; apply()
     * updates memory at once and writes to disk in the background.
     */
    private fun clearAllPreferences(activity: MainActivity) {
        with (activity.getSharedPreferences("loggedInUserSchedule", Context.MODE_PRIVATE)) {
            edit().clear().apply()
        }
        with (activity.getSharedPreferences("scheduleAlert", Context.MODE_PRIVATE)) {
            edit().clear().apply()
        }
        with (activity.getSharedPreferences("alert", Context.MODE_PRIVATE)) {
            edit().clear().apply()
        }
        with (activity.sharedPreferences) {
            edit().clear().apply()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Toolbar Setup
        toolbar.title = "WeSchool MMS"
        // The title is assigned before this call so the action bar shows it.
        setSupportActionBar(toolbar)

        // The first child of the toolbar is its title view
        (toolbar.getChildAt(0) as TextView).typeface = Typeface.SERIF


        // "What's New" Dialog
        WhatsNewDialog.getInstance(this).apply {
            // The release notes, bullet style and bullet visibility are configured before the
            // once-per-version call below.
            items = arrayOf(
                "Fix crash in Case Studies.",
                "Added 'Attendance Review.'",
                "Internal Improvements."
            )
            bulletType = BulletStyle.CIRCULAR_DOT
            showBullets = true
            showOnlyOnceToEveryVersion()
        }

        // Assigned last in onCreate; the menu actions only run after the activity is created, so
        // clearAllPreferences finds it set.
        sharedPreferences = getSharedPreferences("userData", Context.MODE_PRIVATE)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // Returning true lets the inflated menu be shown.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.share -> {
                // Create the intent
                val shareIntent = Intent(Intent.ACTION_SEND)

                // Set the type of content to be shared
                shareIntent.type = "text/plain"

                // Add a subject
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "WeSchool App")

                // Add a message
               shareIntent.putExtra(Intent.EXTRA_TEXT,
                   "WeSchool Android App helps you to check some common info. available on Elearn Portal without having to access the Portal website.!\n\n" +
                           "Download Now: https://app-download.example/" )

               // The chooser makes the user pick a target app every time instead of reusing a
               // default.
               startActivity(Intent.createChooser(shareIntent, "Share Via"))
            }

            R.id.contact -> {
                // EXTRA_EMAIL takes an array of addresses, not a single string.
                val to = arrayOf("developer@mail.example")
                val intent = Intent(Intent.ACTION_SEND).apply {
                    // The rfc822 type limits the chooser to apps that handle email.
                    type = "message/rfc822"
                    putExtra(Intent.EXTRA_SUBJECT, "WeSchool MMS Android App")
                    putExtra(Intent.EXTRA_EMAIL, to)
                }

                var emailBody = ""

                // Combines manufacturer and model: "Acme" and "X1" give "Acme X1", an empty
                // manufacturer gives "X1", and an empty model leaves the manufacturer alone.
                var device = Build.MANUFACTURER
                if (!TextUtils.isEmpty(Build.MODEL)) {
                    device = if (TextUtils.isEmpty(device)) {
                        Build.MODEL
                    } else {
                        "$device ${Build.MODEL}"
                    }
                }
                // With release "10" the line reads "Device: Acme X1 (10)" followed by a newline.
                emailBody += "Device: %s\n".format("$device (${Build.VERSION.RELEASE})")

                // Falls back to an empty name if the package lookup fails.
                val versionName = try {
                    packageManager.getPackageInfo(packageName, 0).versionName
                } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
                    ""
                }
                // longVersionCode exists from API 28; toInt() keeps only its low 32 bits. On
                // lookup failure the value stays null and is printed as "null".
                val versionCode: Int? = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                    } else {
                        packageManager.getPackageInfo(packageName, 0).versionCode
                    }
                } catch (nameNotFoundException: PackageManager.NameNotFoundException) {
                    null
                }
                // The newline sits inside the argument, so name "1.2" and code 12 give "App
                // version: 1.2 (12)" ending in a newline.
                emailBody += "App version: %1\$s".format("$versionName ($versionCode)\n")

                var strNetworkProvider = ""
                // Any exception leaves the provider empty, and the check below then drops the
                // provider line.
                try {
                    strNetworkProvider =
                        (getSystemService(TELEPHONY_SERVICE) as TelephonyManager)
                            .networkOperatorName
                } catch (ignore: Exception) {
                }

                if (!TextUtils.isEmpty(strNetworkProvider)) { emailBody += "Network Provider: %1\$s\n".format(strNetworkProvider) }

                // The separator closes the prefilled details so the user can type below them.
                emailBody += "==============================\n\n"

                intent.putExtra(Intent.EXTRA_TEXT, emailBody)

                startActivity(Intent.createChooser(intent, "Select a Mail client"))
            }

            R.id.sign_out -> {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.apply {
                    setMessage("Do you really want to sign out?")


                    // Order matters: background work is cancelled before the stored data is
                    // cleared, and a fresh instance is started before this one finishes, so
                    // onCreate runs again against the cleared preferences.
                    fun logOut(di: DialogInterface) {
                        Log.d("WorkManagerHelper", "User Logged Out, Cancelling all Workers...")
                        WorkManager.getInstance(this@MainActivity).cancelAllWork()
                        clearAllPreferences(this@MainActivity)
                        di.dismiss()

                        /* Finish the Activity and restart it */
                        val intent = Intent(this@MainActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                    setPositiveButton("Sign Out") { di, _ ->
                        logOut(di)
                    }

                    setNegativeButton("Cancel", DismissClickListener)
                }

                // getButton returns null until the dialog is shown, so the buttons are styled only
                // after show().
                val dialog = dialogBuilder.create()
                dialog.show()
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false
                // Both buttons use the accent color blended 20% toward white.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    ColorUtils.blendARGB(
                        ContextCompat.getColor(this, R.color.colorAccent),
                        Color.WHITE,
                        0.2f
                    )
                )
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    ColorUtils.blendARGB(
                        ContextCompat.getColor(this, R.color.colorAccent),
                        Color.WHITE,
                        0.2f
                    )
                )
            }

        }
        // Reports every item as handled, including ids that match no branch.
        return true
    }
}
