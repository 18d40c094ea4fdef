/*
 * Runs each transaction on a new SQLite JDBC connection, opened by openConnection from
 * SqliteOpenOptions and closed afterwards. The block runs with autocommit off, success commits,
 * any throwable triggers a rollback, and SQLExceptions are passed through mapSqlException.
 */
package net.sylerio.lyng.io.db.sqlite

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

import net.sylerio.lyng.ScopeFacade
import net.sylerio.lyng.io.db.SqlCoreModule
import net.sylerio.lyng.io.db.SqlDatabaseBackend
import net.sylerio.lyng.io.db.SqlTransactionBackend

import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteOpenMode

internal class JdbcSqlDatabaseBackend(
    private val core: SqlCoreModule,
    private val options: SqliteOpenOptions,
) : SqlDatabaseBackend {
    override suspend fun <T> transaction(
        scope: ScopeFacade,
        block: suspend (SqlTransactionBackend) -> T,
    ): T {
        val connection = openConnection(scope)
        try {
            // With autocommit off, every statement the block issues through tx stays uncommitted
            // until the commit below.
            connection.autoCommit = false
            val tx = JdbcSqlTransactionBackend(core, connection)
            val out = try {
                block(tx)
            } catch (t: Throwable) {
                try {
                    rollbackOrThrow(scope, core, connection)
                } catch (rollbackError: Throwable) {
                    if (isRollbackSignal(t, core)) {
                        attachSecondaryFailure(rollbackError, t)
                        throw rollbackError
                    } else {
                        attachSecondaryFailure(t, rollbackError)
                    }
                }
                throw t
            }
            // Reached only when the block returned normally.
            try {
                connection.commit()
            } catch (e: SQLException) {
                throw mapSqlException(scope, core, e)
            }
            return out
        } catch (e: SQLException) {
            throw mapSqlException(scope, core, e)
        } finally {
            // Close errors are dropped so they can't hide the returned value or an error already
            // in flight.
            try {
                connection.close()
            } catch (_: SQLException) {
                // ignore close failures
            }
        }
    }

    private fun openConnection(scope: ScopeFacade): Connection {
        return try {
            val config = SQLiteConfig()
            // OPEN_URI is set in both branches, so the path may be given as a file: URI.
            config.setOpenMode(SQLiteOpenMode.OPEN_URI)
            if (options.readOnly) {
                config.setReadOnly(true)
                config.setOpenMode(SQLiteOpenMode.READONLY)
            } else {
                config.setReadOnly(false)
                config.setOpenMode(SQLiteOpenMode.READWRITE)
                config.resetOpenMode(SQLiteOpenMode.CREATE) // on by default; only createIfMissing sets it
                if (options.createIfMissing) {
                    config.setOpenMode(SQLiteOpenMode.CREATE)
                }
            }
            config.enforceForeignKeys(options.foreignKeys)
            config.setBusyTimeout(options.busyTimeoutMillis)
            DriverManager.getConnection(jdbcUrl(options.path), config.toProperties())
        } catch (e: SQLException) {
            mapOpenException(scope, core, e)
        } catch (e: IllegalArgumentException) {
            scope.raiseIllegalArgument(e.message ?: "Invalid SQLite configuration")
        }
    }

    /**
     * ":memory:" maps to an in-memory database, and any other path is appended unchanged.
     */
    private fun jdbcUrl(path: String): String = when {
        path == ":memory:" -> "jdbc:sqlite::memory:"
        path.startsWith("/") -> "jdbc:sqlite:$path"
        else -> "jdbc:sqlite:$path"
    }

    /**
     * There is nothing to release here, since each transaction closes its own connection.
     */
    override fun close() {
        // connection lifecycles are transaction-scoped in jdbc backend
        super.close()
    }
}
