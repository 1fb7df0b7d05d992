/*
 * Lazy initializer that builds a Utils for the given activity.
 */
package app.whatsnew

import app.whatsnew.utils.Utils
import androidx.appcompat.app.AppCompatActivity

class UtilsProvider(private val activity: AppCompatActivity) : () -> Utils {
    override fun invoke(): Utils {
        return Utils(activity)
    }
}
