package app.portal.base.core

import com.brarelix.we.mms.R

/**
 * Ids of MainActivity's views that its fragment looks up.
 */
object ViewIds {
    // The snackbar anchor of activity_main
    val linear = R.id.linear
}
