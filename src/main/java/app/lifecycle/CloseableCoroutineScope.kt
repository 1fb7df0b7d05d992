/*
 * A coroutine scope over the given context; close() cancels the Job in that context, if it has
 * one, along with its children.
 */
package app.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import java.io.Closeable
import kotlin.coroutines.CoroutineContext

class CloseableCoroutineScope(context: CoroutineContext) : Closeable, CoroutineScope {
    override fun close() {
        coroutineContext.cancel()
    }

    override val coroutineContext: CoroutineContext = context
}
