/*
 * An abstract CoroutineScope with no members of its own, leaving coroutineContext to subclasses.
 */
package app.lifecycle

import kotlinx.coroutines.CoroutineScope

abstract class LifecycleScopeBase : CoroutineScope
