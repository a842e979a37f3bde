package xdcl.eval

/** `map<K, V>`. */
public data class ResolvedMap(val key: ResolvedType, val value: ResolvedType) : ResolvedType
