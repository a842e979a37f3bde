package xdcl.eval

/**
 * `list<T>`, with [element] as `T`.
 */
public data class ResolvedList(val element: ResolvedType) : ResolvedType
