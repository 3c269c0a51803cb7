package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.visitFileTree
import org.junit.Assert.assertEquals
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
    val holder = object { var name: String by NotNullProperty() }
    holder.name.length
  }

  @Test fun deferredSubscribeQueuesUntilTheSubjectIsSet() {
    val ref = AtomicReference<Subject<Any, Any>>()
    val pending = ArrayList<rx.Subscriber<in Any>>()
    val sub = TestSubscriber<Any>()
    Observable.unsafeCreate(DeferredSubscribe(Any(), ref, pending)).subscribe(sub)
    assertEquals(1, pending.size)
    val subject = PublishSubject.create<Any>()
    ref.set(subject)
    pending.forEach { subject.unsafeSubscribe(it) }
    subject.onNext("x")
    sub.assertValue("x")
  }

  @OptIn(ExperimentalPathApi::class)
  @Test fun fileVisitorSetupCopiesATree() {
    val source = Files.createTempDirectory("src")
    Files.createDirectories(source.resolve("a/b"))
    Files.write(source.resolve("a/b/f.txt"), "data".toByteArray())
    val target = Files.createTempDirectory("dst").resolve("copy")
    val copy: (Any?, Path, Path) -> Any? = { _, from, to -> if (Files.isDirectory(from)) Files.createDirectories(to) else Files.copy(from, to) }
    val onError: (Path, Path, Exception) -> Any? = { _, _, e -> throw e }
    source.visitFileTree(builderAction = FileVisitorSetup(copy, source, target, onError))
    assertEquals("data", String(Files.readAllBytes(target.resolve("a/b/f.txt"))))
  }
}
