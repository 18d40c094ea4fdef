/*
 * Wires the SQLite backend into scripts. One SqlRuntimeTypes is created and installed as
 * `lyng.io.db`, and `lyng.io.db.sqlite` gets `openSqlite`, whose databases use those same classes
 * and exceptions.
 */
package net.sylerio.lyng.io.db.sqlite

import net.sylerio.lyng.ImportManager
import net.sylerio.lyng.io.db.SqlDatabaseObj
import net.sylerio.lyng.io.db.SqlRuntimeTypes
import net.sylerio.lyng.obj.ObjNativeCallable
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.toBool
import net.sylerio.lyng.obj.toInt

/** Installs packages `lyng.io.db` and `lyng.io.db.sqlite`, whose `openSqlite` opens a SQLite file. */
fun createSqliteModule(importManager: ImportManager) {
    val types = SqlRuntimeTypes()
    types.install(importManager)
    importManager.addPackage("lyng.io.db.sqlite") { module ->
        module.addConst("openSqlite", ObjNativeCallable {
            // A named argument wins over the positional one. The path is positional only. The
            // defaults are writable, create if missing, foreign keys on and a busy timeout of
            // 5000.
            fun arg(i: Int, name: String) = args.named[name] ?: args.list.getOrNull(i)
            val options = SqliteOpenOptions(
                path = requiredArg<ObjString>(0).value,
                readOnly = arg(1, "readOnly")?.toBool() ?: false,
                createIfMissing = arg(2, "createIfMissing")?.toBool() ?: true,
                foreignKeys = arg(3, "foreignKeys")?.toBool() ?: true,
                busyTimeoutMillis = arg(4, "busyTimeoutMillis")?.toInt() ?: 5000,
            )
            SqlDatabaseObj(types, JdbcSqlDatabaseBackend(types.core, options))
        })
    }
}
