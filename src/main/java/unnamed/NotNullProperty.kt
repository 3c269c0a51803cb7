/*
 * Delegate for a non-null property with no initial value: reading before any write throws
 * IllegalStateException naming the property, and toString reports whether a value has been set.
 */
package unnamed

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

public class NotNullProperty<T : Any> : ReadWriteProperty<Any?, T> {
  @JvmField var value : T? = null

  public override fun getValue (thisRef : Any?, property : KProperty<*>) =
    this.value ?: error("Property ${property.name} should be initialized before get.")

  public override fun setValue (thisRef : Any?, property : KProperty<*>, value : T) {
    this.value = value
  }

  override fun toString() = buildString() {
    append("NotNullProperty(")

    when {
      value != null -> append("value=$value")

      else -> append("value not initialized yet")
    }

    append(')')
  }
}
