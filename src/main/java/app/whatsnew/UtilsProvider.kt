package app.whatsnew

import app.whatsnew.utils.Utils
import e.k.d.d_2

/**
 * A function object, so it can be handed to lazy and invoked once.
 */
class UtilsProvider(private val activity: d_2) : () -> Utils {
    override fun invoke(): Utils {
        return Utils(activity)
    }
}
