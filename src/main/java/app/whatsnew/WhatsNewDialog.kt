/*
 * Shows a "what's new" alert listing items, at most once per app version, optionally prefixed by a
 * BulletStyle. The companion keeps one instance and rebuilds it when a different activity asks.
 * Callers must set items before showing, since it is lateinit. Pressing the positive button stores
 * the version through DialogClickListener.
 */
package app.whatsnew

import android.text.SpannableString
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.whatsnew.utils.Utils
import com.brarelix.we.mms.R
import com.brarelix.whatsnew.observer.ActivityDestroyedCycle

class WhatsNewDialog private constructor(activity: AppCompatActivity) {
    var activity: AppCompatActivity? = activity
    private var initialized: Boolean
    private var title: SpannableString
    private var positiveText: String
    lateinit var items: Array<String>
    var bulletType = BulletStyle.CIRCULAR_DOT
    var showBullets = false

    /**
     * Bound to the constructor's activity, not to later values of the activity field; it is
     * created on first access.
     */
    val utils: Utils by lazy(UtilsProvider(activity))
    private var pendingData: Any? = null
    /**
     * Blocks a second dialog from this instance even before the click stores the version.
     */
    private var shown = false

    init {
        // Each new instance adds one observer to its activity's lifecycle.
        this.activity!!.lifecycle.addObserver(ActivityDestroyedCycle(this))
        Log.d("WhatsNewDialog", "ActivityDestroyedCycle added")
        initialized = true
        title = SpannableString(this.activity!!.getString(R.string.whats_new_dialog_title))
        positiveText = this.activity!!.getString(R.string.whats_new_positive_text)
    }

    /**
     * Shows the items once, while the version code that the positive button stores is older than
     * the app's.
     */
    fun showOnlyOnceToEveryVersion() {
        // Example: nothing stored reads as 0, so with version code 5 the dialog shows; after the
        // click stores 5, it is skipped.
        if (shown || utils.preferences.getInt("app_version_code", 0) >= utils.getVersionCode()) return
        shown = true
        // withIndex counts from zero, so NUMERICAL turns ["a", "b"] into "1. a\n2. b".
        val message = items.withIndex().joinToString("\n") { (index, item) ->
            if (!showBullets) item else when (bulletType) {
                BulletStyle.ASTERISK -> "* $item"
                BulletStyle.CIRCULAR_DOT -> "\u2022 $item"
                BulletStyle.HASH -> "# $item"
                BulletStyle.NUMERICAL -> "${index + 1}. $item"
                BulletStyle.STAR -> "\u2605 $item"
            }
        }
        AlertDialog.Builder(activity!!)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText, DialogClickListener(this, null))
            .show()
    }

    companion object {
        var instance: WhatsNewDialog? = null

        /**
         * Synchronized so concurrent callers share one instance; a call with another activity
         * replaces it with one bound to that activity.
         */
        @Synchronized
        fun getInstance(activity: AppCompatActivity): WhatsNewDialog {
            // The check compares by identity, so a new activity object gets a new instance even if
            // it is the same class.
            if (instance?.activity !== activity) instance = WhatsNewDialog(activity);
            return instance!!
        }
    }
}
