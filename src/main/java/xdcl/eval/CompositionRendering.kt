package xdcl.eval

/**
 * The formatting shared by the composition-listing printers: the provenance-vocabulary labels and
 * suffixes they render, kept in one place. Pure formatting that needs no renderer state, so it is a
 * plain object, not behavior on the renderer.
 */
object CompositionRendering {

    /** The label of a provenance: its kind, and for a user default or prefab also its stratum and
     * the scope it was declared for. */
    fun provenanceLabel(provenance: Provenance): String {
        return when (provenance) {
            Provenance.SchemaDefault -> "default"

            Provenance.Config -> "config"

            is Provenance.UserDefault ->
                "${provenance.stratum} default for ${renderScopeLabel(provenance.source)}"

            Provenance.Composed -> "composed"

            is Provenance.Prefab ->
                "${provenance.stratum} prefab '${provenance.name}' for ${renderScopeLabel(provenance.source)}"
        }
    }

    /**
     * The suffix for one written contribution (or the `'config'` origin): the document label and
     * stratum, plus the prefab name when the contribution came in through one. [renderDoc] maps the
     * document name to its display name.
     */
    fun originSuffix(origin: CompositionOrigin, renderDoc: (String) -> String = { it }): String {
        return when (origin) {
            CompositionOrigin.Config -> "config"

            is CompositionOrigin.Contribution -> {
                val base = "${renderDoc(origin.documentName)}, ${origin.stratum}"

                // The prefab follows the stratum with no separator, e.g. `a, user prefab 'p'`.
                origin.prefab?.let { "$base prefab '$it'" } ?: base
            }
        }
    }

    /** The suffix of a composed map entry's provenance: `document, stratum [prefab 'name'];
     * overrides …; also …`, or null when the entry carries no provenance. */
    fun entrySuffix(entry: CleanMapEntry, renderDoc: (String) -> String = { it }): String? {
        // A null result makes appendParenSuffix add nothing, so the row gets no parenthetical at
        // all.
        val provenance = entry.provenance ?: return null

        return buildString {
            append(originSuffix(provenance.origin, renderDoc))

            // All overridden origins share one clause, while each agreeing origin gets its own,
            // e.g. `a, user; overrides b, base, c, base; also d, user`.
            if (entry.overrides.isNotEmpty())
                append("; overrides ${entry.overrides.joinToString(", ") { originSuffix(it, renderDoc) }}")

            for (agreeing in entry.agrees)
                append("; also ${originSuffix(agreeing, renderDoc)}")
        }
    }

    /** A `[default]` list or map composed from op records as the plain rule list or map it folds to, so it
     * renders like one; any other value as it is. */
    fun plainRules(value: EffectiveValue): EffectiveValue = when {
        // Only a composed list whose element type is exactly ResolvedDefaultRule is folded;
        // composed lists of any other element type come back unchanged and still composed.
        value is EffectiveComposedList && (value.type as? ResolvedList)?.element == ResolvedDefaultRule ->
            EffectiveList(value.values, value.type, value.loc, value.endLoc)
        // Poisoned entries are dropped by keeping only clean ones, and each rebuilt entry spans
        // from its key's start to its value's end.
        value is EffectiveComposedMap && (value.type as? ResolvedMap)?.value == ResolvedDefaultRule -> EffectiveMap(
            value.entries.filterIsInstance<CleanMapEntry>().map { EffectiveMapEntry(it.key, it.value, it.key.loc, it.value.endLoc) },
            value.type, value.loc, value.endLoc,
        )
        else -> value
    }

    /** The inline render of a poisoned value, `(poisoned: <label> vs <label>)`. */
    fun inlinePoison(contributors: List<PoisonContributor>): String {
        // Contributors are joined in list order, e.g. `(poisoned: a vs b)`.
        return "(poisoned: ${contributors.joinToString(" vs ") { it.label }})"
    }

    /** The compact one-line rendering of a plain value: primitives in literal form, lists and maps
     * comma-joined on one line, a record as `{...}`, and a poison marker for a poisoned value. */
    fun compactValue(value: EffectiveValue): String {
        // Callers must fold composed containers (see plainRules) before calling; the error
        // branches throw rather than render.
        return when (value) {
            is EffectivePrimitive -> renderPrimitiveLiteral(value.value)

            is EffectiveList -> "[${value.elements.joinToString(", ") { compactValue(it) }}]"

            is EffectiveMap -> "{${
                value.entries.joinToString(
                    ", "
                ) { "${compactValue(it.key)}: ${compactValue(it.value)}" }
            }}"

