/*
 * Callable reference to OnBackPressedDispatcher.updateEnabledCallbacks bound to a receiver;
 * invoking it casts the stored receiver to the dispatcher and calls that method.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package unnamed

import androidx.activity.OnBackPressedDispatcher

import kotlin.jvm.internal.FunctionReferenceImpl

class UpdateCallbacksReference (
  @JvmField val mode : Int,
  receiver_ : Any
)
  : FunctionReferenceImpl(0, receiver_, OnBackPressedDispatcher::class.java,
  "updateEnabledCallbacks", "updateEnabledCallbacks()V", 0),
    () -> Unit {

  override fun invoke() = (receiver as OnBackPressedDispatcher).updateEnabledCallbacks()
}
