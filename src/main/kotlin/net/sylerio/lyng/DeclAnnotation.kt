package net.sylerio.lyng

/** An annotation on a declaration; only held here, not read. */
class DeclAnnotation
