/*
 * Provides the four FileVisitor callbacks of a recursive copy, each holding the user's copy action
 * or error action together with the source and target roots. Directories and files go through
 * copyStep, which works out the destination and runs the copy action on EntryCopyContext. Any
 * exception from that, failures to visit a file and errors after a directory's children go through
 * failStep to the error action. Both results are mapped to FileVisitResult by constant name, so
 * the walk continues, skips a subtree or stops as the actions choose.
 */
package unnamed

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.CopyActionContext
import kotlin.io.path.CopyActionResult
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.OnErrorResult
import kotlin.io.path.copyTo
import kotlin.io.path.isDirectory

/* The steps of a recursive copy: each entry goes to target.resolve(its path relative to source).
 * The copy action runs on a context that copies the entry; its CopyActionResult, or the error
 * action's OnErrorResult, becomes the visit result. */

@OptIn(ExperimentalPathApi::class)
private object EntryCopyContext : CopyActionContext {
  override fun Path.copyToIgnoringExistingDirectory(target: Path, followLinks: Boolean): CopyActionResult {
    // A directory already at the target is kept.
    if (!(isDirectory() && target.isDirectory(LinkOption.NOFOLLOW_LINKS))) {
      // Without a replace option, copyTo throws if anything already exists at the target; that
      // exception reaches copyStep and goes to the error action. Without followLinks,
      // NOFOLLOW_LINKS copies a link as a link.
      copyTo(target, *(if (followLinks) arrayOf() else arrayOf(LinkOption.NOFOLLOW_LINKS)))
    }
    // The result is always CONTINUE; skipping or stopping can come only from the user's copy
    // action or from the error path.
    return CopyActionResult.CONTINUE
  }
}

/**
 * With source /a, target /b and entry /a/x/y, the result is /b/x/y, and the source root itself
 * maps to the target. The relative path is resolved as a string, so target may belong to a
 * different file system provider than source.
 */
private fun destination(source: Path, target: Path, entry: Path): Path = target.resolve(source.relativize(entry).toString())

@OptIn(ExperimentalPathApi::class)
@Suppress("UNCHECKED_CAST")
private fun copyStep(copy: Function3<*, *, *, *>, onError: Function3<*, *, *, *>, source: Path, target: Path, entry: Path): FileVisitResult {
  val dest = destination(source, target, entry)
  return try {
    // CopyActionResult constant names such as CONTINUE, SKIP_SUBTREE and TERMINATE match
    // FileVisitResult constant names, so valueOf picks the matching constant.
    FileVisitResult.valueOf((copy as Function3<CopyActionContext, Path, Path, CopyActionResult>).invoke(EntryCopyContext, entry, dest).name)
  } catch (e: Exception) {
    // Only exceptions from the copy are caught here; an exception thrown by the error action
    // propagates out of the walk.
    failStep(onError, entry, dest, e)
  }
}

@OptIn(ExperimentalPathApi::class)
@Suppress("UNCHECKED_CAST")
private fun failStep(onError: Function3<*, *, *, *>, entry: Path, dest: Path, e: Exception): FileVisitResult =
  FileVisitResult.valueOf((onError as Function3<Path, Path, Exception, OnErrorResult>).invoke(entry, dest, e).name)

class PreVisitDirectoryAction(val copy: Function3<*, *, *, *>, val source: Path, val target: Path, val onError: Function3<*, *, *, *>)
  : (Path, BasicFileAttributes) -> FileVisitResult {
  // A directory is copied before its children, so the target directory already exists when its
  // files are copied into it.
  override fun invoke(dir: Path, attrs: BasicFileAttributes) = copyStep(copy, onError, source, target, dir)
}

class VisitFileAction(val copy: Function3<*, *, *, *>, val source: Path, val target: Path, val onError: Function3<*, *, *, *>)
  : (Path, BasicFileAttributes) -> FileVisitResult {
  override fun invoke(file: Path, attrs: BasicFileAttributes) = copyStep(copy, onError, source, target, file)
}

class VisitFileFailedAction(val onError: Function3<*, *, *, *>, val source: Path, val target: Path)
  : (Path, IOException) -> FileVisitResult {
  /**
   * Runs when the walk cannot read an entry; the destination is computed only so the error action
   * can be told where the entry would have gone.
   */
  override fun invoke(file: Path, e: IOException) = failStep(onError, file, destination(source, target, file), e)
}

class PostVisitDirectoryAction(val onError: Function3<*, *, *, *>, val source: Path, val target: Path)
  : (Path, IOException?) -> FileVisitResult {
  override fun invoke(dir: Path, e: IOException?) =
    if (e == null) FileVisitResult.CONTINUE else failStep(onError, dir, destination(source, target, dir), e)
}
