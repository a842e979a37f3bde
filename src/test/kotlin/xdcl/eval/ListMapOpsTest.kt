/*
 * Checks how list and map properties accept either plain literals or op records. Op records are
 * blocks whose properties name composition operations such as seed, prepend, append, put, remove,
 * reset and restrict. Each case evaluates a one-property t body against a template with an Int
 * list, a String-keyed map and a Symbol-keyed map. It then inspects either the composed value or
 * the single error message.
 */
package xdcl.eval

import xdcl.block
import xdcl.config
import xdcl.data.ast.Value
import xdcl.evaluate
import xdcl.int
import xdcl.list
import xdcl.map
import xdcl.name
import xdcl.registryOf
import xdcl.set
import xdcl.str
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ListMapOpsTest {
    private val registry = registryOf("template T { t { xs?: [Int]  m?: [String: Int]  syms?: [Symbol: Int] } }")

    private fun eval(property: String, value: Value) = evaluate(registry, config("t", property set value))
    /**
     * Requires no errors and returns the only property, so each case sets exactly one of the
     * optional properties.
     */
    private fun valueOf(property: String, value: Value): EffectiveValue =
        eval(property, value).also { assertEquals(emptyList(), it.errors) }.definition!!.record.properties.single().value
    /**
     * single fails the test unless exactly one error is reported.
     */
    private fun errorOf(property: String, value: Value): String = eval(property, value).errors.single().message
    private fun prim(v: EffectiveValue?) = (v as EffectivePrimitive).value
    private fun ints(vararg v: Long) = v.map { PrimitiveValue.Int(it) }

    @Test
    fun listOpRecordsCompose() {
        // The ops are written append, seed, prepend, but the elements come out prepend, seed,
        // append. Writing order does not decide element order, and each element keeps the op that
        // produced it.
        val composed = valueOf("xs", block("append" set list(int(3)), "seed" set list(int(2)), "prepend" set list(int(1))))
            as EffectiveComposedList
        assertEquals(ints(1, 2, 3), composed.values.map(::prim))
        assertEquals(listOf(CompositionOp.PREPEND, CompositionOp.SEED, CompositionOp.APPEND), composed.elements.map { it.provenance.op })
        val remove = "remove" set list(int(9))
        // reset replaces the value with [5]. Removing 9 changes nothing visible, yet the composed
        // list still records that the config wrote remove, and where.
        val reset = valueOf("xs", block("reset" set list(int(5)), remove)) as EffectiveComposedList
        assertEquals(ints(5), reset.values.map(::prim))
        assertEquals(Triple(true, remove.loc, remove.endLoc), Triple(reset.configWroteRemove, reset.configRemoveLoc, reset.configRemoveEndLoc))
    }

    @Test
    fun rejectsBadListOpRecords() {
        // An empty block is refused, and the message lists every list op.
        assertEquals("empty '{ }' is not a valid op record for '[Int]'; specify at least one of " +
            "{seed, prepend, append, remove, reset, restrict}", errorOf("xs", block()))
        assertTrue("unknown op 'apend' for '[Int]'" in errorOf("xs", block("apend" set list())))
        assertTrue(errorOf("xs", block("apend" set list())).endsWith("did you mean 'append'?"))
        // put is a map op; for a list it yields two suggestions, append and prepend.
        assertTrue(errorOf("xs", block("put" set list())).endsWith("did you mean one of 'append', 'prepend'?"))
        // restrict cannot be combined with seed because both set the value.
        assertEquals("'seed' / 'reset' / 'restrict' all set the value — choose one; 'restrict' already does",
            errorOf("xs", block("restrict" set list(), "seed" set list())))
        assertEquals("op 'append' expects a [Int] list literal, got Int", errorOf("xs", block("append" set int(1))))
        // A plain list literal is checked element by element against Int.
        assertEquals("type mismatch: expected Int, got String", errorOf("xs", list(str("a"))))
    }

    @Test
    fun mapOpRecordsCompose() {
        // seed adds a and put adds b. Removing the absent c drops nothing, leaving a=1 then b=2 in
        // that order, while still recording that remove was written.
        val composed = valueOf("m", block("seed" set map(str("a") to int(1)), "put" set map(str("b") to int(2)),
            "remove" set list(str("c")))) as EffectiveComposedMap
        val entries = composed.entries.map { it as CleanMapEntry }
        assertEquals(listOf(PrimitiveValue.Str("a"), PrimitiveValue.Str("b")), entries.map { prim(it.key) })
        assertEquals(ints(1, 2), entries.map { prim(it.value) })
        assertEquals(true, composed.configWroteRemove)
        // An identifier key reads as a String key.
        val literal = valueOf("m", map(name("k") to int(1))) as EffectiveMap
        assertEquals(PrimitiveValue.Str("k"), prim(literal.entries.single().key))
    }

    @Test
    fun rejectsBadMapOpRecordsAndKeys() {
        assertTrue("specify at least one of {seed, put, remove, reset, restrict}" in errorOf("m", block()))
        assertTrue(errorOf("m", block("append" set map())).endsWith("did you mean 'put'?"))
        // The same key in both seed and put of one block is an error, rather than put overriding
        // seed.
        assertEquals("key \"a\" is set by both 'seed' and 'put' in one block — a key may appear in only one of them",
            errorOf("m", block("seed" set map(str("a") to int(1)), "put" set map(str("a") to int(2)))))
        assertEquals("op 'remove' expects a list of String keys, got map", errorOf("m", block("remove" set map())))
        assertEquals("op 'put' expects a [String: Int] map literal, got list", errorOf("m", block("put" set list())))
        // Duplicate keys are rejected both in a plain map literal and inside a put op.
        assertEquals("duplicate map key \"a\"", errorOf("m", map(str("a") to int(1), str("a") to int(2))))
        assertEquals("duplicate map key \"a\"", errorOf("m", block("put" set map(str("a") to int(1), str("a") to int(2)))))
        // Identifier keys are not turned into symbols; the error suggests the :k form instead.
        assertEquals("map key 'k' is an identifier; this map expects Symbol keys (try ':k')", errorOf("syms", map(name("k") to int(1))))
    }
}
