package xdcl.eval

/**
 * Equal exactly when full structural keys match, schema defaults included.
 */
fun valueEquals(a: EffectiveValue, b: EffectiveValue): Boolean = valueKey(a) == valueKey(b)

/**
 * Written-value identity: compares only the values the producer wrote. Record properties with
 * [Provenance.SchemaDefault] provenance are left out, so two records whose only difference is a
 * schema default compare equal. [valueEquals] is the full effective identity, with defaults included.
 */
fun writtenValueEquals(a: EffectiveValue, b: EffectiveValue): Boolean = writtenValueKey(a) == writtenValueKey(b)

/** Structural key of [value] that ignores schema-default record properties. */
fun writtenValueKey(value: EffectiveValue): Any = structuralKey(value, writtenOnly = true)

/**
 * Full effective value identity key: record properties and extensions as ordered name/key pairs,
 * lists in element order, maps keyed by their entries' structural keys. Defaults entries, poison
 * values and container contributions are their own key.
 */
fun valueKey(value: EffectiveValue): Any = structuralKey(value, writtenOnly = false)

/**
 * Keys are nested pairs, lists and maps compared by data equality; writtenOnly passes down, so
 * nested records drop defaults too.
 */
private fun structuralKey(value: EffectiveValue, writtenOnly: Boolean): Any = when (value) {
    is EffectivePrimitive -> value.type to value.value
    is EffectiveList -> value.type to value.elements.map { structuralKey(it, writtenOnly) }
    is EffectiveMap -> value.type to value.entries.associate {
        // Map keys ignore entry order; entries sharing a structural key collapse, keeping the
        // later one.
        structuralKey(it.key, writtenOnly) to structuralKey(it.value, writtenOnly)
    }
    is EffectiveRecord -> {
        val props =
            if (writtenOnly) value.properties.filter { it.provenance != Provenance.SchemaDefault } else value.properties
        // Lists keep order, so equal properties in another order compare unequal.
        value.type to Pair(
            props.map { it.name to structuralKey(it.value, writtenOnly) },
            value.activeExtensions.map { it.rootName to structuralKey(it.record, writtenOnly) },
        )
    }
    is EffectiveDefaultsEntry -> value
    is EffectivePoison -> value
    is EffectiveContainerContribution -> value
    is EffectiveComposedList -> value.type to value.elements.map { structuralKey(it.value, writtenOnly) }
    is EffectiveComposedMap -> value.type to value.entries.associate { entry ->
        structuralKey(entry.key, writtenOnly) to when (entry) {
            is CleanMapEntry -> structuralKey(entry.value, writtenOnly)
            is PoisonedMapEntry -> entry
        }
    }
}
