@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.InvocationTargetException

import kotlin.SinceKotlin
import kotlin.internal.IMPLEMENTATIONS

/**
 * Adds the specified exception to the list of exceptions that were
 * suppressed to deliver this exception.
 *
 * Nothing is added if [exception] is the same object as `this` exception.
 */
@SinceKotlin("1.1")
public fun Throwable.addSuppressed (exception : Throwable) {
  // Self-suppression is skipped because Java's Throwable.addSuppressed throws
  // IllegalArgumentException when given itself.
  if (this !== exception) {
    IMPLEMENTATIONS.addSuppressed(this, exception)
  }
}

/** Returns the stack trace of this throwable as [Array<StackTraceElement>]. */
public val Throwable.stackTrace : Array<StackTraceElement>
  get() = getStackTrace()!!


/** Returns the list of exceptions that were suppressed to deliver this exception. */
@SinceKotlin("1.4")
@kotlin.jvm.Throws(IllegalAccessException::class, InvocationTargetException::class)
public fun Throwable.getSuppressedExceptions() : List<Throwable> =
  IMPLEMENTATIONS.getSuppressed(this)

/**
 * Returns the detailed description of this throwable with its stack trace.
 */
@SinceKotlin("1.4")
public fun Throwable.stackTraceToString(): String {
  // Prints the full trace, including causes and suppressed exceptions, into memory. The flush
  // makes sure all printed text reaches the string before it is read.
  val writer = StringWriter()
  val printWriter = PrintWriter(writer)
  printStackTrace(printWriter)
  printWriter.flush()
  return writer.toString()
}
