/*
 * Tests the SQLite module through Lyng objects. Each test opens database files in a JUnit
 * temporary directory with openSqlite and runs its work inside transaction blocks. The tests check
 * returned values and column metadata, rollback when a block fails, the mapping of failures to the
 * exception classes of the lyng.io.db module, and the open options.
 */
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import net.sylerio.lyng.Arguments
import net.sylerio.lyng.ExecutionError
import net.sylerio.lyng.Pos
import net.sylerio.lyng.Scope
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.TypeDecl
import net.sylerio.lyng.io.db.sqlite.createSqliteModule
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool
import net.sylerio.lyng.obj.ObjBuffer
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjImmutableList
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjList
import net.sylerio.lyng.obj.ObjNativeCallable
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjReal
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.ObjVoid
import net.sylerio.lyng.obj.toBool
import net.sylerio.lyng.requireScope
import org.junit.jupiter.api.io.TempDir

class DbTest {
    /**
     * JUnit gives each test a fresh directory, so every test's t.db starts out empty.
     */
    @TempDir
    lateinit var dir: java.nio.file.Path
    private val scope = Scope().also { createSqliteModule(it.importManager) }
    private val dbModule = scope.importManager.createModuleScope(Pos.builtIn, "lyng.io.db")

    /**
     * Exception classes are looked up by name in the lyng.io.db module scope.
     */
    private fun exceptionClass(name: String) = dbModule.get(name)!!.value

    /**
     * The file path is the only positional argument, and each option becomes a named argument.
     */
    private fun open(vararg options: Pair<String, Obj>, file: String = "t.db"): Obj = runBlocking {
        val openSqlite = scope.importManager.createModuleScope(Pos.builtIn, "lyng.io.db.sqlite").get("openSqlite")!!.value
        scope.call(openSqlite, Arguments(listOf(ObjString(dir.resolve(file).toString())), options.toMap()))
    }

    /**
     * A type argument becomes a simple non-nullable TypeDecl, which decodeAs reads.
     */
    private fun Obj.call(name: String, vararg args: Obj, typeArg: String? = null): Obj = runBlocking {
        invokeInstanceMethod(scope, name, Arguments(args.toList(), typeArgs = listOfNotNull(typeArg?.let { TypeDecl.Simple(it, false) })))
    }

    /**
     * The Kotlin block becomes a native callable that receives the transaction object as its first
     * argument, and its result is what transaction returns.
     */
    private fun Obj.tx(block: suspend ScopeFacade.(Obj) -> Obj): Obj = call("transaction", ObjNativeCallable { block(args.list[0]) })

    private fun Obj.items() = (this as ObjImmutableList).list

    /**
     * This asserts that the raised error's class is the very class object from the db module.
     */
    private fun raised(cls: String, block: () -> Unit) =
        assertSame(exceptionClass(cls), assertFailsWith<ExecutionError> { block() }.errorObject.objClass)

    private fun withTable(): Obj = open().also {
        // The NOT NULL UNIQUE name column is what the constraint and nullability checks below rely
        // on.
        it.tx { tx -> tx.call("execute", ObjString("CREATE TABLE t(id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE, score REAL, data BLOB, ok BOOLEAN)")) }
    }

    /**
     * The count is the first column of the first row.
     */
    private fun count(db: Obj) = db.tx { tx -> tx.call("select", ObjString("SELECT COUNT(*) FROM t")).call("toList").items()[0].call("values").items()[0] }

    @Test
    fun transactionCommitsAndRowsComeBackWithTheirTypes() {
        val db = withTable()
        // The second insert's generated key is 2, because id is an INTEGER PRIMARY KEY and this is
        // the table's second row.
        val keys = db.tx { tx ->
            val params = arrayOf(ObjString("a"), ObjReal(1.5), ObjBuffer(byteArrayOf(1, 2)), ObjBool(true))
            val result = tx.call("execute", ObjString("INSERT INTO t(name, score, data, ok) VALUES(?, ?, ?, ?)"), *params)
            assertEquals(1L, (result.call("affectedRowsCount") as ObjInt).value)
            tx.call("execute", ObjString("INSERT INTO t(name) VALUES(?)"), ObjString("b")).call("getGeneratedKeys").call("toList")
        }
        assertEquals(2L, (keys.items().single().call("values").items().single() as ObjInt).value)
        db.tx { tx ->
            val rs = tx.call("select", ObjString("SELECT id, name, score, data, ok FROM t WHERE name = ?"), ObjString("a"))
            // Each column reports its name, sqlType, nullable flag and native type; name is NOT
            // NULL, so its nullable flag is false.
            val columns = rs.call("columns").items().map { c -> listOf("name", "sqlType", "nullable", "nativeType").map { c.call(it).toString() } }
            assertEquals(listOf("name", "String", "false", "TEXT"), columns[1])
            assertEquals(listOf("score", "Double", "true", "REAL"), columns[2])
            assertEquals(listOf("Int", "Binary", "Bool"), listOf(columns[0][1], columns[3][1], columns[4][1]))
            val row = rs.call("toList").items().single()
            assertEquals(5L, (row.call("size") as ObjInt).value)
            val values = row.call("values").items()
            assertEquals(listOf("1", "a", "1.5", "true"), listOf(values[0], values[1], values[2], values[4]).map { it.toString() })
            // A BLOB comes back as an ObjBuffer with the same bytes.
            assertEquals(listOf<Byte>(1, 2), (values[3] as ObjBuffer).byteArray.toList())
            val nulls = tx.call("select", ObjString("SELECT score, data FROM t WHERE name = 'b'")).call("toList").items()[0].call("values").items()
            // Row b set only its name, so its score and data are SQL NULL and read back as
            // ObjNull.
            assertEquals(listOf<Obj>(ObjNull, ObjNull), nulls)
            ObjVoid
        }
    }

