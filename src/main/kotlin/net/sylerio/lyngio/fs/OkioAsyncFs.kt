/*
 * Implements the LyngFs operations over an okio FileSystem, running each call inside withContext
 * on lyngIoDispatcher so that blocking I/O happens on that dispatcher. Reads copy the whole file
 * into an okio Buffer before turning it into bytes or text. Writes choose between an appending
 * sink and a replacing sink. move and delete build overwrite checks and a depth-first recursive
 * removal on top of okio's single-path calls.
 */
package net.sylerio.lyngio.fs

import java.nio.file.FileAlreadyExistsException
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use

/**
 * Internal asynchronous filesystem backend using okio.
 * This class provides a suspending API that is executed on [lyngIoDispatcher].
 */
internal class OkioAsyncFs(private val fs: FileSystem) : LyngFs {

    /**
     * Any failure of the lookup, and not only a missing path, is reported as false.
     */
    override suspend fun exists(path: Path): Boolean = withContext(lyngIoDispatcher) {
        try {
            fs.metadataOrNull(path) != null
        } catch (e: Throwable) {
            false
        }
    }

    override suspend fun list(dir: Path): List<Path> = withContext(lyngIoDispatcher) {
        fs.list(dir)
    }

    override suspend fun readBytes(path: Path): ByteArray = withContext(lyngIoDispatcher) {
        val buffer = Buffer()
        // use closes the source even if readAll throws, and the whole file ends up in memory.
        fs.source(path).buffer().use { it.readAll(buffer) }
        buffer.readByteArray()
    }

    override suspend fun writeBytes(path: Path, data: ByteArray, append: Boolean): Unit = withContext(lyngIoDispatcher) {
        if (append) {
            fs.appendingSink(path).buffer().use { it.write(data) }
        } else {
            // okio's sink replaces any existing contents of the file.
            fs.sink(path).buffer().use { it.write(data) }
        }
    }

    override suspend fun readUtf8(path: Path): String = withContext(lyngIoDispatcher) {
        val buffer = Buffer()
        fs.source(path).buffer().use { it.readAll(buffer) }
        buffer.readUtf8()
    }

    override suspend fun writeUtf8(path: Path, text: String, append: Boolean): Unit = withContext(lyngIoDispatcher) {
        if (append) {
            fs.appendingSink(path).buffer().use { it.writeUtf8(text) }
        } else {
            fs.sink(path).buffer().use { it.writeUtf8(text) }
        }
    }

    override suspend fun metadata(path: Path): LyngMetadata = withContext(lyngIoDispatcher) {
        val m = fs.metadata(path)
        LyngMetadata(
            isRegularFile = m.isRegularFile,
            isDirectory = m.isDirectory,
            size = m.size,
            createdAtMillis = m.createdAtMillis,
            modifiedAtMillis = m.lastModifiedAtMillis,
            isSymlink = m.symlinkTarget != null
        )
    }

    override suspend fun createDirectories(dir: Path, mustCreate: Boolean) = withContext(lyngIoDispatcher) {
        fs.createDirectories(dir, mustCreate)
    }

    override suspend fun move(from: Path, to: Path, overwrite: Boolean) = withContext(lyngIoDispatcher) {
        // If overwrite requested, delete the target (if any) first, then atomicMove
        if (overwrite) {
            // A missing target is tolerated. The delete and the atomic move are separate steps.
            fs.delete(to, mustExist = false)
        } else if (fs.exists(to)) {
            // Without overwrite, the check fails before anything moves.
            throw FileAlreadyExistsException(to.toString())
        }
        fs.atomicMove(from, to)
    }

    override suspend fun delete(path: Path, mustExist: Boolean, recursively: Boolean) = withContext(lyngIoDispatcher) {
        if (!recursively) {
            fs.delete(path, mustExist)
            return@withContext
        }
        // Depth-first recursive delete
        fun deleteRec(p: Path) {
            // mustExist also applies to each child, so a child that vanishes during the walk
            // throws.
            val meta = fs.metadataOrNull(p) ?: run {
                if (mustExist) throw IllegalStateException("No such file or directory: $p")
                return
            }
            if (meta.isDirectory) {
                // Children are removed first, so the directory is empty by the time it is deleted.
                for (child in fs.list(p)) {
                    deleteRec(child)
                }
            }
            // Existence was already checked above, so this call does not require it.
            fs.delete(p, mustExist = false)
        }
        deleteRec(path)
        // When mustExist is set, a path that still exists after the walk is reported as an error.
        if (mustExist && fs.metadataOrNull(path) != null) throw IllegalStateException("Failed to delete: $path")
    }
}
