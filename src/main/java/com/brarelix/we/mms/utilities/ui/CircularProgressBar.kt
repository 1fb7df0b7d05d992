package com.brarelix.we.mms.utilities.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * An indeterminate circular progress view in one colour.
 */
class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {

    fun setProgressBarColor(color: Int) {
        indeterminateTintList = ColorStateList.valueOf(color)
    }
}
