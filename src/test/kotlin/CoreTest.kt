/*
 * Tests that a method is found through a class's parents and runs with the calling object as
 * receiver, and that raised errors keep their exception class.
 */
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import net.sylerio.lyng.Arguments
import net.sylerio.lyng.ExecutionError
import net.sylerio.lyng.Scope
import net.sylerio.lyng.obj.Obj
import net.sylerio.lyng.obj.ObjClass
import net.sylerio.lyng.obj.ObjException
import net.sylerio.lyng.obj.ObjString
import net.sylerio.lyng.obj.raiseIllegalOperation

class CoreTest {
    private class Thing(override val objClass: ObjClass, val tag: String) : Obj()

    private val base = ObjClass("Base").apply {
        addFn("tag") { ObjString((thisObj as Thing).tag + args.list.joinToString("") { (it as ObjString).value }) }
        addFn("fail") { raiseIllegalOperation("denied") }
    }
    /**
     * Base is the second parent, so lookup must pass over Other, which defines nothing.
     */
    private val derived = ObjClass("Derived", ObjClass("Other"), base)

    @Test
    fun memberIsFoundThroughParentsAndCalledWithItsReceiver() = runBlocking {
        // The method joins the receiver's tag with its arguments: "t" plus "!" gives "t!".
        val result = Thing(derived, "t").invokeInstanceMethod(Scope(), "tag", Arguments(ObjString("!")))
        assertEquals("t!", (result as ObjString).value)
    }

    @Test
    fun raisedErrorKeepsItsClass() = runBlocking {
        val e = assertFailsWith<ExecutionError> { Thing(derived, "t").invokeInstanceMethod(Scope(), "fail") }
        assertSame(ObjException.IllegalOperation, e.errorObject.objClass)
        assertEquals("denied", e.message)
        // Calling a method that no class defines raises an error of the root Exception class.
        val missing = assertFailsWith<ExecutionError> { Thing(derived, "t").invokeInstanceMethod(Scope(), "nope") }
        assertSame(ObjException.Root, missing.errorObject.objClass)
    }
}
