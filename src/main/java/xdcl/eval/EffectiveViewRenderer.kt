package xdcl.eval

object EffectiveViewRenderer {

    fun render(definition: EffectiveDefinition): RenderedEffectiveView {
        val out = Out()
        out.text(definition.rootName)
        out.text(" ")
        out.writeRecordBody(definition.record, 0)
        out.text("\n")
        // Span offsets index into this text, because each span records pos as it was when its text
        // was appended.
        return RenderedEffectiveView(out.sb.toString(), out.spans)
    }
}

/** The text being rendered and its provenance spans; [pos] is the offset the next text lands at, [col] its column. */
private class Out {
    val sb = StringBuilder()
    val spans = mutableListOf<ProvenanceSpan>()
    val pos: Int get() = sb.length
    /**
     * lastIndexOf gives -1 when there is no newline, so col is then the whole length. For "ab\ncd"
     * the length is 5 and the newline is at 2, so col is 5 - 2 - 1 = 2.
     */
    val col: Int get() = sb.length - sb.lastIndexOf("\n") - 1

    fun text(s: String) {
        sb.append(s)
    }

    /** Breaks the line and indents the next one by [indent] spaces. */
    fun newline(indent: Int) {
        sb.append('\n').append(" ".repeat(indent))
    }
}

// -- renderer -------------------------------------------------------------------------------------------------------------

private const val INDENT_UNIT = 2
private const val WIDTH = 100

// -- visible content ------------------------------------------------------------------------------------------------------

/** The well-formed (non-poison) properties of this record. */
private fun EffectiveRecord.liveProperties() = properties.filter { it.value !is EffectivePoison }

/** The properties of this record whose value is poison — excluded from the body, reported as sidecar spans. */
private fun EffectiveRecord.poisonedProperties() = properties.filter { it.value is EffectivePoison }

/**
 * A record has visible content when it has at least one non-poison property or active extension reference. Poison
 * properties do not contribute, so a record whose only properties are poisons — and with no active extensions — is
 * empty, rendering as bare `{}`.
 */
private fun EffectiveRecord.hasVisibleContent(): Boolean = liveProperties().isNotEmpty() || activeExtensions.isNotEmpty()

private fun Out.writeRecordBody(r: EffectiveRecord, indent: Int, ambient: CompositionOrigin? = null) {
    val live = r.liveProperties()
    // Taken before the brace is written, so each poison span covers exactly the '{' character.
    val bracePos = pos
    // A record whose only properties are poison, with no extensions, prints "{}" but still gets
    // its poison spans below.
    if (!r.hasVisibleContent()) {
        text("{}")
    } else {
        text("{")
        val childIndent = indent + INDENT_UNIT
        val scope = ScopeLookup(r.type)
        for (p in live) {
            newline(childIndent)
            writeProperty(p, childIndent, ambient, scope)
        }
        for (ext in r.activeExtensions) {
            newline(childIndent)
            writeExtensionActivation(ext, childIndent, ambient)
        }
        newline(indent)
        text("}")
    }
    // Poison sidecar on this record's brace span.
    for (p in r.poisonedProperties()) {
        val poison = p.value as EffectivePoison
        spans += ProvenanceSpan.Poison(bracePos, bracePos + 1, p.name, poison.contributors, poison.detail, poison.escapes)
    }
}

private fun Out.writeExtensionActivation(ext: EffectiveExtension, indent: Int, ambient: CompositionOrigin? = null) {
    val nameStart = pos
    text(ext.rootName)
    val nameEnd = pos
    // Source offsets are dropped under a contribution ambient, because the activation did not come
    // from this config's text.
    val (configLoc, configEndLoc) = sourceExtensionOffsets(ext, ambient)
    // The declaration site of the resolved extension, when the checker recorded one.
    val declared = (ext.record.type as? ResolvedExtension)?.let {
        // A negative declaredNameAt or an empty declaredIn means no site was recorded. The end is
        // the start plus the length of the last name segment, so 40 with "Foo" gives 40..43.
        if (it.declaredNameAt >= 0 && it.declaredIn.isNotEmpty()) DeclarationSite(it.declaredIn, it.declaredNameAt, it.declaredNameAt + it.qname.last.length) else null
    }
    spans += ProvenanceSpan.Extension(nameStart, nameEnd, configLoc, configEndLoc, ext.activationOrigins, declared)
    text(" ")
    writeRecordBody(ext.record, indent, ambient)
}

/**
 * An extension activation's source locations: its name span when it is anchored (`nameLoc >= 0`) and rendered under
 * no ambient or the `Config` ambient, else `(-1, -1)`.
 */
