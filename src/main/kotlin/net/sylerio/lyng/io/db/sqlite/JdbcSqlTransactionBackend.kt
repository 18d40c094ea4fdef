/*
 * Runs a transaction's statements over one JDBC connection and reads results into Lyng values.
 * select and execute both bind parameters by position, starting at 1 as JDBC counts. Both run
 * inside jdbc, which turns a SQLException into a Lyng database exception, and both use read to
 * build columns and rows. The free helpers cover rolling back with the same error mapping, telling
 * a deliberate RollbackException from a failure, attaching a second failure to the first as
 * suppressed, and mapping errors raised while opening.
 */
package net.sylerio.lyng.io.db.sqlite

import java.sql.Connection
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.sql.Statement
import net.sylerio.lyng.ExecutionError
import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.io.db.SqlColumnMeta
import net.sylerio.lyng.io.db.SqlCoreModule
import net.sylerio.lyng.io.db.SqlExecutionResult
import net.sylerio.lyng.io.db.SqlResultData
import net.sylerio.lyng.io.db.SqlTransactionBackend
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool
import net.sylerio.lyng.obj.ObjBuffer
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjReal
import net.sylerio.lyng.obj.ObjString
import org.sqlite.SQLiteErrorCode
import org.sqlite.SQLiteException

/** Runs the statements of one transaction on its JDBC connection. */
internal class JdbcSqlTransactionBackend(
    private val core: SqlCoreModule,
    private val connection: Connection,
) : SqlTransactionBackend {
    override suspend fun select(scope: ScopeFacade, clause: String, params: List<Any?>): SqlResultData = jdbc(scope, core) {
        // use closes the statement and the result set even when reading throws.
        connection.prepareStatement(clause).use { st ->
            params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
            st.executeQuery().use { read(it) }
        }
    }

    override suspend fun execute(scope: ScopeFacade, clause: String, params: List<Any?>): SqlExecutionResult = jdbc(scope, core) {
        // RETURN_GENERATED_KEYS lets the keys of inserted rows be read back after the update.
        connection.prepareStatement(clause, Statement.RETURN_GENERATED_KEYS).use { st ->
            params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
            val count = st.executeUpdate()
            SqlExecutionResult(count, st.generatedKeys.use { read(it) })
        }
    }

    /** Columns and rows; values by the column's type and content. */
    private fun read(rs: ResultSet): SqlResultData {
        val md = rs.metaData
        val columns = (1..md.columnCount).map { i ->
            val native = md.getColumnTypeName(i)
            // Only columnNoNulls counts as not nullable, so columnNullableUnknown is reported as
            // nullable.
            SqlColumnMeta(md.getColumnLabel(i), core.sqlTypeOf(native), md.isNullable(i) != ResultSetMetaData.columnNoNulls, native)
        }
        val rows = buildList {
            // Each value is read by its 1-based index while the cursor is on its row.
            while (rs.next()) add(columns.mapIndexed { i, c -> toObj(rs.getObject(i + 1), c.nativeType) })
        }
        return SqlResultData(columns, rows)
    }

    /**
     * The branches are ordered. A number in a column whose native type starts with BOOL becomes a
     * Bool, so 1 becomes true and 0 becomes false. Int or Long becomes Int, any other Number
     * becomes Real, a byte array becomes Buffer, and anything else becomes the String of its
     * toString.
     */
    private fun toObj(value: Any?, nativeType: String): Obj = when (value) {
        null -> ObjNull
        is Number if nativeType.uppercase().startsWith("BOOL") -> ObjBool(value.toLong() != 0L)
        is Int, is Long -> ObjInt(value.toLong())
        is Number -> ObjReal(value.toDouble())
        is ByteArray -> ObjBuffer(value)
        else -> ObjString(value.toString())
    }
}

/** Runs a JDBC call; its SQLException is raised as the db exception [mapSqlException] picks. */
private inline fun <T> jdbc(scope: ScopeFacade, core: SqlCoreModule, block: () -> T): T =
    try {
        block()
    } catch (e: SQLException) {
        throw mapSqlException(scope, core, e)
    }

internal fun rollbackOrThrow(scope: ScopeFacade, core: SqlCoreModule, connection: Connection) =
    jdbc(scope, core) { connection.rollback() }

/** Whether [t] is a raised RollbackException: an intended rollback, not a failure. */
internal fun isRollbackSignal(t: Throwable, core: SqlCoreModule): Boolean =
    t is ExecutionError && t.errorObject.objClass === core.exceptions.rollback

internal fun attachSecondaryFailure(primary: Throwable, secondary: Throwable) = primary.addSuppressed(secondary)

/** A statement's error as a Lyng error: constraint violations are SqlConstraintException, others SqlExecutionException. */
internal fun mapSqlException(scope: ScopeFacade, core: SqlCoreModule, e: SQLException): Throwable {
    // The low 8 bits of the SQLite result code are the primary code, so extended constraint codes
    // also match SQLITE_CONSTRAINT. A SQLException that is not a SQLiteException is never a
    // constraint error.
    val constraint = (e as? SQLiteException)?.resultCode?.code?.and(0xff) == SQLiteErrorCode.SQLITE_CONSTRAINT.code
    val cls = if (constraint) core.exceptions.sqlConstraint else core.exceptions.sqlExecution
    // Returned, not thrown, so jdbc can throw it. The driver's message is kept, or the class name
    // is used when there is none.
    return ExecutionError(ObjException(cls, e.message ?: cls.className))
}

internal fun mapOpenException(scope: ScopeFacade, core: SqlCoreModule, e: SQLException): Nothing =
    scope.raiseError(ObjException(core.exceptions.database, e.message ?: "cannot open the database"))
