package com.brarelix.we.mms.utilities.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports its scrolling to one callback.
 */
class ShitWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    private var callback: OnScrollChangedCallback? = null

    fun setOnScrollChangedCallback(callback: OnScrollChangedCallback) {
        this.callback = callback
    }

    override fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY)
        callback?.onScrollChanged(this, scrollX, scrollY, oldScrollX, oldScrollY)
    }

    abstract class OnScrollChangedCallback {
        abstract fun onScrollChanged(view: ShitWebView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }
}
