package net.sylerio.lyng

import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjNull
import net.sylerio.lyng.obj.ObjRecord
import net.sylerio.lyng.obj.ObjVoid

/** The arguments of a call: positional and named values, and the call's type arguments. */
class Arguments(
    val list: List<Obj>,
    val named: Map<String, Obj> = emptyMap(),
    val typeArgs: List<TypeDecl> = emptyList(),
) {
    constructor(vararg values: Obj) : this(values.toList())
}

/** A source position; native code has only [builtIn]. */
class Pos private constructor() {
    companion object {
        val builtIn = Pos()
    }
}

/** A raised Lyng error: a Kotlin exception carrying the Lyng exception object and so its class. */
class ExecutionError(val errorObject: ObjException) : RuntimeException(errorObject.message)

/** What a native function receives: its receiver, its arguments and the ways to raise Lyng errors. */
abstract class ScopeFacade {
    abstract val thisObj: Obj
    abstract val args: Arguments

    fun raiseError(error: ObjException): Nothing = throw ExecutionError(error)

    fun raiseError(message: String): Nothing = raiseError(ObjException(ObjException.Root, message))

    fun raiseClassCastError(message: String): Nothing = raiseError(ObjException(ObjException.ClassCast, message))

    fun raiseIllegalArgument(message: String): Nothing = raiseError(ObjException(ObjException.IllegalArgument, message))

    fun raiseIllegalState(message: String): Nothing = raiseError(ObjException(ObjException.IllegalState, message))

    inline fun <reified T : Obj> requiredArg(index: Int): T {
        // index counts from 0 but the message counts from 1. Index 0 with no arguments reads
        // "Expected argument 1, got 0".
        val arg = args.list.getOrNull(index) ?: raiseIllegalArgument("Expected argument ${index + 1}, got ${args.list.size}")
        return arg as? T ?: raiseClassCastError("Expected type ${T::class.simpleName}, got ${arg.objClass.className}")
    }

    inline fun <reified T : Obj> thisAs(): T =
        thisObj as? T ?: raiseClassCastError("Cannot cast ${thisObj.objClass.className} to ${T::class.simpleName}")

    /** Runs a callable [callee] with [args] and [thisObj] as its receiver. */
    suspend fun call(callee: Obj, args: Arguments = Arguments(), thisObj: Obj = ObjNull): Obj =
        callee.callOn(Scope(requireScope(), args, thisObj))
}

/** The same as the member, for the closures that import it as `net.sylerio.lyng.thisAs`. */
inline fun <reified T : Obj> ScopeFacade.thisAs(): T = thisAs<T>()

/**
 * Throws ClassCastException if the facade is not a Scope.
 */
fun ScopeFacade.requireScope(): Scope = this as Scope

/** A call frame, or a module's scope: receiver, arguments, declared names and the import manager. */
open class Scope(
    val parent: Scope? = null,
    override val args: Arguments = Arguments(),
    override val thisObj: Obj = ObjVoid,
    val importManager: ImportManager = parent?.importManager ?: ImportManager(),
) : ScopeFacade() {
    /**
     * Holds only this scope's own names. get falls back to the parent chain.
     */
    private val objects = mutableMapOf<String, ObjRecord>()

    fun addConst(name: String, value: Obj) {
        objects[name] = ObjRecord(value)
    }

    /**
     * Looks in this scope first, then each parent in turn, so a nearer name hides an outer one.
     * Returns null if no scope has it.
     */
    fun get(name: String): ObjRecord? = objects[name] ?: parent?.get(name)

    inline fun <reified T : Obj> requireOnlyArg(): T {
        // Checked before requiredArg so that extra arguments fail too, not only a missing one.
        if (args.list.size != 1) raiseError("Expected exactly 1 argument, got ${args.list.size}")
        return requiredArg(0)
    }
}

/** Packages by name; each package's module scope is built on first use by the installer registered for it. */
class ImportManager {
    private val installers = mutableMapOf<String, (Scope) -> Unit>()
    private val modules = mutableMapOf<String, Scope>()

    /**
     * Uses the same lock as createModuleScope. Registering a name again after its module is built
     * does not change that module.
     */
    fun addPackage(name: String, installer: (Scope) -> Unit) = synchronized(modules) {
        installers[name] = installer
    }

    /**
     * Each installer runs at most once per manager, and later calls return the same scope. An
     * unregistered name throws IllegalStateException, not a Lyng error.
     */
    fun createModuleScope(pos: Pos, name: String): Scope = synchronized(modules) {
        modules.getOrPut(name) {
            val installer = installers[name] ?: error("package $name is not installed")
            Scope(importManager = this).also(installer)
        }
    }
}
