package net.sylerio.lyngio.fs

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okio.Path

/** The dispatcher that blocking file system calls run on. */
val lyngIoDispatcher: CoroutineDispatcher = Dispatchers.IO

/** What is known of a file; times are epoch milliseconds, null when the file system does not say. */
data class LyngMetadata(
    val isRegularFile: Boolean,
    val isDirectory: Boolean,
    val size: Long?,
    val createdAtMillis: Long?,
    val modifiedAtMillis: Long?,
    val isSymlink: Boolean,
)

/** A suspending file system back end. */
interface LyngFs {
    suspend fun exists(path: Path): Boolean
    suspend fun list(dir: Path): List<Path>
    suspend fun readBytes(path: Path): ByteArray
    /**
     * append false replaces the file's contents; append true adds to the end.
     */
    suspend fun writeBytes(path: Path, data: ByteArray, append: Boolean)
    suspend fun readUtf8(path: Path): String
    suspend fun writeUtf8(path: Path, text: String, append: Boolean)
    suspend fun metadata(path: Path): LyngMetadata
    /**
     * mustCreate asks for a failure when the directory already exists.
     */
    suspend fun createDirectories(dir: Path, mustCreate: Boolean)
    suspend fun move(from: Path, to: Path, overwrite: Boolean)
    /**
     * recursively also removes a directory's contents; mustExist turns a missing path into a
     * failure.
     */
    suspend fun delete(path: Path, mustExist: Boolean, recursively: Boolean)
}
