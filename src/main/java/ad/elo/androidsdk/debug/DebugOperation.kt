/*
 * Wraps an operation id as a coroutine context element.
 */
package ad.elo.androidsdk.debug

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// Per-load correlation id carried as a CoroutineContext element, so it needs no explicit parameter.
internal class DebugOperation(val operationId: String) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key, so coroutineContext[DebugOperation] returns it, and adding a newer
     * one replaces the outer one.
     */
    companion object Key : CoroutineContext.Key<DebugOperation>
}
