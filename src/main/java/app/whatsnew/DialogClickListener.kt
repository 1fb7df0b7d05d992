/*
 * Handles the positive button: it saves the current version code so the version check skips the
 * dialog later, notifies the optional listener, then dismisses.
 */
package app.whatsnew

import android.content.DialogInterface
import app.whatsnew.listener.DismissListener

class DialogClickListener(private val dialog: WhatsNewDialog, private val listener: DismissListener?) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        val utils = dialog.utils
        // apply writes the preference asynchronously.
        utils.preferences.edit().putInt("app_version_code", utils.getVersionCode()).apply()
        listener?.onDismiss()
        dialogInterface.dismiss()
    }
}
