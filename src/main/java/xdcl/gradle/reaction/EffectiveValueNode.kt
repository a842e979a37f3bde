/*
 * Exposes an already-evaluated EffectiveValue as a ConfigurationNode that mappers can read.
 * Records expose properties by name. Sequences and maps wrap each element in a fresh node and pass
 * it to a NodeMapper. Primitives convert to Kotlin types. Every child access builds a new node
 * whose init check rejects poison, so poison fails where a mapper first reaches it, not when the
 * tree is wrapped.
 */
package xdcl.gradle.reaction

import java.util.Optional
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.NodeMapper
import xdcl.eval.CleanMapEntry
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveSequence
import xdcl.eval.EffectiveValue
import xdcl.eval.PoisonedMapEntry
import xdcl.eval.PrimitiveValue
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.renderTypeName

/**
 * An xdcl [ConfigurationNode] over the already-evaluated [EffectiveValue]: the evaluator has
 * computed the whole tree, so the node is a view over it, and `field` only follows edges.
 * Constructing a node over a poisoned value fails loudly, as does materializing a poisoned map key;
 * this is a structural guard, not an expected error value.
 */
internal class EffectiveValueNode(private val value: EffectiveValue) : ConfigurationNode {

    /**
     * This runs for every child node made by findField, asList and asMap, not only for the root.
     */
    init {
        if (value is EffectivePoison) {
            error(
                "reached a poisoned value (${value.contributors.joinToString(" vs ") { it.label }}) — materializing " +
                    "it requires resolving the conflict explicitly (${value.detail})",
            )
        }
    }

    /**
     * A missing property throws here, while findField returns an empty Optional for the same case.
     */
    override fun field(name: String): ConfigurationNode =
        findField(name).orElseGet { error("no property '$name' on this record (${value::class.simpleName})") }

    override fun findField(name: String): Optional<ConfigurationNode> {
        val record = value as? EffectiveRecord
            ?: error("findField('$name') on a non-record node (${value::class.simpleName})")
        // The first property with a matching name wins. An unknown name gives an empty Optional,
        // but a non-record node has already thrown above.
        val found = record.properties.firstOrNull { it.name == name } ?: return Optional.empty()
        return Optional.of(EffectiveValueNode(found.value))
    }

    /**
     * toIntExact throws ArithmeticException when the stored value is outside the Int range, for
     * example 3000000000. A non-Int primitive fails the cast with ClassCastException.
     */
    override fun asInt(): Int = Math.toIntExact((primitive() as PrimitiveValue.Int).v)

    override fun asBool(): Boolean = (primitive() as PrimitiveValue.Bool).v

    /**
     * String and symbol primitives both read as their text, and any other primitive kind throws.
     */
    override fun asString(): String = when (val p = primitive()) {
        is PrimitiveValue.Str -> p.v
        is PrimitiveValue.Sym -> p.v
        else -> error("expected a String/Symbol primitive, got ${p::class.simpleName}")
    }

    override fun asFloat(): Double = (primitive() as PrimitiveValue.Float).v

    override fun <T> asList(element: NodeMapper<T>): List<T> {
        val sequence = value as? EffectiveSequence
            ?: error("asList on a non-list node (${value::class.simpleName})")
        return sequence.values.map { element.map(EffectiveValueNode(it)) }
    }

    override fun <K, V> asMap(
        keyFn: NodeMapper<K>,
        valueFn: NodeMapper<V>,
    ): Map<K, V> {
        // LinkedHashMap keeps the entry order. If two entries map to the same key, the later value
        // overwrites the earlier one.
        val out = LinkedHashMap<K, V>()
        // Plain maps copy every entry. Composed maps copy clean entries and throw at the first
        // poisoned entry, so no partial map is returned.
        when (value) {
            is EffectiveMap ->
                for (entry in value.entries)
                    out[keyFn.map(EffectiveValueNode(entry.key))] = valueFn.map(EffectiveValueNode(entry.value))
            is EffectiveComposedMap -> for (entry in value.entries) when (entry) {
                is CleanMapEntry -> out[keyFn.map(EffectiveValueNode(entry.key))] =
                    valueFn.map(EffectiveValueNode(entry.value))
                is PoisonedMapEntry -> error(
                    "asMap reached a poisoned key (${entry.contributors.joinToString(" vs ") { it.label }}) — " +
                        "materializing it requires resolving the conflict explicitly (${entry.detail})",
                )
            }
            else -> error("asMap on a non-map node (${value::class.simpleName})")
        }
        return out
    }

    /**
     * A record gives the last segment of its qualified name, a primitive gives its kind name, a
     * list gives "[]" and a map gives "[:]". Any other type falls back to renderTypeName.
     */
    override fun resolvedBranch(): String = when (val t = value.type) {
        is ResolvedRecord -> t.qname.last
        is ResolvedPrimitive -> t.kind.name
        is ResolvedList -> "[]"
        is ResolvedMap -> "[:]"
        else -> renderTypeName(t)
    }

    /**
     * The as* readers share this, so a non-primitive node throws here before any kind-specific
     * cast.
     */
    private fun primitive(): PrimitiveValue = (value as? EffectivePrimitive)?.value
        ?: error("expected a primitive node (${value::class.simpleName})")

}
