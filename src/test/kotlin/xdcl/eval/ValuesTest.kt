/*
 * Tests the value model and its text helpers, mostly on effective values built by hand with -1
 * locations. It checks type and refinement rendering, literal and double formatting, config source
 * literals, composition labels, equality and child traversal. Only the rendering and equality
 * tests go through a registry or the evaluator. The composed-map fixture holds one clean entry
 * with full provenance and one poisoned entry, so each helper is exercised on both kinds.
 */
package xdcl.eval

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import xdcl.block
import xdcl.config
import xdcl.evaluate
import xdcl.registryOf
import xdcl.set
import xdcl.text.renderDouble

class ValuesTest {
    /**
     * Wraps a primitive with the ResolvedPrimitive of the matching kind, so typed values can be
     * built without a schema.
     */
    private fun prim(v: PrimitiveValue) = EffectivePrimitive(
        v,
        ResolvedPrimitive(
            when (v) {
                is PrimitiveValue.Bool -> PrimitiveKind.Bool
                is PrimitiveValue.Int -> PrimitiveKind.Int
                is PrimitiveValue.Float -> PrimitiveKind.Float
                is PrimitiveValue.Str -> PrimitiveKind.String
                is PrimitiveValue.Sym -> PrimitiveKind.Symbol
            },
        ),
        -1, -1,
    )
    private fun int(v: Long) = prim(PrimitiveValue.Int(v))
    private fun str(v: String) = prim(PrimitiveValue.Str(v))
    private val intList = ResolvedList(ResolvedPrimitive(PrimitiveKind.Int))
    private val strIntMap = ResolvedMap(ResolvedPrimitive(PrimitiveKind.String), ResolvedPrimitive(PrimitiveKind.Int))
    private fun list(vararg e: EffectiveValue) = EffectiveList(e.toList(), intList, -1, -1)
    private fun map(vararg e: Pair<EffectiveValue, EffectiveValue>) =
        EffectiveMap(e.map { EffectiveMapEntry(it.first, it.second, -1, -1) }, strIntMap, -1, -1)
    /**
     * A poisoned value with two contributors, one and two; renderers show it as their conflict.
     */
    private val poison = EffectivePoison(listOf(PoisonContributor("one"), PoisonContributor("two")), "d", intList, -1, -1)
    /**
     * Only origin sets prefab, so its label gets a prefab suffix and other's does not.
     */
    private val origin = CompositionOrigin.Contribution("base.xdcl", "team", 0, prefab = "web")
    private val other = CompositionOrigin.Contribution("other.xdcl", "org", 1)
    /**
     * The first entry was put by origin, overrides other and is also set by config; the second
     * entry is poisoned.
     */
    private fun composedMap() = EffectiveComposedMap(
        listOf(
            CleanMapEntry(str("k"), int(2), ElementProvenance(origin, CompositionOp.PUT), listOf(other), listOf(CompositionOrigin.Config)),
            PoisonedMapEntry(str("p"), poison.contributors, "d"),
        ),
        emptyList(), strIntMap, -1, -1,
    )

    @Test
    fun rendersTypesRefinementsAndLiterals() {
        val registry = registryOf(
            """
            type Port = Int[in 1..65535]
            type Name = String[length > 0]
            type Mode = Symbol[in [:fast, :safe]]
            type Code = String[matches "a+"]
            type Short = String[length in 1..3]
            type NotX = String[!= "x\"y"]
            type Shape = Circle | Square
            record Circle { r: Float }
            record Square { s: Float }
            record Holder { ports: [String: [Port]]  shape: Shape  c: Circle  f: Float }
            """.trimIndent(),
        )
        val holder = registry.resolveRecord(QName(listOf("Holder")))!!
        // Nested containers render with aliases kept, so the inner list shows Port.
        assertEquals(listOf("[String: [Port]]", "Shape", "Circle", "Float"), holder.properties.map { renderTypeName(it.type) })
        // Only refinement aliases are kept; Shape, a union, maps to null and is dropped.
        val labels = registry.typeAliases().mapNotNull { (q, t) -> (t as? ResolvedRefinement)?.let { q.last to renderRefinementInlayLabel(it.predicate) } }
        assertEquals(
            mapOf(
                "Port" to "in 1..65535", "Name" to "length > 0", "Mode" to "in [:fast, :safe]",
                "Code" to "matches \"a+\"", "Short" to "length in 1..3", "NotX" to "!= \"x\\\"y\"",
            ),
            labels.toMap(),
        )
        // String literals escape the quote, backslash, tab, newline and carriage return, and
        // floats use positional notation.
        assertEquals(
            listOf("\"a\\\"b\\\\c\\t\\n\\r\"", ":s", "0.0000001", "false"),
            listOf(PrimitiveValue.Str("a\"b\\c\t\n\r"), PrimitiveValue.Sym("s"), PrimitiveValue.Float(1e-7), PrimitiveValue.Bool(false))
                .map(::renderPrimitiveLiteral),
        )
    }

    @Test
    fun renderDoubleWritesPositionalDecimals() {
        // None of these renders with an exponent. Each finite value keeps a fractional part, and
        // negative zero keeps its sign.
        assertEquals(
            listOf("0.0000001", "10000000000000000.0", "123.45", "100.0", "-0.0025", "-0.0", "0.0", "NaN"),
            listOf(1e-7, 1e16, 123.45, 100.0, -2.5e-3, -0.0, 0.0, Double.NaN).map(::renderDouble),
        )
    }

