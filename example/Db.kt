/*
 * Demonstrates the Lyng SQLite binding against a file: it installs the module, opens the database
 * through openSqlite and runs each step inside db.transaction, passing a Kotlin block wrapped as a
 * native callable that receives the transaction object. The steps run in a fixed order: create the
 * table and insert the names, print columns and rows, count, then run two transactions that are
 * made to fail. After each failure it counts again, so the output can show whether its rows
 * stayed. The connection is closed at the end.
 */
package net.sylerio.example

import net.sylerio.lyng.Arguments
import net.sylerio.lyng.ExecutionError
import net.sylerio.lyng.Pos
import net.sylerio.lyng.Scope
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.TypeDecl
import net.sylerio.lyng.io.db.sqlite.createSqliteModule
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjImmutableList
import net.sylerio.lyng.obj.ObjNativeCallable
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.requireScope

/** Opens FILE, inserts each NAME in one transaction, reads them back, then shows two rolled back transactions. */
internal suspend fun db(args: List<String>) {
    val file = args.firstOrNull() ?: throw IllegalArgumentException("db needs FILE")
    // drop(1) keeps the words after FILE; for `db people.db ann bob` the names are [ann, bob].
    val names = args.drop(1).ifEmpty { throw IllegalArgumentException("db needs at least one NAME") }
    val scope = Scope()
    createSqliteModule(scope.importManager)
    val db = scope.call(scope.importManager.createModuleScope(Pos.builtIn, "lyng.io.db.sqlite").get("openSqlite")!!.value, Arguments(ObjString(file)))
    val rollback = scope.importManager.createModuleScope(Pos.builtIn, "lyng.io.db").get("RollbackException")!!.value
    // The block's receiver is the callable's scope facade and its argument is the first value that
    // transaction passes in, the transaction object; whatever the block returns is what
    // transaction returns.
    suspend fun transaction(block: suspend ScopeFacade.(Obj) -> Obj) =
        db.call(scope, "transaction", ObjNativeCallable { block(this.args.list[0]) })
    suspend fun count() = transaction { tx ->
        val rs = tx.call(requireScope(), "select", ObjString("SELECT COUNT(*) AS n FROM people"))
        // decodeAs gets Int as a type argument, and single() makes count fail unless the query
        // yields exactly one value.
        rs.invokeInstanceMethod(requireScope(), "decodeAs", Arguments(emptyList(), typeArgs = listOf(TypeDecl.Simple("Int", false))))
            .call(requireScope(), "iterator").drain(requireScope()).single()
    }

    transaction { tx ->
        val s = requireScope()
        tx.call(s, "execute", ObjString("CREATE TABLE IF NOT EXISTS people(id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE, active BOOLEAN)"))
        for (name in names) {
            val r = tx.call(s, "execute", ObjString("INSERT INTO people(name, active) VALUES(?, ?)"), ObjString(name), ObjBool(true))
            println("insert $name: affectedRowsCount=${r.call(s, "affectedRowsCount")} generatedKeys=${r.call(s, "getGeneratedKeys").call(s, "toList")}")
        }
        ObjVoid
    }
    transaction { tx ->
        val s = requireScope()
        val rs = tx.call(s, "select", ObjString("SELECT id, name, active FROM people WHERE name <> ? ORDER BY id"), ObjString(""))
        for (column in (rs.call(s, "columns") as ObjImmutableList).list)
            println("column ${column.call(s, "name")}: sqlType=${column.call(s, "sqlType")} nullable=${column.call(s, "nullable")} nativeType=${column.call(s, "nativeType")}")
        for (row in (rs.call(s, "toList") as ObjImmutableList).list) println("row ${row.call(s, "values")}")
        ObjVoid
    }
    println("count through decodeAs<Int>: ${count()}")
    try {
        // names[0] was inserted by the first transaction, so the second execute breaks the UNIQUE
        // constraint on name; the count in the catch then shows whether the -extra row stayed.
        transaction { tx ->
            tx.call(requireScope(), "execute", ObjString("INSERT INTO people(name) VALUES(?)"), ObjString("${names[0]}-extra"))
            tx.call(requireScope(), "execute", ObjString("INSERT INTO people(name) VALUES(?)"), ObjString(names[0]))
        }
    } catch (e: ExecutionError) {
        println("duplicate insert: ${e.errorObject}; rolled back, count ${count()}")
    }
    try {
        // The block inserts a row and then raises the module's RollbackException itself, so the
        // count in the catch shows whether the temporary row stayed.
        transaction { tx ->
            tx.call(requireScope(), "execute", ObjString("INSERT INTO people(name) VALUES(?)"), ObjString("temporary"))
            raiseError(ObjException(rollback as ObjException.Companion.ExceptionClass, "changed my mind"))
        }
    } catch (e: ExecutionError) {
        println("rollback: ${e.errorObject}; count ${count()}")
    }
    db.call(scope, "close")
}
