package app.whatsnew

import android.text.SpannableString
import android.util.Log
import app.whatsnew.utils.Utils
import com.brarelix.whatsnew.observer.ActivityDestroyedCycle
import e.k.d.d_2

class WhatsNewDialog private constructor(activity: d_2) {
    var activity: d_2? = activity
    private var initialized: Boolean
    private var title: SpannableString
    private var positiveText: String
    private lateinit var items: Array<String>

    /**
     * Built on first access from the constructor's activity, even if the activity field changes
     * later.
     */
    val utils: Utils by lazy(UtilsProvider(activity))
    private var pendingData: Any? = null
    private var shown = false

    init {
        this.activity!!.f_4.a(ActivityDestroyedCycle(this))
        Log.d("WhatsNewDialog", "ActivityDestroyedCycle added")
        initialized = true
        title = SpannableString(this.activity!!.getString(R.string.whats_new_dialog_title))
        positiveText = this.activity!!.getString(R.string.whats_new_positive_text)
    }

    companion object {
        private var instance: WhatsNewDialog? = null

        /**
         * Synchronized so concurrent callers share one instance; later calls ignore their activity
         * argument and return the first instance.
         */
        @Synchronized
        fun getInstance(activity: d_2): WhatsNewDialog {
            if (instance == null) instance = WhatsNewDialog(activity);
            return instance!!
        }
    }
}
