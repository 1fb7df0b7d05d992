package com.brarelix.whatsnew.observer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.whatsnew.WhatsNewDialog

/**
 * Observer that drops the shared WhatsNewDialog.instance when the observed lifecycle is destroyed, so
 * the static reference does not outlive the activity; a newer activity's dialog stays.
 */
class ActivityDestroyedCycle(private val dialog: WhatsNewDialog) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        if (WhatsNewDialog.instance === dialog) WhatsNewDialog.instance = null
    }
}
