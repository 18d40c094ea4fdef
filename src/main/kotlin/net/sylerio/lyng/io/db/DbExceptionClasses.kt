/*
 * Bundles five exception classes into one data value that is compared and copied field by field,
 * like any data class.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.obj.ObjException

internal data class DbExceptionClasses(
    val database: ObjException.Companion.ExceptionClass,
    val sqlExecution: ObjException.Companion.ExceptionClass,
    val sqlConstraint: ObjException.Companion.ExceptionClass,
    val sqlUsage: ObjException.Companion.ExceptionClass,
    val rollback: ObjException.Companion.ExceptionClass,
)
