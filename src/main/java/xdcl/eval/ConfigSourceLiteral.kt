package xdcl.eval

/**
 * The concrete XDCL source literal for a fully plain runtime value, or null when the value or any
 * nested element cannot be written as source text. Primitives render through [renderPrimitiveLiteral];
 * an empty [EffectiveMap] renders as `[:]`; a non-empty one as a pair list whose keys and values use
 * the same strict requirement. Records, poisons, defaults entries, container contributions and
 * composed containers are non-renderable rather than errors.
 */
fun configSourceLiteral(value: EffectiveValue): String? = when (value) {
    is EffectivePrimitive -> renderPrimitiveLiteral(value.value)

    is EffectiveList ->
        value.elements.map { configSourceLiteral(it) ?: return null }.joinToString(", ", "[", "]")

    is EffectiveMap -> when {
        // `return null` inside the inline map lambda returns from configSourceLiteral itself, so
        // one unrenderable key or value makes the whole map null. A non-empty map renders as `[1:
        // 2, 3: 4]`; an empty one as `[:]`, which keeps it distinct from the empty list `[]`.
        value.entries.isNotEmpty() -> value.entries
            .map { entry ->
                (configSourceLiteral(entry.key) ?: return null) + ": " +
                    (configSourceLiteral(entry.value) ?: return null)
            }
            .joinToString(", ", "[", "]")

        else -> "[:]"
    }

    is EffectiveRecord, is EffectivePoison, is EffectiveDefaultsEntry,
    is EffectiveContainerContribution, is EffectiveComposedList, is EffectiveComposedMap -> null
}

/** The composed-list case: each element's value must itself be renderable, or the whole list is
 * non-renderable. */
fun configSourceLiteral(value: EffectiveComposedList): String? =
    value.elements.map { configSourceLiteral(it.value) ?: return null }.joinToString(", ", "[", "]")

/** The composed-map case: each clean entry's key and value must be renderable, or the whole map is
 * non-renderable; poisoned entries are left out. A map with no rendered entries renders as `[:]`. */
fun configSourceLiteral(value: EffectiveComposedMap): String? {
    // A poisoned entry maps to null and is dropped by mapNotNull. An unrenderable clean entry
    // instead returns null from the whole function.
    val parts = value.entries.mapNotNull { entry ->
        when (entry) {
            is CleanMapEntry -> (configSourceLiteral(entry.key) ?: return null) + ": " +
                (configSourceLiteral(entry.value) ?: return null)

            is PoisonedMapEntry -> null
        }
    }

    // If every entry was poisoned, parts is empty and the result is `[:]`, not null.
    return if (parts.isEmpty()) "[:]" else parts.joinToString(", ", "[", "]")
}