private fun sourceExtensionOffsets(ext: EffectiveExtension, ambient: CompositionOrigin?): Pair<Int, Int> =
    if (ext.nameLoc >= 0 && (ambient == null || ambient == CompositionOrigin.Config)) ext.nameLoc to ext.nameEndLoc else -1 to -1

/**
 * A property name's source locations: the key-span when the reframed provenance is `Config`, else `(-1, -1)` (the
 * span then stays inert).
 */
private fun sourcePropertyOffsets(property: EffectiveProperty, reframed: Provenance): Pair<Int, Int> =
    if (reframed == Provenance.Config) property.nameLoc to property.nameEndLoc else -1 to -1

/**
 * Reframes a `Config`-tagged provenance under a [CompositionOrigin.Contribution] ambient: a contribution with a scope
 * becomes a [Provenance.UserDefault] at that seam, one without a scope becomes [Provenance.Composed]. Any other
 * provenance or ambient passes through unchanged.
 */
private fun ambientProvenance(provenance: Provenance, ambient: CompositionOrigin?): Provenance {
    // Only Config provenance is reframed. Every other provenance keeps its original tag whatever
    // the ambient.
    if (provenance != Provenance.Config) return provenance
    return when (ambient) {
        is CompositionOrigin.Contribution -> ambient.scope?.let { Provenance.UserDefault(it, ambient.documentName, ambient.loc, ambient.endLoc, ambient.stratum) } ?: Provenance.Composed
        else -> provenance
    }
}

private fun Out.writeProperty(
        property: EffectiveProperty, indent: Int, ambient: CompositionOrigin? = null, scope: ScopeLookup = ScopeLookup(null),
) {
    val nameStart = pos
    text(property.name)
    val nameEnd = pos
    // The branch is recorded only when the declared type is a union. It is named from the value's
    // actual type.
    val branch = if (property.type is ResolvedUnion) renderTypeName(property.value.type) else null
    val reframed = ambientProvenance(property.provenance, ambient)
    val (sourceLoc, sourceEndLoc) = sourcePropertyOffsets(property, reframed)
    // The span covers the name alone. The space and the value come after nameEnd.
    spans += ProvenanceSpan.Property(nameStart, nameEnd, reframed, branch, sourceLoc, sourceEndLoc, scope.declarationOf(property.name))
    text(" ")
    writePropertyValue(property, indent, ambient)
}

private fun Out.writePropertyValue(property: EffectiveProperty, indent: Int, ambient: CompositionOrigin? = null) {
    // plainRules runs first, so the default-rule checks below see its result rather than the raw
    // value.
    val value = CompositionRendering.plainRules(property.value)
    // Rule lists must take this path, because writeValueAt fails on an EffectiveDefaultsEntry.
    if (value is EffectiveList && (value.type as? ResolvedList)?.element == ResolvedDefaultRule) { writeDefaultsRuleList(value, indent); return }
    if (value is EffectiveMap && (value.type as? ResolvedMap)?.value == ResolvedDefaultRule) { writeDefaultsRuleMap(value, indent); return }
    writeValueAt(value, indent, unionSlot = property.type is ResolvedUnion, ambient)
}

private fun Out.writeDefaultsRuleList(list: EffectiveList, indent: Int) {
    if (list.elements.isEmpty()) { text("[]"); return }
    text("[")
    val childIndent = indent + INDENT_UNIT
    for (element in list.elements) {
        // Every element of a default-rule list must be a rule entry. Any other value makes this
        // cast throw.
        val entry = element as EffectiveDefaultsEntry
        // Doc lines come before the head, because writeRuleDoc starts each of its lines with its
        // own newline.
        writeRuleDoc(entry.doc, childIndent)
        newline(childIndent)
        text(entry.head.joinToString(" & ") { it.name })
        text(" ")
        writeRulePropertiesBody(entry.properties, childIndent, ScopeLookup(entry.ownerScope as? ResolvedType))
        // Every entry, including the last, gets a trailing comma.
        text(",")
    }
    newline(indent)
    text("]")
}

private fun Out.writeRuleDoc(doc: String?, indent: Int) {
    if (doc == null) return  // nothing to attach
    for (line in doc.split('\n')) {
        newline(indent)
        // A blank doc line prints as "///" with no trailing space.
        text(if (line.isEmpty()) "///" else "/// $line")
    }
}

