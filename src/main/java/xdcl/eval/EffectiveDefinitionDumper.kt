package xdcl.eval

/**
 * Renders an [EffectiveDefinition] to a stable, indented string.
 *
 * Format:
 *   Game (template Game)
 *     gold: Attribute = 100 (base)
 */
public object EffectiveDefinitionDumper {

    public fun dump(definition: EffectiveDefinition): String = buildString {
        appendLine("${definition.rootName} (template ${definition.template.qname.last})")
        // Every property comes first, then active extensions, both at depth 1.
        // appendRecordChildren keeps the same order.
        definition.record.properties.forEach { appendProperty(it, 1) }
        definition.record.activeExtensions.forEach { appendExtension(it, 1) }
    }

    public fun dumpProperty(property: EffectiveProperty): String = buildString {
        appendProperty(property, 0)
    }

    private fun StringBuilder.appendExtension(ext: EffectiveExtension, depth: Int) {
        append("  ".repeat(depth))
        // The cast throws ClassCastException if an active extension's record type is not a
        // ResolvedExtension.
        append("${ext.rootName} (extension ${(ext.record.type as ResolvedExtension).qname.last})")
        appendLine()
        appendRecordChildren(ext.record, depth + 1)
    }

    // A property renders on its own line(s) (depth-indented). Primitive leaves
    // join the same line (`name: Type = value (…)`); compounds carry a header
    // line with indented contents beneath.
    private fun StringBuilder.appendProperty(property: EffectiveProperty, depth: Int) {
        appendPropertyHeader(property, depth)
        when (val v = property.value) {
            is EffectivePrimitive -> {
                append(" = ")
                // The value's type name is shown only for a union-typed property. Otherwise the
                // header's declared type already names it.
                val showType = property.type is ResolvedUnion
                if (showType) {
                    append(renderTypeName(v.type)); append(' ')
                }
                append(renderPrimitiveLiteral(v.value))
                appendProvenance(property.provenance)
            }
            // Singleton poison: its conflict renders inline on the header line.
            is EffectivePoison -> { append(' '); append(CompositionRendering.inlinePoison(v.contributors)); appendLine() }
            else -> {
                // A union-typed compound shows its value's type name after the header.
                if (property.type is ResolvedUnion) {
                    append(" = "); append(renderTypeName(v.type))
                }
                appendProvenance(property.provenance)
                appendCompoundChildren(CompositionRendering.plainRules(v), depth + 1)
            }
        }
    }

    private fun StringBuilder.appendPropertyHeader(property: EffectiveProperty, depth: Int) {
        append("  ".repeat(depth))
        append(property.name)
        append(": ")
        append(renderTypeName(property.type))
    }

    // Provenance suffix that ends the line: ` (label)`.
    private fun StringBuilder.appendProvenance(provenance: Provenance) {
        // Always ends the line, so callers must not append another newline after it.
        append(" (${CompositionRendering.provenanceLabel(provenance)})")
        appendLine()
    }

    // Recursively render a compound value's children (elements / entries /
    // fields), indented, after its already-written header line(s).
    private fun StringBuilder.appendCompoundChildren(value: EffectiveValue, depth: Int) {
        when (value) {
            is EffectiveList -> {
                // A list of default rules gets its own rule-shaped rendering.
                if ((value.type as? ResolvedList)?.element == ResolvedDefaultRule) appendDefaultsRules(value, depth)
                else appendListChildren(value, depth)
            }
            is EffectiveMap -> {
                // A map of default rules gets its own rule-shaped rendering.
                if ((value.type as? ResolvedMap)?.value == ResolvedDefaultRule) appendDefaultsRuleMap(value, depth)
                else appendMapChildren(value, depth)
            }
            is EffectiveRecord -> appendRecordChildren(value, depth)
            is EffectiveContainerContribution -> appendCompoundChildren(value.project(), depth)
            is EffectivePrimitive -> error("primitive should be rendered inline by appendProperty")
            // A poison leaf renders inline at every site (appendProperty, appendComposedValueTail),
            // never via this children-of-a-compound path.
            is EffectivePoison -> error("a poison leaf renders inline (appendProperty/appendComposedValueTail), never via appendCompoundChildren")
            // A rule renders only as an element of a default-rule list or map.
            is EffectiveDefaultsEntry -> error("a rule only ever appears as a [default]-list element")
            // Composed lists/maps, annotated with the origin of each element or entry.
            is EffectiveComposedList -> appendComposedListChildren(value, depth)
            is EffectiveComposedMap -> appendComposedMapChildren(value, depth)
        }
    }

