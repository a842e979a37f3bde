package xdcl.schema.ast

import xdcl.text.Located

/** A parsed schema document: optional `package`, then imports, then declarations. */
data class SchemaFile(
    val packageName: QualifiedName?,
    val imports: List<ImportDecl>,
    val decls: List<Decl>,
    override val loc: Int,
    override val endLoc: Int,
) : Located

/** The package's name segments, `["a", "b"]` for `package a.b`; empty with no package clause. */
val SchemaFile.packageParts: List<String> get() = packageName?.parts?.map { it.name } ?: emptyList()
