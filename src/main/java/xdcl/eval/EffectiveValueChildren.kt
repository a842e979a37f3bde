/*
 * Lists the direct child values of one effective value, with flags choosing whether map keys,
 * composed containers and container-contribution projections are included.
 */
package xdcl.eval

/**
 * Only container values yield children, and records, primitives, poison and defaults entries yield
 * none, so record properties are not reached. Composed map keys follow descendMapKeys unless set
 * apart, and poisoned composed entries are skipped. For example, a two-entry map with keys on
 * yields key1, value1, key2, value2.
 */
fun EffectiveValue.children(
    descendMapKeys: Boolean = true,
    descendComposedMapKeys: Boolean = descendMapKeys,
    descendComposedContainers: Boolean = true,
    projectContainerContribution: Boolean = true,
): Sequence<EffectiveValue> = when (this) {
    is EffectiveList -> elements.asSequence()
    is EffectiveMap ->
        entries.asSequence().flatMap { entry ->
            if (descendMapKeys) sequenceOf(entry.key, entry.value)
            else sequenceOf(entry.value)
        }

    is EffectiveComposedList ->
        if (descendComposedContainers) elements.asSequence().map(CompositionElement::value)
        else emptySequence()

    is EffectiveComposedMap ->
        if (!descendComposedContainers) emptySequence()
        else entries.asSequence().flatMap { entry ->
            when (entry) {
                is CleanMapEntry ->
                    if (descendComposedMapKeys) sequenceOf(entry.key, entry.value)
                    else sequenceOf(entry.value)
                is PoisonedMapEntry -> emptySequence()
            }
        }

    is EffectiveContainerContribution ->
        if (projectContainerContribution) sequenceOf(project()) else emptySequence()

    is EffectiveRecord,
    is EffectivePrimitive,
    is EffectivePoison,
    is EffectiveDefaultsEntry -> emptySequence()
}
