/*
 * Wraps a collector in a suspending function that emits each value it is given.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal fun <T> FlowEmitLambda (collector : FlowCollector<T>) : suspend (T) -> Unit =
  { value -> collector.emit(value) }