private fun Out.writeDefaultsRuleMap(map: EffectiveMap, indent: Int) {
    // An empty map prints "[:]", which keeps it distinct from an empty list "[]".
    if (map.entries.isEmpty()) { text("[:]"); return }
    text("[")
    val childIndent = indent + INDENT_UNIT
    for (entry in map.entries) {
        val rule = entry.value as EffectiveDefaultsEntry
        writeRuleDoc(rule.doc, childIndent)
        newline(childIndent)
        text(CompositionRendering.mapKeyLiteral(entry.key))
        text(": ")
        text(rule.head.joinToString(" & ") { it.name })
        text(" ")
        writeRulePropertiesBody(rule.properties, childIndent, ScopeLookup(rule.ownerScope as? ResolvedType))
        text(",")
    }
    newline(indent)
    text("]")
}

// Like writeRecordBody, but without extension activations and with no ambient origin. Poison still gets its
// sidecar spans on the brace.
private fun Out.writeRulePropertiesBody(properties: List<EffectiveProperty>, indent: Int, scope: ScopeLookup = ScopeLookup(null)) {
    val live = properties.filter { it.value !is EffectivePoison }
    val poisoned = properties.filter { it.value is EffectivePoison }
    val bracePos = pos
    // A body holding only poison prints "{}", yet its poison spans are still attached to that
    // brace.
    if (live.isEmpty()) { text("{}") } else {
        text("{")
        val childIndent = indent + INDENT_UNIT
        for (p in live) { newline(childIndent); writeProperty(p, childIndent, scope = scope) }
        newline(indent)
        text("}")
    }
    for (p in poisoned) {
        val poison = p.value as EffectivePoison
        spans += ProvenanceSpan.Poison(bracePos, bracePos + 1, p.name, poison.contributors, poison.detail, poison.escapes)
    }
}

/**
 * [unionSlot] is true when this value fills a value position whose declared type is a union — a record there is
 * prefixed with its branch name.
 */
private fun Out.writeValueAt(value: EffectiveValue, indent: Int, unionSlot: Boolean, ambient: CompositionOrigin? = null) {
    when (value) {
        is EffectivePrimitive -> text(renderPrimitiveLiteral(value.value))
        is EffectiveRecord -> {
            if (unionSlot) {
                // In a union slot the record's type must be a ResolvedRecord, otherwise this cast
                // throws. Only the last name segment is printed.
                text((value.type as ResolvedRecord).qname.last)  // the branch name of this record
                text(" ")
            }
            writeRecordBody(value, indent, ambient)
        }
        is EffectiveList -> writePlainListLiteral(value, indent, ambient)
        is EffectiveMap -> writePlainMapLiteral(value, indent, ambient)
        is EffectiveComposedList -> {
            // Captured before the '[' is written, so the sidecars attach to that bracket.
            val bracketPos = pos
            writeComposedListLiteral(value, indent)
            // Removed items are listed in compact form in the sidecar, not in the body.
            attachContainerSidecars(bracketPos, value.removed.map { RemovedItem(CompositionRendering.compactValue(it.value), it.removedBy, it.addedBy) }, value.windowClip)
        }
        is EffectiveComposedMap -> {
            val bracketPos = pos
            writeComposedMapLiteral(value, indent)
            attachContainerSidecars(bracketPos, value.removed.map { RemovedItem(CompositionRendering.mapKeyLiteral(it.key), it.removedBy, it.addedBy) }, value.windowClip)
        }
        is EffectivePoison -> error("a poison value must be filtered by the caller (writeRecordBody / writeComposedMapLiteral) before writeValueAt")
        is EffectiveDefaultsEntry -> error("a rule only ever appears as a [default]-list element, rendered by writeDefaultsRuleList")
        // A container contribution renders as its projection.
        is EffectiveContainerContribution -> writeValueAt(value.project(), indent, unionSlot, ambient)
    }
}

private fun Out.attachContainerSidecars(bracketPos: Int, removed: List<RemovedItem>, windowClip: WindowClip?) {
    // Both sidecars cover just the opening '[' character.
    if (removed.isNotEmpty()) spans += ProvenanceSpan.Removed(bracketPos, bracketPos + 1, removed)
    if (windowClip != null) spans += ProvenanceSpan.Window(bracketPos, bracketPos + 1, windowClip)
}

/**
 * An [EffectiveList] prints as its **source literal** when there is one and it fits the width — else expands one
 * element per line.
 */
