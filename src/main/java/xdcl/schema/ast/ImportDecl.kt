package xdcl.schema.ast

import xdcl.text.Located

/** `import a.b`; the span covers the whole clause. */
data class ImportDecl(val name: QualifiedName, override val loc: Int, override val endLoc: Int) : Located
