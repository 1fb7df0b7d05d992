@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Registers the scope as a lifecycle observer, or cancels the scope if the lifecycle is already destroyed.
 */
suspend fun lifecycleRegisterCoroutine(scope: CoroutineScope, impl: LifecycleCoroutineScopeImpl) {
    // Every lifecycle state compares at least INITIALIZED except DESTROYED, so only an already
    // destroyed lifecycle takes the cancel branch.
    if (impl.lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
        impl.lifecycle.addObserver(impl)
    } else {
        scope.coroutineContext.cancel()
    }
}
