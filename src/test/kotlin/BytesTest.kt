/*
 * Checks that CreateBufferFromFlow and PlusBufferFlow both turn integers into bytes by keeping the
 * low eight bits.
 */
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import net.sylerio.lyng.obj.CreateBufferFromFlow
import net.sylerio.lyng.obj.ObjInt
import net.sylerio.lyng.obj.PlusBufferFlow

class BytesTest {
    @Test
    fun bothFlowsKeepTheLowEightBits() = runBlocking {
        val ints = flowOf(ObjInt(1), ObjInt(256), ObjInt(-1), ObjInt(300))
        // For example, 256 becomes 0, -1 becomes 255 and 300 becomes 44 (300 − 256).
        val expected = listOf(1, 0, 255, 44).map { it.toUByte() }
        assertEquals(expected, CreateBufferFromFlow(ints).toList())
        assertEquals(expected, PlusBufferFlow(ints).toList())
    }
}
