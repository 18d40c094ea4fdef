/*
 * Defines the script classes of `lyng.io.db` and the native objects that carry their data. One
 * SqlRuntimeTypes instance owns every ObjClass and the SqlCoreModule, and each SqlObj points back
 * to it, so natives reach the exception classes through their receiver. Objects made inside a
 * transaction hold its SqlTransactionLifetime and check it before handing out data. decodeAs
 * resolves a single simple type argument to a core value class and checks one-column rows against
 * it.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.ImportManager
import net.sylerio.lyng.Scope
import net.sylerio.lyng.TypeDecl
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjBool
import net.sylerio.lyng.obj.ObjBuffer
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjImmutableList
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjReal
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.objIterable
import net.sylerio.lyng.thisAs

/** The script classes of `lyng.io.db` with their native members bound. */
internal class SqlRuntimeTypes {
    /**
     * Its exception classes are the ones the natives raise and the ones install exports.
     */
    val core = SqlCoreModule()

    val database = ObjClass("Database").apply {
        addFn("transaction") {
            // The backend runs the script block given as the first argument inside a transaction,
            // through TransactionBlockRunner, with the calling scope passed along.
            thisAs<SqlDatabaseObj>().backend.transaction(this, TransactionBlockRunner(this@SqlRuntimeTypes, this, requiredArg(0)))
        }
        addFn("close", DatabaseCloseFn())
    }
    val transaction = ObjClass("SqlTransaction").apply {
        addFn("select", SqlTransactionSelectFn())
        addFn("execute", SqlTransactionExecuteFn())
    }
    val resultSet = ObjClass("ResultSet", objIterable).apply {
        addProperty("columns") {
            val self = thisAs<SqlResultSetObj>()
            self.lifetime.ensureActive(this)
            ObjImmutableList(self.columns.map { SqlColumnObj(this@SqlRuntimeTypes, it) })
        }
        addFn("toList", ResultSetToListFn())
        addFn("decodeAs", ResultSetDecodeAsFn())
    }
    val row = ObjClass("SqlRow").apply {
        addProperty("size", SqlRowSizeGetter())
        addProperty("values", SqlRowValuesGetter())
        addFn("decodeAs", SqlRowDecodeAsFn())
    }
    val column = ObjClass("SqlColumn").apply {
        addProperty("name", SqlColumnNameGetter())
        addProperty("sqlType", SqlColumnSqlTypeGetter())
        addProperty("nullable", SqlColumnNullableGetter())
        addProperty("nativeType", SqlColumnNativeTypeGetter())
    }
    val executionResult = ObjClass("ExecutionResult").apply {
        addProperty("affectedRowsCount", ExecutionResultAffectedRowsCountGetter())
        addFn("getGeneratedKeys", ExecutionResultGetGeneratedKeysFn())
    }
    val decodedIterable = ObjClass("DecodedIterable", objIterable).apply {
        addFn("iterator", DecodedIterableIteratorFn())
    }
    val decodedIterator = ObjClass("DecodedIterator").apply {
        addFn("hasNext", DecodedIteratorHasNextFn())
        addFn("next", DecodedIteratorNextFn())
        addFn("cancelIteration", DecodedIteratorCancelIterationFn())
    }

    /** Registers package `lyng.io.db`: its classes and exception classes. */
    fun install(importManager: ImportManager) = importManager.addPackage("lyng.io.db") { module ->
        with(core.exceptions) {
            // Inside with, `database` resolves to core.exceptions.database, the DatabaseException
            // class. The Database class itself comes from the second list, and each entry is added
            // under its className.
            listOf(database, sqlExecution, sqlConstraint, sqlUsage, rollback)
        }.plus(listOf(database, transaction, resultSet, row, column, executionResult))
            .forEach { module.addConst(it.className, it) }
    }
}

/** A value of `lyng.io.db`, of one of [types]' classes. */
internal abstract class SqlObj(val types: SqlRuntimeTypes, override val objClass: ObjClass) : Obj()

internal class SqlDatabaseObj(types: SqlRuntimeTypes, val backend: SqlDatabaseBackend) : SqlObj(types, types.database)

internal class SqlTransactionObj(types: SqlRuntimeTypes, val backend: SqlTransactionBackend, val lifetime: SqlTransactionLifetime) :
    SqlObj(types, types.transaction)

internal class SqlResultSetObj(types: SqlRuntimeTypes, val lifetime: SqlTransactionLifetime, data: SqlResultData) :
    SqlObj(types, types.resultSet) {
    val columns = data.columns
    /**
     * Rows are wrapped once, here, so toList returns the same SqlRowObj instances on every call.
     */
    val rows = data.rows.map { SqlRowObj(types, it) }
}

internal class SqlRowObj(types: SqlRuntimeTypes, val values: List<Obj>) : SqlObj(types, types.row) {
    override fun toString() = values.toString()
}

internal class SqlColumnObj(types: SqlRuntimeTypes, val meta: SqlColumnMeta) : SqlObj(types, types.column)

internal class SqlExecutionResultObj(types: SqlRuntimeTypes, val lifetime: SqlTransactionLifetime, val result: SqlExecutionResult) :
    SqlObj(types, types.executionResult)

internal class SqlDecodedIterableObj(
    types: SqlRuntimeTypes,
    val lifetime: SqlTransactionLifetime,
    val rows: List<SqlRowObj>,
    val targetType: ObjClass,
) : SqlObj(types, types.decodedIterable)

internal class SqlDecodedIteratorObj(
    types: SqlRuntimeTypes,
    val lifetime: SqlTransactionLifetime,
    val rows: Iterator<SqlRowObj>,
    val targetType: ObjClass,
) : SqlObj(types, types.decodedIterator)

/**
 * Keyed by className. The root object class as a target accepts any value in decodeSqlRow.
 */
private val decodeTargets = listOf(ObjInt.type, ObjReal.type, ObjString.type, ObjBool.type, ObjBuffer.type, Obj.rootObjectClass)
    .associateBy { it.className }

/**
 * The core value class named by the call's type argument. Script classes need the script
 * compiler, so any other target is a SqlUsageException.
 */
internal fun resolveDecodeTargetType(scope: Scope): ObjClass {
    // Only one simple type argument names a target. No argument, several, or a non-simple one
    // gives null, which leads to the usage error shown as decodeAs<?>.
    val name = (scope.args.typeArgs.singleOrNull() as? TypeDecl.Simple)?.name
    // The receiver must be an SqlObj, because that is how the core module and its
    // SqlUsageException are reached.
    return decodeTargets[name] ?: (scope.thisObj as SqlObj).types.core.raiseUsage(
        scope, "decodeAs<${name ?: "?"}>: only ${decodeTargets.keys.joinToString()} can be decoded without the script compiler"
    )
}

/** Decodes a one-column row to [targetType]. */
internal fun decodeSqlRow(scope: Scope, row: SqlRowObj, targetType: ObjClass): Obj {
    val core = row.types.core
    // For example, a row of 2 values fails with "needs a one-column row, got 2".
    if (row.values.size != 1) core.raiseUsage(scope, "decodeAs<${targetType.className}> needs a one-column row, got ${row.values.size}")
    val value = row.values[0]
    // Null passes for any target and the root class passes anything. Otherwise the class must be
    // identical, with no widening, so an Int value decoded as Real fails.
    if (targetType !== Obj.rootObjectClass && value !== ObjNull && value.objClass !== targetType)
        core.raiseUsage(scope, "cannot decode ${value.objClass.className} as ${targetType.className}")
    // The value itself is returned, with no conversion.
    return value
}