    @Test
    fun configSourceLiteralsOnlyForPlainValues() {
        assertEquals("[1, 2]", configSourceLiteral(list(int(1), int(2))))
        assertEquals("[\"k\": 1]", configSourceLiteral(map(str("k") to int(1))))
        assertEquals("[:]", configSourceLiteral(map()))
        // Any poisoned element or entry makes the whole literal null.
        assertNull(configSourceLiteral(list(int(1), poison)))
        assertNull(configSourceLiteral(map(str("k") to poison)))
        // Static type picks the overload. Through EffectiveValue the composed map yields null,
        // while the composed-map overload renders clean entries and skips the poisoned one. With
        // only the poisoned entry left, the result is [:].
        assertNull(configSourceLiteral(composedMap() as EffectiveValue))
        assertEquals("[\"k\": 2]", configSourceLiteral(composedMap()))
        assertEquals("[:]", configSourceLiteral(composedMap().let { it.copy(entries = it.entries.drop(1)) }))
    }

    @Test
    fun compositionRenderingLabelsSuffixesAndWindowRows() {
        val doc = { d: String -> d.removeSuffix(".xdcl") }
        // The suffix lists the entry's origin, what it overrides and the other writers; doc strips
        // .xdcl to shorten document names.
        assertEquals("base, team prefab 'web'; overrides other, org; also config", CompositionRendering.entrySuffix(composedMap().entries[0] as CleanMapEntry, doc))
        // An entry with no provenance has no suffix.
        assertNull(CompositionRendering.entrySuffix(CleanMapEntry(str("k"), int(1), null)))
        // Each window edge is described with the op its role implies, reset for the floor and
        // restrict for the lock, and the unobserved count is pluralised.
        assertEquals(
            listOf(
                "window: floored at base, team prefab 'web' ('reset') — 1 contribution below unobserved",
                "window: locked at other, org ('restrict') — 2 contributions above unobserved",
            ),
            CompositionRendering.windowClipLines(WindowClip(origin, 1, other, 2), doc),
        )
        val server = ScopeKey.Record(QName(listOf("a", "Server")))
        // Labels use the last segment of a record name and join trait names with &.
        assertEquals("team default for record Server", CompositionRendering.provenanceLabel(Provenance.UserDefault(server, "d", 0, 1, "team")))
        assertEquals("org prefab 'p' for trait A & B", CompositionRendering.provenanceLabel(
            Provenance.Prefab("p", ScopeKey.Trait(linkedSetOf(QName(listOf("A")), QName(listOf("B")))), "d", 0, 1, "org")))
        // Only the first value passes a source and showType, yielding its type and the source in
        // parentheses. Maps render with braces here, the composed map as its type plus "composed",
        // and poison as its contributors.
        assertEquals(
            listOf("Int = 1 (s)", "[1, 2]", "{\"k\": 1}", "[String: Int] (composed)", "(poisoned: one vs two)"),
            listOf(int(1), list(int(1), int(2)), map(str("k") to int(1)), composedMap(), poison)
                .mapIndexed { i, v -> CompositionRendering.composedValueTail(v, if (i == 0) "s" else null, showType = i == 0) },
        )
    }

    @Test
    fun valueEqualityByEffectiveAndWrittenIdentity() {
        // port defaults to 80, so a leaves it to the default, b writes 80 and c writes 81.
        val registry = registryOf("record Server { host: String  port: Int = 80 }\ntemplate T { t { a: Server  b: Server  c: Server } }")
        val root = evaluate(registry, config(
            "t", "a" set block("host" set xdcl.str("h")), "b" set block("host" set xdcl.str("h"), "port" set xdcl.int(80)),
            "c" set block("host" set xdcl.str("h"), "port" set xdcl.int(81)),
        )).definition!!.record
        val (a, b, c) = root.properties.map { it.value as EffectiveRecord }
        val aOtherDefault = a.copy(properties = a.properties.map { if (it.name == "port") it.copy(value = int(81)) else it })
        // valueEquals compares effective values, so a and b match. writtenValueEquals compares
        // only what was written, so changing a's defaulted port keeps written equality but breaks
        // effective equality.
        assertTrue(valueEquals(a, b))
        assertFalse(writtenValueEquals(a, b))
        assertFalse(valueEquals(b, c))
        assertTrue(writtenValueEquals(a, aOtherDefault))
        assertFalse(valueEquals(a, aOtherDefault))
        // Int 1 and Float 1.0 differ, list order matters, and map entry order does not.
        assertFalse(valueEquals(int(1), prim(PrimitiveValue.Float(1.0))))
        assertFalse(valueEquals(list(int(1), int(2)), list(int(2), int(1))))
        assertTrue(valueEquals(map(str("a") to int(1), str("b") to int(2)), map(str("b") to int(2), str("a") to int(1))))
    }

    @Test
    fun childrenFollowTheDescentFlags() {
        val m = map(str("k") to int(1))
        // children yields each map key, then its value. The flags drop map keys, composed-map
        // keys, or everything inside a composed container. The poisoned entry contributes no
        // children.
        assertEquals(listOf(str("k"), int(1)), m.children().toList())
        assertEquals(listOf(int(1)), m.children(descendMapKeys = false).toList())
        assertEquals(listOf(str("k"), int(2)), composedMap().children().toList())
        assertEquals(listOf(int(2)), composedMap().children(descendComposedMapKeys = false).toList())
        assertEquals(emptyList(), composedMap().children(descendComposedContainers = false).toList())
    }
}
