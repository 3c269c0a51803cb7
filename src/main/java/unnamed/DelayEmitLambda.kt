/*
 * Builds a flow-collector block that only suspends for the given number of milliseconds.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal fun <T> DelayEmitLambda (delay : Long) : suspend FlowCollector<T>.() -> Unit =
  { kotlinx.coroutines.delay(delay) }
