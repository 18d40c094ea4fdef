package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyngio.fs.LyngMetadata
import net.sylerio.lyngio.fs.security.LyngFsSecured
import okio.Path
import okio.Path.Companion.toPath

/** A Lyng Path: a file system path of [secured]'s file system. */
class ObjPath(
    override val objClass: ObjClass,
    val secured: LyngFsSecured,
    val path: Path,
) : Obj() {
    /**
     * Metadata is read on first use and then cached, so later changes on disk are not seen through
     * this object.
     */
    private var metadata: LyngMetadata? = null

    /** The path's metadata, read once. */
    suspend fun ensureMetadata(): LyngMetadata = metadata ?: secured.metadata(path).also { metadata = it }

    /**
     * The string form is the path itself.
     */
    override fun toString() = path.toString()
}

/** A path argument: a String or a Path. */
internal fun parsePathArg(scope: ScopeFacade, self: ObjPath, arg: Obj): Path = when (arg) {
    is ObjString -> arg.value.toPath()
    is ObjPath -> arg.path
    else -> scope.raiseClassCastError("Expected String or ${self.objClass.className}, got ${arg.objClass.className}")
}