            is EffectiveRecord -> "{...}"

            is EffectivePoison -> inlinePoison(value.contributors)

            is EffectiveDefaultsEntry -> error("a rule only ever appears as a [default]-list element")

            is EffectiveContainerContribution ->
                error("a written container contribution only ever appears as a rule-body property value, never inside a composed sidecar")

            is EffectiveComposedList, is EffectiveComposedMap ->
                error("compactValue is only ever called on an already-plain (non-composed) value")
        }
    }

    /** A map key's literal form; a key is always a primitive. */
    fun mapKeyLiteral(key: EffectiveValue): String = renderPrimitiveLiteral((key as EffectivePrimitive).value)

    /** Appends ` (suffix)` to [buffer] when [suffix] is present. */
    private fun appendParenSuffix(buffer: StringBuilder, suffix: String?) {
        // A null suffix adds nothing rather than an empty ` ()`.
        if (suffix != null) {
            buffer.append(" ($suffix)")
        }
    }

    /** The value tail of a written path row: `type = <value>` plus the bracketed suffix, or the
     * record type plus the suffix. A composed container shows its type and the `(composed)` marker
     * instead, and a poisoned value its inline marker. [showType] selects the type-qualified form
     * of a primitive, list or map over the bare literal form. */
    fun composedValueTail(value: EffectiveValue, suffix: String?, showType: Boolean = false): String {
        // The composed and poisoned forms ignore both [suffix] and [showType].
        return when (value) {
            is EffectiveComposedList, is EffectiveComposedMap ->
                "${renderTypeName(value.type)} (composed)"

            is EffectivePrimitive -> buildString {
                if (showType) append("${renderTypeName(value.type)} = ")

                append(renderPrimitiveLiteral(value.value))

                appendParenSuffix(this, suffix)
            }

            is EffectiveList, is EffectiveMap -> buildString {
                if (showType) append("${renderTypeName(value.type)} = ")

                append(compactValue(value))

                appendParenSuffix(this, suffix)
            }

            is EffectiveRecord -> buildString {
                // A record always shows its type and never its contents, whatever [showType] says.
                append(renderTypeName(value.type))

                appendParenSuffix(this, suffix)
            }

            is EffectivePoison -> inlinePoison(value.contributors)

            else -> error("a rule only ever appears as a [default]-list element")
        }
    }

    /** The one-line window rows of a `reset`/`restrict` clip, floor row first: `floored at …` with
     * the count of unobserved contributions below, `locked at …` with the count above. [renderDoc]
     * maps the origin's document name to its display name, as [originSuffix] does. */
    fun windowClipLines(clip: WindowClip, renderDoc: (String) -> String = { it }): List<String> = buildList {
        // The floor row always comes before the lock row; either may be missing, so the list can
        // be empty.
        clip.floorOrigin?.let {
            add(
                "window: floored at ${originSuffix(it, renderDoc)} ('reset') — ${clip.unobservedBelow} ${
                    contributionWord(
                        clip.unobservedBelow
                    )
                } below unobserved"
            )
        }

        clip.lockOrigin?.let {
            add(
                "window: locked at ${originSuffix(it, renderDoc)} ('restrict') — ${clip.unobservedAbove} ${
                    contributionWord(
                        clip.unobservedAbove
                    )
                } above unobserved"
            )
        }
    }

    /** `contribution` singular, `contributions` otherwise: the count noun of the window rows. */
    fun contributionWord(count: Int): String = if (count == 1) "contribution" else "contributions"

    /**
     * Whether the children of a container of [containerType] show a branch: true only for a list
     * whose element type, or a map whose value type, is a union.
     */
    fun showsBranchForChildren(containerType: ResolvedType?): Boolean = when (containerType) {
        is ResolvedList -> containerType.element is ResolvedUnion
        is ResolvedMap -> containerType.value is ResolvedUnion
        else -> false
    }
}
