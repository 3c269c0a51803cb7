/*
 * Creates threads that all share one name and the given daemon flag.
 */
package unnamed

import java.util.concurrent.ThreadFactory

class NamedThreadFactory (
  @JvmField val name      : String,
  @JvmField val daemon   : Boolean
) : ThreadFactory {

  override fun newThread (runnable : Runnable) =
    Thread(runnable, name).also { it.isDaemon = daemon }
}