private fun Out.writePlainListLiteral(list: EffectiveList, indent: Int, ambient: CompositionOrigin? = null) {
    if (list.elements.isEmpty()) { text("[]"); return }
    val candidate = configSourceLiteral(list)
    // The fit test uses the current column. At column 90 a 12-character literal reaches 102, which
    // exceeds 100, so the list expands.
    if (candidate != null && col + candidate.length <= WIDTH) {
        text(candidate)
        return
    }
    // Whether branch names show is decided by the container's type, not by each element.
    val showBranch = CompositionRendering.showsBranchForChildren(list.type)
    text("[")
    val childIndent = indent + INDENT_UNIT
    for (element in list.elements) {
        newline(childIndent)
        writeValueAt(element, childIndent, unionSlot = showBranch, ambient)
        text(",")
    }
    newline(indent)
    text("]")
}

/**
 * An [EffectiveMap] prints as its **source literal** when there is one and it fits the width — else its entries
 * expand one per line.
 */
private fun Out.writePlainMapLiteral(map: EffectiveMap, indent: Int, ambient: CompositionOrigin? = null) {
    if (map.entries.isEmpty()) { text("[:]"); return }
    val candidate = configSourceLiteral(map)
    if (candidate != null && col + candidate.length <= WIDTH) {
        text(candidate)
        return
    }
    val showBranch = CompositionRendering.showsBranchForChildren(map.type)
    text("[")
    val childIndent = indent + INDENT_UNIT
    for (entry in map.entries) {
        newline(childIndent)
        text(CompositionRendering.mapKeyLiteral(entry.key))
        text(": ")
        writeValueAt(entry.value, childIndent, unionSlot = showBranch, ambient)
        text(",")
    }
    newline(indent)
    text("]")
}

private fun Out.writeComposedListLiteral(list: EffectiveComposedList, indent: Int) {
    if (list.elements.isEmpty()) { text("[]"); return }
    // A non-empty composed list is always multi-line.
    val showBranch = CompositionRendering.showsBranchForChildren(list.type)
    text("[")
    val childIndent = indent + INDENT_UNIT
    for (element in list.elements) {
        newline(childIndent)
        val start = pos
        // The element's own origin becomes the ambient for its subtree, replacing the caller's
        // ambient.
        writeValueAt(element.value, childIndent, unionSlot = showBranch, element.provenance.origin)
        // The end is taken before the comma, so the element span excludes it.
        val end = pos
        text(",")
        val (sourceLoc, sourceEndLoc) = sourceElementOffsets(element.value, element.provenance.origin)
        spans += ProvenanceSpan.Element(start, end, element.provenance.origin, element.provenance.op, sourceLoc, sourceEndLoc)
    }
    newline(indent)
    text("]")
}

/** A list element's **source** locations: the value's span under the `Config` origin, else `(-1, -1)`. */
private fun sourceElementOffsets(value: EffectiveValue, origin: CompositionOrigin): Pair<Int, Int> =
    if (origin == CompositionOrigin.Config) value.loc to value.endLoc else -1 to -1

/** A map entry's **source** locations, as [sourceElementOffsets], and only for a primitive value. */
private fun sourceEntryOffsets(value: EffectiveValue, origin: CompositionOrigin): Pair<Int, Int> =
    if (origin == CompositionOrigin.Config && value is EffectivePrimitive) value.loc to value.endLoc else -1 to -1

private fun Out.writeComposedMapLiteral(map: EffectiveComposedMap, indent: Int) {
    val clean = map.entries.filterIsInstance<CleanMapEntry>()
    val poisoned = map.entries.filterIsInstance<PoisonedMapEntry>()
    val bracketPos = pos
    // A map whose entries are all poisoned prints "[:]" but still gets its poison spans below.
    if (clean.isEmpty()) { text("[:]") } else {
        val showBranch = CompositionRendering.showsBranchForChildren(map.type)
        text("[")
        val childIndent = indent + INDENT_UNIT
        for (entry in clean) {
            newline(childIndent)
            text(CompositionRendering.mapKeyLiteral(entry.key)); text(": ")
            val start = pos
            // A null provenance passes a null ambient and emits no Entry span.
            writeValueAt(entry.value, childIndent, unionSlot = showBranch, entry.provenance?.origin)
            val end = pos
            text(",")
            entry.provenance?.let { p ->
                val (sourceLoc, sourceEndLoc) = sourceEntryOffsets(entry.value, p.origin)
                spans += ProvenanceSpan.Entry(start, end, p.origin, p.op, entry.overrides, entry.agrees, sourceLoc, sourceEndLoc)
            }
        }
        newline(indent)
        text("]")
    }
    for (p in poisoned) {
        // The poisoned entry is identified by its rendered key literal in place of a property
        // name.
        spans += ProvenanceSpan.Poison(bracketPos, bracketPos + 1, CompositionRendering.mapKeyLiteral(p.key), p.contributors, p.detail, p.escapes)
    }
}
