package net.sylerio.lyngio.fs.security

import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystems
import java.nio.file.Paths
import net.sylerio.lyngio.fs.LyngFs
import net.sylerio.lyngio.fs.LyngMetadata
import okio.Path

/** Whether an operation reads or changes the file system. */
enum class FsAccess { READ, WRITE }

/** One check of an access to a path: null allows it, a string is the reason it is denied. */
fun interface FsAccessPolicy {
    fun check(access: FsAccess, path: Path): String?

    companion object {
        val PermitAll = FsAccessPolicy { _, _ -> null }
    }
}

/** An access that the policy denied, with its reason. */
class AccessDeniedException(val reasonDetail: String?) : Exception(reasonDetail)

/** A [LyngFs] behind an access policy, with copy and glob built on what LyngFs offers. */
class LyngFsSecured(private val fs: LyngFs, private val policy: FsAccessPolicy) {
    private fun check(access: FsAccess, vararg paths: Path) {
        // The first denied path throws with the policy's reason; later paths are not checked.
        for (path in paths) policy.check(access, path)?.let { throw AccessDeniedException(it) }
    }

    suspend fun list(dir: Path): List<Path> {
        check(FsAccess.READ, dir)
        return fs.list(dir)
    }

    suspend fun readBytes(path: Path): ByteArray {
        check(FsAccess.READ, path)
        return fs.readBytes(path)
    }

    suspend fun readUtf8(path: Path): String {
        check(FsAccess.READ, path)
        return fs.readUtf8(path)
    }

    suspend fun metadata(path: Path): LyngMetadata {
        check(FsAccess.READ, path)
        return fs.metadata(path)
    }

    suspend fun createDirectories(dir: Path, mustCreate: Boolean) {
        check(FsAccess.WRITE, dir)
        fs.createDirectories(dir, mustCreate)
    }

    suspend fun move(from: Path, to: Path, overwrite: Boolean) {
        // A move changes both places, so each needs WRITE.
        check(FsAccess.WRITE, from, to)
        fs.move(from, to, overwrite)
    }

    suspend fun copy(from: Path, to: Path, overwrite: Boolean) {
        check(FsAccess.READ, from)
        check(FsAccess.WRITE, to)
        if (!overwrite && fs.exists(to)) throw FileAlreadyExistsException(to.toString())
        // The whole source is held in memory between the read and the write.
        fs.writeBytes(to, fs.readBytes(from), append = false)
    }

    suspend fun delete(path: Path, mustExist: Boolean, recursively: Boolean) {
        check(FsAccess.WRITE, path)
        fs.delete(path, mustExist, recursively)
    }

    /** The paths under [dir] whose path relative to it matches [pattern] (`*`, `?`, `**`). */
    suspend fun glob(dir: Path, pattern: String): List<Path> {
        check(FsAccess.READ, dir)
        val matcher = FileSystems.getDefault().getPathMatcher("glob:$pattern")
        val out = mutableListOf<Path>()
        suspend fun walk(current: Path) {
            for (child in fs.list(current)) {
                // A denied child is skipped silently and, if it is a directory, not descended
                // into.
                if (policy.check(FsAccess.READ, child) != null) continue
                if (matcher.matches(Paths.get(child.relativeTo(dir).toString()))) out += child
                // Results come parent first, and directories can match as well as files.
                if (fs.metadata(child).isDirectory) walk(child)
            }
        }
        walk(dir)
        return out
    }
}
