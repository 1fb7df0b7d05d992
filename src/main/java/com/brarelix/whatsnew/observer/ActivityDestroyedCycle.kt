package com.brarelix.whatsnew.observer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.dialog.AppDialog

/**
 * Observer that drops the shared AppDialog.instance when the observed lifecycle is destroyed, so
 * the static reference does not outlive the activity.
 */
class ActivityDestroyedCycle(private val dialog: AppDialog) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        AppDialog.instance = null
    }
}
