/*
 * Registers four visitor handlers on a path-walk builder, each built from the shared source and
 * target paths plus one or both actions.
 */
package unnamed

import java.nio.file.Path

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.FileVisitorBuilder
import kotlin.jvm.internal.Lambda

@OptIn(ExperimentalPathApi::class)
class FileVisitorSetup (
  val enterAction  : Function3<*, *, *, *>,
  val source       : Path,
  val target       : Path,
  val leaveAction  : Function3<*, *, *, *>
) : Lambda<Unit>(1),
    (FileVisitorBuilder) -> Unit {

  /**
   * Pre-visit and file handlers get both actions, while the failure and post-visit handlers get
   * only the leave action.
   */
  override fun invoke (builder : FileVisitorBuilder) {
    builder.onPreVisitDirectory (PreVisitDirectoryAction (enterAction, source, target, leaveAction))
    builder.onVisitFile         (VisitFileAction         (enterAction, source, target, leaveAction))
    builder.onVisitFileFailed   (VisitFileFailedAction   (leaveAction, source, target))
    builder.onPostVisitDirectory(PostVisitDirectoryAction(leaveAction, source, target))
  }
}
