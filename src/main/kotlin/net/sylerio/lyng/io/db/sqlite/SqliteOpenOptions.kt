/*
 * Settings that decide how JdbcSqlDatabaseBackend opens each SQLite connection.
 */
package net.sylerio.lyng.io.db.sqlite

data class SqliteOpenOptions(
    val path: String,
    val readOnly: Boolean,
    val createIfMissing: Boolean,
    val foreignKeys: Boolean,
    val busyTimeoutMillis: Int,
)
