@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.NULL
import kotlin.jvm.internal.Ref

internal fun <T> RefEmitLambda (
  ref       : Ref.ObjectRef<Any?>,
  collector : FlowCollector<T>
) : suspend (Unit) -> Unit = {
  val element = ref.element

  // Emits a pending value once; NULL stands for a pending null value.
  if (element != null) {
    // The slot is cleared before emitting, so each stored value is emitted at most once, even if
    // emit suspends and the lambda runs again.
    ref.element = null

    @Suppress("UNCHECKED_CAST")
    collector.emit((if (element === NULL) null else element) as T)
  }
}
