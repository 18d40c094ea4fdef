package net.sylerio.lyng.io.fs

import net.sylerio.lyng.ImportManager
import net.sylerio.lyngio.fs.OkioAsyncFs
import net.sylerio.lyngio.fs.security.FsAccessPolicy
import net.sylerio.lyngio.fs.security.LyngFsSecured
import okio.FileSystem

/** Installs package `lyng.io.fs`: the Path class over the real file system, behind [policy]. */
fun createFsModule(importManager: ImportManager, policy: FsAccessPolicy = FsAccessPolicy.PermitAll) =
    importManager.addPackage("lyng.io.fs") { module ->
        module.addConst("Path", LyngFsModuleBuildFsModulePathTypeClosure(LyngFsSecured(OkioAsyncFs(FileSystem.SYSTEM), policy)).apply {
            addProperty("name", LyngFsModuleBuildFsModulePathTypeClosure2x1())
            addProperty("createdAt", LyngFsModuleBuildFsModulePathTypeClosure2x8())
            addProperty("createdAtMillis", LyngFsModuleBuildFsModulePathTypeClosure2x9())
            addProperty("modifiedAt", LyngFsModuleBuildFsModulePathTypeClosure2x10())
            addProperty("modifiedAtMillis", LyngFsModuleBuildFsModulePathTypeClosure2x11())
            addFn("list", LyngFsModuleBuildFsModulePathTypeClosure2x12())
            addFn("mkdirs", LyngFsModuleBuildFsModulePathTypeClosure2x20())
            addFn("move", LyngFsModuleBuildFsModulePathTypeClosure2x21())
            addFn("delete", LyngFsModuleBuildFsModulePathTypeClosure2x22())
            addFn("copy", LyngFsModuleBuildFsModulePathTypeClosure2x23())
            addFn("glob", LyngFsModuleBuildFsModulePathTypeClosure2x24())
            addFn("readChunks", LyngFsModuleBuildFsModulePathTypeClosure2x25())
            addFn("readUtf8Chunks", LyngFsModuleBuildFsModulePathTypeClosure2x26())
            addFn("readLines", LyngFsModuleBuildFsModulePathTypeClosure2x27())
        })
    }
