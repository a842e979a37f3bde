package xdcl

import kotlin.test.Test
import kotlin.test.assertEquals
import xdcl.eval.EffectivePrimitive
import xdcl.eval.PrimitiveValue

class SmokeTest {
    @Test
    fun evaluates() {
        val registry = registryOf("template T { t { a: Int } }")
        val result = evaluate(registry, config("t", "a" set int(3)))
        assertEquals(emptyList(), result.errors)
        assertEquals(PrimitiveValue.Int(3), (result.definition!!.record.properties.single().value as EffectivePrimitive).value)
    }
}