    // A list/map element or field value rendered AFTER a header/prefix that
    // already ends its text ("Name: "), with no extra provenance suffix: a
    // primitive inline (" = literal"), a compound on the next line — mirrors
    // appendProperty's body, without the provenance (elements carry none).
    private fun StringBuilder.appendValueAfterPrefix(value: EffectiveValue, depth: Int) {
        // Only a primitive stays on the prefix line. A compound ends that line and puts its
        // children one level deeper.
        if (value is EffectivePrimitive) {
            append(" = ${renderPrimitiveLiteral(value.value)}")
            appendLine()
        } else {
            appendLine()
            appendCompoundChildren(value, depth + 1)
        }
    }

    private fun StringBuilder.appendListChildren(list: EffectiveList, depth: Int) {
        // An empty list still gets a line, so its header is never left with nothing beneath.
        if (list.elements.isEmpty()) {
            append("  ".repeat(depth)).append("(empty)")
            appendLine()
            return
        }
        // Primitive elements print as bare values unless the list's type
        // calls for showing each element's type name.
        val showMemberName = CompositionRendering.showsBranchForChildren(list.type)
        list.elements.forEachIndexed { i, element ->
            append("  ".repeat(depth))
            if (element is EffectivePrimitive && !showMemberName) {
                append(renderPrimitiveLiteral(element.value))
                appendLine()
                // Acts as `continue`, skipping the indexed `[i]: Type` form.
                return@forEachIndexed
            }
            // `[i]` is the element's position in the list.
            append("[$i]: ${renderTypeName(element.type)}")
            appendValueAfterPrefix(element, depth)
        }
    }

    // A list of default rules: each rule's `///` doc above, then the
    // `[i]: Head & Head (scope)` line, then the rule's properties beneath.
    private fun StringBuilder.appendDefaultsRules(list: EffectiveList, depth: Int) {
        list.elements.forEachIndexed { i, element ->
            val rule = element as EffectiveDefaultsEntry
            appendRuleDoc(rule.doc, depth)
            append("  ".repeat(depth)).append("[$i]: ${rule.head.joinToString(" & ") { it.name }} (${renderScopeLabel(rule.scope)})")
            appendLine()
            // The doc and head sit at the rule's depth, and its properties one level deeper.
            rule.properties.forEach { appendProperty(it, depth + 1) }
        }
    }

    // The `///` doc above a rule, indented to the rule's depth, one line per
    // doc line; a blank line renders as a bare `///` (no trailing space).
    private fun StringBuilder.appendRuleDoc(doc: String?, depth: Int) {
        // A null doc prints nothing. "a\n\nb" prints "/// a", "///", "/// b".
        doc ?: return
        doc.split('\n').forEach { line ->
            append("  ".repeat(depth)).append(if (line.isEmpty()) "///" else "/// $line")
            appendLine()
        }
    }

    // A map of default rules: each rule's `///` doc above, then the
    // `key: Head & Head (scope)` line, then the rule's properties beneath.
    private fun StringBuilder.appendDefaultsRuleMap(map: EffectiveMap, depth: Int) {
        map.entries.forEach { (key, value) ->
            val rule = value as EffectiveDefaultsEntry
            appendRuleDoc(rule.doc, depth)
            // Map keys must be EffectivePrimitive values, or the cast throws.
            val keyLit = renderPrimitiveLiteral((key as EffectivePrimitive).value)
            append("  ".repeat(depth)).append("$keyLit: ${rule.head.joinToString(" & ") { it.name }} (${renderScopeLabel(rule.scope)})")
            appendLine()
            rule.properties.forEach { appendProperty(it, depth + 1) }
        }
    }

    private fun StringBuilder.appendMapChildren(map: EffectiveMap, depth: Int) {
        if (map.entries.isEmpty()) {
            append("  ".repeat(depth)).append("(empty)")
            appendLine()
            return
        }
        val showMemberName = CompositionRendering.showsBranchForChildren(map.type)
        for ((key, value) in map.entries) {
            // Keys must be EffectivePrimitive, or the cast throws.
            val keyLit = renderPrimitiveLiteral((key as EffectivePrimitive).value)
            append("  ".repeat(depth)).append("$keyLit: ")
            // A primitive value prints bare unless the map's type calls for
            // showing each entry's type name.
            if (value is EffectivePrimitive && !showMemberName) {
                append(renderPrimitiveLiteral(value.value))
                appendLine()
                continue
            }
            append(renderTypeName(value.type))
            appendValueAfterPrefix(value, depth)
        }
    }

