package xdcl

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.DocComment
import xdcl.data.ast.FloatValue
import xdcl.data.ast.Identifier
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapEntry
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.EvaluationResult
import xdcl.eval.Evaluator
import xdcl.eval.NamedSchema
import xdcl.eval.RegistryBuildResult
import xdcl.eval.SchemaRegistry
import xdcl.text.SourceMap
import kotlin.test.fail

/** Builds a registry from schema texts named `s0.xdcl`, `s1.xdcl`, …, failing the test on errors. */
fun registryOf(vararg schemas: String): SchemaRegistry =
    when (val built = buildSchemas(*schemas)) {
        is RegistryBuildResult.Built -> built.registry
        is RegistryBuildResult.Errors -> fail("schema errors: ${built.errors.map { it.message }}")
    }

/**
 * Documents are named by argument position, so reordering the schemas changes the document names
 * that diagnostics cite.
 */
fun buildSchemas(vararg schemas: String): RegistryBuildResult =
    SchemaRegistry.build(schemas.mapIndexed { i, text -> NamedSchema("s$i.xdcl", text) })

/**
 * Hand-built configuration nodes, as a caller's parser would hand them in. Each node gets its own
 * span: a fresh `[loc, endLoc)` after every span handed out before, so spans can be compared.
 */
private var nextOffset = 0

/**
 * Spans are one offset wide, with a one-offset gap between them, and never start at 0. Starting
 * from 0 this yields (1, 2), then (4, 5), with nextOffset ending at 3 and then 6. Offsets are
 * never reset between calls.
 */
private fun span(): Pair<Int, Int> = (nextOffset + 1).let { nextOffset = it + 2; it to it + 1 }

fun id(name: String) = span().let { Identifier(name, it.first, it.second) }
fun str(value: String) = span().let { StringValue(value, it.first, it.second) }
fun int(value: Long) = span().let { IntValue(value, it.first, it.second) }
fun float(value: Double) = span().let { FloatValue(value, it.first, it.second) }
fun bool(value: Boolean) = span().let { BoolValue(value, it.first, it.second) }
fun sym(value: String) = span().let { SymbolValue(value, it.first, it.second) }
fun name(value: String) = span().let { IdentifierValue(value, it.first, it.second) }
/**
 * A container's span is taken after its already-built children, so it does not enclose them.
 */
fun list(vararg elements: Value) = span().let { ListValue(elements.toList(), it.first, it.second) }
/**
 * Every entry gets the same doc comment, spanned on its key. An entry's span runs from its key's
 * loc to its value's endLoc.
 */
fun map(vararg entries: Pair<Value, Value>, doc: String? = null) = span().let { s ->
    MapValue(entries.map { (k, v) -> MapEntry(k, v, doc?.let { DocComment(it, k.loc, k.endLoc) }, k.loc, v.endLoc) }, s.first, s.second)
}
fun block(vararg properties: PropertyAssignment) = span().let { AnonymousBlock(properties.toList(), it.first, it.second) }
/**
 * "A & B" yields a two-name head, whose simpleName is null. The block's span is taken before its
 * head's names.
 */
fun named(head: String, vararg properties: PropertyAssignment) =
    span().let { NamedBlock(head.split(" & ").map(::id), properties.toList(), it.first, it.second) }
/**
 * The value is built before the name, so the name's span comes after the value's.
 */
infix fun String.set(value: Value) = id(this).let { PropertyAssignment(it, value, it.loc, value.endLoc) }

/** A configuration of one top-level body `root { properties }`. */
fun config(root: String, vararg properties: PropertyAssignment) =
    ConfigFile(items = listOf(named(root, *properties)), startOffset = 0, endOffset = nextOffset)

/** A source map long enough for every span handed out so far. */
fun configSourceMap() = SourceMap.build(" ".repeat(nextOffset + 1))

/**
 * The source map is sized to the offsets handed out so far, so build every node of [file] before
 * calling this.
 */
fun evaluate(registry: SchemaRegistry, file: ConfigFile): EvaluationResult =
    Evaluator.evaluate(registry, file, configSourceMap())
