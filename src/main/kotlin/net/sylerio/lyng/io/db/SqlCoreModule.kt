package net.sylerio.lyng.io.db

import net.sylerio.lyng.Scope
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool
import net.sylerio.lyng.obj.ObjBuffer
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjEnumEntry
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjException.Companion.ExceptionClass
import net.sylerio.lyng.obj.ObjInstant
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjReal
import net.sylerio.lyng.obj.ObjString

/** The core of `lyng.io.db`: its exception classes and the SqlType enum. */
internal class SqlCoreModule {
    /**
     * SqlConstraintException is under SqlExecutionException, which is under DatabaseException.
     * SqlUsageException is also under DatabaseException. RollbackException sits directly under
     * Root, so catching DatabaseException does not catch it.
     */
    val exceptions = ExceptionClass("DatabaseException", ObjException.Root).let { database ->
        val execution = ExceptionClass("SqlExecutionException", database)
        DbExceptionClasses(
            database = database,
            sqlExecution = execution,
            sqlConstraint = ExceptionClass("SqlConstraintException", execution),
            sqlUsage = ExceptionClass("SqlUsageException", database),
            rollback = ExceptionClass("RollbackException", ObjException.Root),
        )
    }

    fun raiseUsage(scope: ScopeFacade, message: String): Nothing =
        scope.raiseError(ObjException(exceptions.sqlUsage, message))

    private val sqlTypeClass = ObjClass("SqlType")
    /**
     * Ordinals follow this list, starting at 0 for Binary.
     */
    private val sqlTypes = listOf("Binary", "String", "Int", "Double", "Decimal", "Bool", "Instant", "Date", "DateTime")
        .mapIndexed { i, name -> name to ObjEnumEntry(sqlTypeClass, name, i) }.toMap()

    /** The SqlType of a column by its native type name. */
    fun sqlTypeOf(nativeType: String): ObjEnumEntry = sqlTypes.getValue(
        nativeType.uppercase().let {
            // The first match wins. "BOOLEAN" gives Bool before the INT test, "BIGINT" and
            // "INTEGER" give Int, and "DATETIME" gives DateTime before the DATE test. Any other
            // name gives String.
            when {
                "BOOL" in it -> "Bool"
                "INT" in it -> "Int"
                "REAL" in it || "FLOA" in it || "DOUB" in it -> "Double"
                "DEC" in it || "NUMERIC" in it -> "Decimal"
                "BLOB" in it || "BINARY" in it -> "Binary"
                "TIMESTAMP" in it || "DATETIME" in it -> "DateTime"
                "DATE" in it -> "Date"
                else -> "String"
            }
        }
    )
}

/** A result column as the backend reports it. */
internal data class SqlColumnMeta(val name: String, val sqlType: ObjEnumEntry, val nullable: Boolean, val nativeType: String)

/** Rows read by a backend, values already Lyng values. */
internal class SqlResultData(val columns: List<SqlColumnMeta>, val rows: List<List<Obj>>)

internal class SqlExecutionResult(val affectedRowsCount: Int, val generatedKeys: SqlResultData)

/** A database: runs blocks in transactions. */
internal interface SqlDatabaseBackend {
    suspend fun <T> transaction(scope: ScopeFacade, block: suspend (SqlTransactionBackend) -> T): T

    /**
     * Does nothing by default, for backends with nothing to release.
     */
    fun close() {}
}

/** One open transaction; parameters are already plain JDBC values. */
internal interface SqlTransactionBackend {
    suspend fun select(scope: ScopeFacade, clause: String, params: List<Any?>): SqlResultData

    suspend fun execute(scope: ScopeFacade, clause: String, params: List<Any?>): SqlExecutionResult
}

/** Whether a transaction is still running; objects bound to it fail once it has ended. */
internal class SqlTransactionLifetime(private val core: SqlCoreModule) {
    @Volatile
    private var closed = false

    fun ensureActive(scope: ScopeFacade) {
        // Once closed, every bound object raises SqlUsageException.
        if (closed) core.raiseUsage(scope, "the transaction has ended")
    }

    /**
     * Nothing reopens a lifetime once it is closed.
     */
    fun close() {
        closed = true
    }
}

internal class PreparedSqlClause(val clause: String, val params: List<Any?>)

/** Checks the `?` parameters' values and turns them into bindable values. */
internal fun prepareSqlClause(scope: Scope, types: SqlRuntimeTypes, clause: String, params: List<Obj>): PreparedSqlClause =
    PreparedSqlClause(clause, params.map {
        /**
         * Each value becomes a plain JDBC value, and an Instant is sent as its string form. Any
         * other type raises SqlUsageException.
         */
        when (it) {
            ObjNull -> null
            is ObjBool -> it.value
            is ObjInt -> it.value
            is ObjReal -> it.value
            is ObjString -> it.value
            is ObjBuffer -> it.byteArray
            is ObjInstant -> it.instant.toString()
            else -> types.core.raiseUsage(scope, "unsupported parameter type ${it.objClass.className}")
        }
    })
