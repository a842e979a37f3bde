package xdcl.eval

/** Primitive type reference. */
public data class ResolvedPrimitive(val kind: PrimitiveKind) : ResolvedType
