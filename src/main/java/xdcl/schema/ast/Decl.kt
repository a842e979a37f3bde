package xdcl.schema.ast

import xdcl.text.Located

/** A top-level declaration; its span starts at its first modifier or keyword. */
sealed interface Decl : Located {
    /**
     * Every declaration kind carries exactly one declared name. For templates and extensions this
     * is the declaration's name, such as `Service`, not the root block's [RootBlock.rootName],
     * such as `service`. Lookups by root name must read the root block instead.
     */
    val name: Identifier
}

/** `@T record Name { properties }`. */
data class RecordDecl(
    override val name: Identifier,
    val properties: List<PropertyDecl>,
    val traits: List<TypeRef>,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** `trait Name { properties }`. */
data class TraitDecl(
    override val name: Identifier,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** `@T template Name { rootName { properties } }`. */
data class TemplateDecl(
    override val name: Identifier,
    val traits: List<TypeRef>,
    val root: RootBlock,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** `@(Targets extension) @T extension Name { rootName { properties } }`. */
data class ExtensionDecl(
    override val name: Identifier,
    val targetTraits: List<TypeRef>,
    val traits: List<TypeRef>,
    val root: RootBlock,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** `type Name = type`. */
data class TypeAliasDecl(
    override val name: Identifier,
    val type: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : Decl

/** The one root block of a template or extension body. */
data class RootBlock(
    val rootName: Identifier,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : Located
