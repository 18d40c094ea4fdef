/*
 * Pairs a record with a list of declaration annotations as one data value.
 */
package net.sylerio.lyng.io.db

import net.sylerio.lyng.DeclAnnotation
import net.sylerio.lyng.obj.ObjRecord

internal data class FieldDecodeTarget(
    val record: ObjRecord,
    val annotations: List<DeclAnnotation>,
)
