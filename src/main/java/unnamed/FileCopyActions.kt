package unnamed

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/* The steps of a recursive copy: each entry goes to target.resolve(its path relative to source). */

@Suppress("UNCHECKED_CAST")
private fun copyStep(copy: Function3<*, *, *, *>, onError: Function3<*, *, *, *>, source: Path, target: Path, entry: Path): FileVisitResult {
  val dest = target.resolve(source.relativize(entry).toString())
  return try {
    (copy as Function3<Any?, Path, Path, Any?>).invoke(null, entry, dest)
    FileVisitResult.CONTINUE
  } catch (e: Exception) {
    failStep(onError, entry, dest, e)
  }
}

@Suppress("UNCHECKED_CAST")
private fun failStep(onError: Function3<*, *, *, *>, entry: Path, dest: Path, e: Exception): FileVisitResult =
  if ((onError as Function3<Path, Path, Exception, Any?>).invoke(entry, dest, e).toString() == "TERMINATE") FileVisitResult.TERMINATE
  else FileVisitResult.CONTINUE

class PreVisitDirectoryAction(val copy: Function3<*, *, *, *>, val source: Path, val target: Path, val onError: Function3<*, *, *, *>)
  : (Path, BasicFileAttributes) -> FileVisitResult {
  override fun invoke(dir: Path, attrs: BasicFileAttributes) = copyStep(copy, onError, source, target, dir)
}

class VisitFileAction(val copy: Function3<*, *, *, *>, val source: Path, val target: Path, val onError: Function3<*, *, *, *>)
  : (Path, BasicFileAttributes) -> FileVisitResult {
  override fun invoke(file: Path, attrs: BasicFileAttributes) = copyStep(copy, onError, source, target, file)
}

class VisitFileFailedAction(val onError: Function3<*, *, *, *>, val source: Path, val target: Path)
  : (Path, IOException) -> FileVisitResult {
  override fun invoke(file: Path, e: IOException) = failStep(onError, file, target.resolve(source.relativize(file).toString()), e)
}

class PostVisitDirectoryAction(val onError: Function3<*, *, *, *>, val source: Path, val target: Path)
  : (Path, IOException?) -> FileVisitResult {
  override fun invoke(dir: Path, e: IOException?) =
    if (e == null) FileVisitResult.CONTINUE else failStep(onError, dir, target.resolve(source.relativize(dir).toString()), e)
}
