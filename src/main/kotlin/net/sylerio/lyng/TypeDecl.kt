/*
 * Models declared types as a sealed hierarchy in which each variant hands its nullability to the
 * base isNullable flag, and composite variants nest further TypeDecl values.
 */
package net.sylerio.lyng

sealed class TypeDecl(val isNullable: Boolean = false) {
    object TypeAny : TypeDecl()
    object TypeNullableAny : TypeDecl(true)

    /**
     * Simple and Generic are plain classes, so unlike the data-class variants they compare by
     * identity, not by name and arguments.
     */
    class Simple(val name: String, isNullable: Boolean) : TypeDecl(isNullable)

    class Generic(val name: String, val args: List<TypeDecl>, isNullable: Boolean) : TypeDecl(isNullable)

    data class Function(
        val receiver: TypeDecl?,
        val params: List<TypeDecl>,
        val returnType: TypeDecl,
        val nullable: Boolean = false
    ) : TypeDecl(nullable)

    data class Ellipsis(
        val elementType: TypeDecl,
        val nullable: Boolean = false
    ) : TypeDecl(nullable)

    data class Union(val options: List<TypeDecl>, val nullable: Boolean = false) : TypeDecl(nullable)
    data class Intersection(val options: List<TypeDecl>, val nullable: Boolean = false) : TypeDecl(nullable)

    data class TypeVar(val name: String, val nullable: Boolean = false) : TypeDecl(nullable)

    enum class Variance {
        In,
        Out,
        Invariant
    }

    /**
     * TypeParam does not extend TypeDecl, and it defaults to Invariant with no bound or default
     * type.
     */
    data class TypeParam(val name: String, val variance: Variance = Variance.Invariant, val bound: TypeDecl? = null, val defaultType: TypeDecl? = null)
}
