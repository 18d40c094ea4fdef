package net.sylerio.lyng.obj

import kotlin.time.Instant
import net.sylerio.lyng.Arguments
import net.sylerio.lyng.Scope
import net.sylerio.lyng.ScopeFacade

/** Base of every Lyng value. */
open class Obj {
    /**
     * Member lookup goes through this class, so subclasses override it to expose their own
     * members.
     */
    open val objClass: ObjClass get() = rootObjectClass

    /** Calls this value; a class called as a constructor overrides it. */
    open suspend fun callOn(scope: Scope): Obj = scope.raiseError("${objClass.className} is not callable")

    /** Calls the member [name] of this value's class (or of its parents) with this value as receiver. */
    suspend fun invokeInstanceMethod(scope: Scope, name: String, args: Arguments = Arguments()): Obj {
        // Searches the class first, then its parents. A missing member raises.
        val member = objClass.findMember(name) ?: scope.raiseError("${objClass.className} has no member $name")
        return scope.call(member, args, this)
    }

    /**
     * The base returns the same instance.
     */
    open fun byValueCopy(): Obj = this

    /**
     * Only number types override this. Any other value raises IllegalArgumentException.
     */
    open fun toLong(): Long = throw IllegalArgumentException("${objClass.className} is not a number")

    companion object {
        val rootObjectClass = ObjClass("Object")

        fun from(value: Boolean): Obj = ObjBool(value)
    }
}

/** A Lyng class: its name, its parents and its native members (functions and property getters). */
open class ObjClass(val className: String, vararg parents: ObjClass) : Obj() {
    val parents: List<ObjClass> = parents.toList()
    private val members = mutableMapOf<String, Obj>()

    /**
     * A later function or property with the same name replaces the earlier member.
     */
    fun addFn(name: String, fn: suspend ScopeFacade.() -> Obj) {
        members[name] = ObjNativeCallable(fn)
    }

    /** A property is read by calling its getter with the instance as receiver. */
    fun addProperty(name: String, getter: suspend ScopeFacade.() -> Obj) = addFn(name, getter)

    /**
     * Own members shadow the parents' members. Parents are searched in order, each one fully
     * before the next.
     */
    fun findMember(name: String): Obj? = members[name] ?: parents.firstNotNullOfOrNull { it.findMember(name) }

    override fun toString() = className
}

/** A callable Lyng value wrapping a Kotlin lambda: how a host hands in blocks and handlers. */
class ObjNativeCallable(private val fn: suspend ScopeFacade.() -> Obj) : Obj() {
    /**
     * Runs the lambda with the calling scope as its receiver.
     */
    override suspend fun callOn(scope: Scope): Obj = scope.fn()
}

/** A declared name's slot. */
class ObjRecord(var value: Obj)

/** The class of iterable values. */
val objIterable = ObjClass("Iterable")

class ObjString(val value: String) : Obj() {
    override val objClass: ObjClass get() = type
    override fun toString() = value

    companion object {
        val type = ObjClass("String")
    }
}

class ObjInt(val value: Long) : Obj() {
    override val objClass: ObjClass get() = type
    override fun toLong() = value
    override fun toString() = value.toString()

    companion object {
        val type = ObjClass("Int")

        fun of(value: Int) = ObjInt(value.toLong())
    }
}

class ObjReal(val value: Double) : Obj() {
    override val objClass: ObjClass get() = type
    /**
     * Truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
     */
    override fun toLong() = value.toLong()
    override fun toString() = value.toString()

    companion object {
        val type = ObjClass("Real")
    }
}

class ObjBool(val value: Boolean) : Obj() {
    override val objClass: ObjClass get() = type
    override fun toString() = value.toString()

    companion object {
        val type = ObjClass("Bool")
    }
}

/**
 * ObjNull and ObjVoid keep the root Object class.
 */
object ObjNull : Obj() {
    override fun toString() = "null"
}

object ObjVoid : Obj() {
    override fun toString() = "void"
}

class ObjList(val list: List<Obj>) : Obj() {
    override val objClass: ObjClass get() = type
    override fun toString() = list.toString()

    companion object {
        val type = ObjClass("List", objIterable)
    }
}

class ObjImmutableList(val list: List<Obj>) : Obj() {
    /**
     * Reports the List class, so List members apply to it as well.
     */
    override val objClass: ObjClass get() = ObjList.type
    override fun toString() = list.toString()
}

class ObjMap(val map: Map<String, Obj>) : Obj() {
    override val objClass: ObjClass get() = type
    override fun toString() = map.toString()

    companion object {
        val type = ObjClass("Map")
    }
}

class ObjInstant(val instant: Instant) : Obj() {
    override fun toString() = instant.toString()
}

class ObjRegex(val regex: Regex) : Obj()

class ObjRegexMatch(val match: MatchResult) : Obj()

/** An entry of a Lyng enum. */
class ObjEnumEntry(val enumClass: ObjClass, val name: String, val ordinal: Int) : Obj() {
    override val objClass: ObjClass get() = enumClass
    override fun toString() = name
}

/**
 * Only an ObjBool converts. Any other value raises.
 */
fun Obj.toBool(): Boolean = (this as? ObjBool)?.value ?: throw IllegalArgumentException("${objClass.className} is not a Bool")

/**
 * Narrowing keeps the low 32 bits: an ObjInt of 4294967297 gives 1.
 */
fun Obj.toInt(): Int = toLong().toInt()

fun Int.toObj(): Obj = ObjInt.of(this)

fun String.toObj(): Obj = ObjString(this)

/**
 * Raised as an IllegalOperationException that carries the message.
 */
fun ScopeFacade.raiseIllegalOperation(message: String): Nothing =
    raiseError(ObjException(ObjException.IllegalOperation, message))

/** A Lyng Buffer: a sequence of bytes. */
class ObjBuffer(val byteArray: ByteArray) : Obj() {
    override val objClass: ObjClass get() = type
    // Bytes print unsigned, so bytes 1 and -1 print as "Buffer(1 255)".
    override fun toString() = byteArray.joinToString(" ", "Buffer(", ")") { (it.toInt() and 0xff).toString() }

    companion object {
        val type = ObjClass("Buffer")
    }
}
