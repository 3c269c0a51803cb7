/*
 * Checks small Kotlin helpers in isolation. The checks cover thread naming and daemon flags, a
 * delegate that refuses reads before its first set, and subscribers parked until a subject exists.
 * The last test copies a temp tree through FileVisitorSetup and the stdlib's visitFileTree three
 * times: once with a skipped subtree, once with a walk stopped at the root, and once with a
 * failing directory.
 */
package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.CopyActionContext
import kotlin.io.path.CopyActionResult
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.OnErrorResult
import kotlin.io.path.visitFileTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import rx.Observable
import rx.observers.TestSubscriber
import rx.subjects.PublishSubject
import rx.subjects.Subject

class KotlinPiecesTest {
  @Test fun namedThreadFactoryNamesAndFlagsItsThreads() {
    val t = NamedThreadFactory("worker", true).newThread {}
    assertEquals("worker", t.name)
    assertTrue(t.isDaemon)
  }

  @Test(expected = IllegalStateException::class) fun notNullPropertyThrowsBeforeTheFirstSet() {
    // An anonymous object gives the delegate a property to back; reading name before any
    // assignment is what must throw.
    val holder = object { var name: String by NotNullProperty() }
    holder.name.length
  }

  @Test fun deferredSubscribeQueuesUntilTheSubjectIsSet() {
    val ref = AtomicReference<Subject<Any, Any>>()
    val pending = ArrayList<rx.Subscriber<in Any>>()
    val sub = TestSubscriber<Any>()
    // The shared reference is still empty here, so subscribing is expected to park the subscriber
    // in pending instead of attaching it.
    Observable.unsafeCreate(DeferredSubscribe(Any(), ref, pending)).subscribe(sub)
    assertEquals(1, pending.size)
    val subject = PublishSubject.create<Any>()
    ref.set(subject)
    // The test replays the parked subscribers onto the subject itself, which is how the value sent
    // next reaches sub.
    pending.forEach { subject.unsafeSubscribe(it) }
    subject.onNext("x")
    sub.assertValue("x")
  }

  @OptIn(ExperimentalPathApi::class)
  @Test fun fileVisitorSetupCopiesThroughTheCopyContextAndKeepsItsResults() {
    val source = Files.createTempDirectory("src")
    Files.createDirectories(source.resolve("a/b"))
    Files.createDirectories(source.resolve("skip"))
    Files.write(source.resolve("a/b/f.txt"), "data".toByteArray())
    Files.write(source.resolve("skip/g.txt"), "no".toByteArray())
    // Rethrows every error so any failure the test doesn't expect fails the test.
    val onError: (Path, Path, Exception) -> OnErrorResult = { _, _, e -> throw e }
    // The stdlib's own copy action, except that it skips the subtree "skip"; the target root already exists.
    val target = Files.createTempDirectory("dst")
    val copy: CopyActionContext.(Path, Path) -> CopyActionResult = { from, to ->
      if (from.fileName.toString() == "skip") CopyActionResult.SKIP_SUBTREE else from.copyToIgnoringExistingDirectory(to, false)
    }
    source.visitFileTree(builderAction = FileVisitorSetup(copy, source, target, onError))
    assertEquals("data", String(Files.readAllBytes(target.resolve("a/b/f.txt"))))
    assertFalse(Files.exists(target.resolve("skip/g.txt")))

    val stopped = Files.createTempDirectory("dst").resolve("copy")
    // The first call is for the source root, so answering TERMINATE there ends the walk before the
    // target directory is created.
    val terminate: CopyActionContext.(Path, Path) -> CopyActionResult = { _, _ -> CopyActionResult.TERMINATE }
    source.visitFileTree(builderAction = FileVisitorSetup(terminate, source, stopped, onError))
    assertFalse(Files.exists(stopped))

    // A directory that fails to copy is reported once, and its files are skipped.
    val failed = Files.createTempDirectory("dst").resolve("copy")
    val errors = ArrayList<Path>()
    val failOnA: CopyActionContext.(Path, Path) -> CopyActionResult = { from, to ->
      if (from.fileName.toString() == "a") throw java.io.IOException("no") else from.copyToIgnoringExistingDirectory(to, false)
    }
    val skipOnError: (Path, Path, Exception) -> OnErrorResult = { from, _, _ -> errors.add(from); OnErrorResult.SKIP_SUBTREE }
    source.visitFileTree(builderAction = FileVisitorSetup(failOnA, source, failed, skipOnError))
    assertEquals(listOf(source.resolve("a")), errors)
    assertFalse(Files.exists(failed.resolve("a/b/f.txt")))
    // The skip directory is copied this time, because only failOnA's rule applies, which shows
    // that the walk goes on past the subtree skipped after the error.
    assertTrue(Files.exists(failed.resolve("skip/g.txt")))
  }
}
