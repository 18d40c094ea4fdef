package net.sylerio.lyng.obj

/** A Lyng exception: its class and message. Raised wrapped in [net.sylerio.lyng.ExecutionError]. */
class ObjException(val exceptionClass: ExceptionClass, val message: String) : Obj() {
    override val objClass: ObjClass get() = exceptionClass
    /**
     * Prints as the class name and message, for example "IllegalStateException: bad state".
     */
    override fun toString() = "${exceptionClass.className}: $message"

    companion object {
        /** The class of a Lyng exception. */
        class ExceptionClass(name: String, vararg parents: ObjClass) : ObjClass(name, *parents)

        /**
         * Every class below has Root as its only parent, so members missing from a subclass are
         * looked up on Root.
         */
        val Root = ExceptionClass("Exception")
        val IllegalArgument = ExceptionClass("IllegalArgumentException", Root)
        val IllegalState = ExceptionClass("IllegalStateException", Root)
        val IllegalOperation = ExceptionClass("IllegalOperationException", Root)
        val ClassCast = ExceptionClass("ClassCastException", Root)
        val IterationEnd = ExceptionClass("IterationEndException", Root)
    }
}
