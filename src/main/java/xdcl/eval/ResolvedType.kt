package xdcl.eval

sealed interface ResolvedType
