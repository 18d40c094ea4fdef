package net.sylerio.lyng.obj

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one byte per source element, in source order; 256 wraps to 0.
 */
class PlusBufferFlow(private val source: Flow<Obj>) : Flow<UByte> {
    override suspend fun collect(collector: FlowCollector<UByte>) {
        source.collect { obj ->
            val v = obj.toLong()
            // only the low 8 bits of the value are kept
            collector.emit(v.toUByte())
        }
    }

}
