/*
 * Registers `lyng.io.fs` with one constant, the `Path` class. The installer runs when the
 * package's module scope is first built. It wraps the system file system in OkioAsyncFs and then
 * in LyngFsSecured with the given policy, and hands that to PathClass. It then binds each property
 * and method to its native implementation.
 */
package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ImportManager
import net.sylerio.lyngio.fs.OkioAsyncFs
import net.sylerio.lyngio.fs.security.FsAccessPolicy
import net.sylerio.lyngio.fs.security.LyngFsSecured
import okio.FileSystem

/** Installs package `lyng.io.fs`: the Path class over the real file system, behind [policy]. */
fun createFsModule(importManager: ImportManager, policy: FsAccessPolicy = FsAccessPolicy.PermitAll) =
    importManager.addPackage("lyng.io.fs") { module ->
        module.addConst("Path", PathClass(LyngFsSecured(OkioAsyncFs(FileSystem.SYSTEM), policy)).apply {
            addProperty("name", PathNameGetter())
            addProperty("createdAt", PathCreatedAtGetter())
            addProperty("createdAtMillis", PathCreatedAtMillisGetter())
            addProperty("modifiedAt", PathModifiedAtGetter())
            addProperty("modifiedAtMillis", PathModifiedAtMillisGetter())
            addFn("list", PathListFn())
            addFn("mkdirs", PathMkdirsFn())
            addFn("move", PathMoveFn())
            addFn("delete", PathDeleteFn())
            addFn("copy", PathCopyFn())
            addFn("glob", PathGlobFn())
            addFn("readChunks", PathReadChunksFn())
            addFn("readUtf8Chunks", PathReadUtf8ChunksFn())
            // readLines calls the receiver's readUtf8Chunks, so both must stay bound on this
            // class.
            addFn("readLines", PathReadLinesFn())
        })
    }