    @Test
    fun decodeAs() {
        val db = withTable()
        db.tx { tx ->
            tx.call("execute", ObjString("INSERT INTO t(name) VALUES('x'), ('y')"))
            // decodeAs String over one-column rows yields the plain names in query order.
            val names = tx.call("select", ObjString("SELECT name FROM t ORDER BY name")).call("decodeAs", typeArg = "String")
            assertEquals(listOf("x", "y"), names.call("iterator").let { buildList { while (it.call("hasNext").toBool()) add(it.call("next").toString()) } })
            val row = tx.call("select", ObjString("SELECT COUNT(*), 1 FROM t")).call("toList").items()[0]
            // A row with two columns cannot decode as a single Int, while the one-column COUNT(*)
            // of 2 can; it cannot decode as String or as the unknown type Person.
            raised("SqlUsageException") { row.call("decodeAs", typeArg = "Int") }
            val one = tx.call("select", ObjString("SELECT COUNT(*) FROM t")).call("toList").items()[0]
            assertEquals(2L, (one.call("decodeAs", typeArg = "Int") as ObjInt).value)
            raised("SqlUsageException") { one.call("decodeAs", typeArg = "String") }
            raised("SqlUsageException") { one.call("decodeAs", typeArg = "Person") }
            ObjVoid
        }
    }

    @Test
    fun failedBlockRollsBackAndItsErrorReachesTheCaller() {
        val db = withTable()
        val e = assertFailsWith<ExecutionError> {
            // An error that is not a database error leaves the block with its own class, and the
            // insert before it is undone.
            db.tx { tx -> tx.call("execute", ObjString("INSERT INTO t(name) VALUES('x')")); raiseIllegalState("boom") }
        }
        assertSame(ObjException.IllegalState, e.errorObject.objClass)
        raised("RollbackException") {
            db.tx { tx ->
                tx.call("execute", ObjString("INSERT INTO t(name) VALUES('y')"))
                // Raising RollbackException also undoes the block's insert and reaches the caller
                // as that class.
                raiseError(ObjException(exceptionClass("RollbackException") as ObjException.Companion.ExceptionClass, "undo"))
            }
        }
        // A count of 0 shows that neither insert was kept.
        assertEquals(0L, (count(db) as ObjInt).value)
    }

    @Test
    fun sqlErrorsAndMisuseMapToTheDbExceptionClasses() {
        val db = withTable()
        db.tx { tx -> tx.call("execute", ObjString("INSERT INTO t(name) VALUES('x')")) }
        // A second 'x' breaks the UNIQUE name constraint.
        raised("SqlConstraintException") { db.tx { tx -> tx.call("execute", ObjString("INSERT INTO t(name) VALUES('x')")) } }
        raised("SqlExecutionException") { db.tx { tx -> tx.call("select", ObjString("SELECT nope FROM t")) } }
        // A list given as a bind parameter is rejected as misuse.
        raised("SqlUsageException") { db.tx { tx -> tx.call("select", ObjString("SELECT ?"), ObjList(listOf())) } }
        // The result set leaves its transaction, and reading it afterwards is treated as misuse.
        val rs = db.tx { tx -> tx.call("select", ObjString("SELECT name FROM t")) }
        raised("SqlUsageException") { rs.call("toList") }
        db.call("close")
    }

    @Test
    fun openOptions() {
        // With createIfMissing false and no file, opening or the first transaction raises
        // DatabaseException; the lambda covers both.
        raised("DatabaseException") { open("createIfMissing" to ObjBool(false), file = "missing.db").tx { ObjVoid } }
        withTable()
        // A read-only open of the file withTable made sees the empty table, but an insert through
        // it fails.
        val readOnly = open("readOnly" to ObjBool(true))
        assertEquals(0L, (count(readOnly) as ObjInt).value)
        raised("SqlExecutionException") { readOnly.tx { tx -> tx.call("execute", ObjString("INSERT INTO t(name) VALUES('x')")) } }
    }
}