    private fun StringBuilder.appendRecordChildren(record: EffectiveRecord, depth: Int) {
        val activeExtensions = record.activeExtensions
        // "(empty)" appears only when there are neither properties nor extensions. A record with
        // only extensions lists them.
        if (record.properties.isEmpty() && activeExtensions.isEmpty()) {
            append("  ".repeat(depth)).append("(empty)")
            appendLine()
            return
        }
        record.properties.forEach { appendProperty(it, depth) }
        activeExtensions.forEach { appendExtension(it, depth) }
    }

    // A composed list/map element's value tail: the one-line rendering with
    // its origin suffix, then the indented children of a composed list/map or
    // a record.
    private fun StringBuilder.appendComposedValueTail(
        value: EffectiveValue, depth: Int, suffix: String?, showType: Boolean = false,
    ) {
        // The tail text does not end the line, so it is ended here. Only composed lists/maps and
        // records get indented children beneath. Any other value is the single line.
        append(CompositionRendering.composedValueTail(value, suffix, showType))
        appendLine()
        when (value) {
            is EffectiveComposedList, is EffectiveComposedMap -> appendCompoundChildren(value, depth + 1)
            is EffectiveRecord -> appendRecordChildren(value, depth + 1)
            else -> {}
        }
    }

    // The removed values/keys of a composed list or map, each with the origin
    // that removed it and the origin that added it. The first line carries the
    // `removed: ` prefix; later lines are padded to align under it:
    //   removed: Damage(50) (removed by …; added by …)
    private fun StringBuilder.appendRemovedSidecar(depth: Int, items: List<Triple<String, String, String>>) {
        if (items.isEmpty()) return
        val pad = "  ".repeat(depth)
        val prefix = "${pad}removed: "
        // Continuation lines are spaces as wide as the whole prefix, indent included. At depth 2
        // the prefix "    removed: " is 13 chars, so later values start 13 spaces in, under the
        // first one.
        val cont = " ".repeat(prefix.length)
        items.forEachIndexed { i, (value, removedBy, addedBy) ->
            append(if (i == 0) prefix else cont).append("$value (removed by $removedBy; added by $addedBy)")
            appendLine()
        }
    }

    // A composed list: `[i]` elements in place, each with its origin suffix,
    // then the sidecar of removed values.
    private fun StringBuilder.appendComposedListChildren(list: EffectiveComposedList, depth: Int) {
        // Prints "(empty)" only when there are neither elements nor removals. A list holding only
        // removals prints just the sidecar.
        if (list.elements.isEmpty() && list.removed.isEmpty()) {
            append("  ".repeat(depth)).append("(empty)")
            appendLine()
            return
        }
        val showMemberName = CompositionRendering.showsBranchForChildren(list.type)
        list.elements.forEachIndexed { i, element ->
            val suffix = CompositionRendering.originSuffix(element.provenance.origin)
            append("  ".repeat(depth)).append("[$i]: ")
            appendComposedValueTail(element.value, depth, suffix, showType = showMemberName)
        }
        // The removed sidecar follows all surviving elements, at the same depth.
        appendRemovedSidecar(
            depth,
            list.removed.map {
                Triple(
                    CompositionRendering.compactValue(it.value),
                    CompositionRendering.originSuffix(it.removedBy),
                    CompositionRendering.originSuffix(it.addedBy),
                )
            },
        )
    }

    private fun StringBuilder.appendComposedMapChildren(map: EffectiveComposedMap, depth: Int) {
        // Same rule as composed lists: "(empty)" only when there are no entries and no removals.
        if (map.entries.isEmpty() && map.removed.isEmpty()) {
            append("  ".repeat(depth)).append("(empty)")
            appendLine()
            return
        }
        val showMemberName = CompositionRendering.showsBranchForChildren(map.type)
        // Entries print in the map's own iteration order.
        for (entry in map.entries) {
            append("  ".repeat(depth))
                .append(CompositionRendering.mapKeyLiteral(entry.key)).append(": ")
            when (entry) {
                is CleanMapEntry ->
                    appendComposedValueTail(
                        entry.value,
                        depth,
                        CompositionRendering.entrySuffix(entry),
                        showType = showMemberName,
                    )
                // A conflicted map entry renders inline (`name: (conflict: …)`).
                is PoisonedMapEntry ->
                    append(CompositionRendering.inlinePoison(entry.contributors)).appendLine()
            }
        }
        appendRemovedSidecar(
            depth,
            map.removed.map {
                Triple(
                    CompositionRendering.mapKeyLiteral(it.key),
                    CompositionRendering.originSuffix(it.removedBy),
                    CompositionRendering.originSuffix(it.addedBy),
                )
            },
        )
    }
}
