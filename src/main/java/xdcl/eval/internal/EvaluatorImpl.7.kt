package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.BoolValue
import xdcl.data.ast.DocComment
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.BodyEvaluator
import xdcl.eval.CompositionOrigin
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectiveList
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectiveMapEntry
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.ListDescriptor
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.PrimitiveValue
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SeedOp
import xdcl.eval.buildListValue
import xdcl.eval.getKindLabel
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderTypeName

// Evaluates config values against resolved types, covering records, lists,
// maps and list-operation records, and reports errors as it goes.
internal class EvaluatorImpl(
    /** Prefab lookup. */
    private val prefabResolver: PrefabResolver,
    private val errors: ArrayList<EvalError>,
    /** The defaults environment currently in scope. */
    private var activeDefaults: DefaultsEnvironment,
    private var hasDefaults: Boolean,
    private var pathBarrier: Int
) : BodyEvaluator {

    /** Whether [value]'s runtime kind is directly acceptable to union branch [branch]. */
    private fun branchAcceptsKind(branch: ResolvedType, value: Value): Boolean {
        val primKind = getPrimitiveKindOrNull(value)
        if (primKind != null) {
            return when (branch) {
                is ResolvedPrimitive -> branch.kind == primKind
                // A refinement branch accepts only when the kinds match and
                // the value satisfies its predicate.
                is ResolvedRefinement -> verifyRefinementBranch(value, branch) != null
                else -> false
            }
        }
        return when (value) {
            is ListValue -> branch is ResolvedList
            is MapValue -> branch is ResolvedMap
            // A bare `{ ... }` block is record-shaped.
            is AnonymousBlock -> branch is ResolvedRecord
            is NamedBlock -> branch is ResolvedRecord &&
                value.simpleName?.name == branch.qname.last
            is IdentifierValue -> false
            is BoolValue, is IntValue, is FloatValue, is StringValue, is SymbolValue ->
                false
        }
    }

    /**
     * Walks a refinement against a runtime value for union-branch
     * acceptance. Returns the freshly-built [EffectivePrimitive]
     * when [value] satisfies [branch]'s predicate, `null` otherwise.
     */
    private fun verifyRefinementBranch(value: Value, branch: ResolvedRefinement): EffectivePrimitive? {
        val valueKind = getPrimitiveKindOrNull(value) ?: return null
        if (valueKind != branch.base.kind) return null
        val prim = toPrimitiveValueOrNull(value) ?: return null
        val candidate = EffectivePrimitive(
            value = prim,
            type = branch.base,
            loc = value.loc,
            endLoc = value.endLoc
        )
        if (!RefinementChecker.satisfies(candidate, branch.predicate)) return null
        // Re-tag with the refinement type.
        return candidate.copy(type = branch)
    }

    /** Renders the union's branches as a comma-separated list. */
    private fun branchListString(union: ResolvedUnion): String =
        union.branches.joinToString(", ") { renderTypeName(it) }

    /** Resolves a `{ ... }` / `name { ... }` record literal. */
    private fun evaluateRecordValue(value: Value, expected: ResolvedRecord): EffectiveValue? =
        when (value) {
            is AnonymousBlock ->
                evaluateRecord(value, expected.properties, expected.qname.last, expected)
            is NamedBlock -> evaluateRecordValueNamedBlock(value, expected)
            else -> typeMismatch(value, renderTypeName(expected))
        }

    /**
     * Resolves a `name { ... }` record literal. The surface `name` is a
     * prefab reference; a missing, wrongly-kinded or wrongly-typed prefab
     * emits a diagnostic.
     */
    private fun evaluateRecordValueNamedBlock(value: NamedBlock, expected: ResolvedRecord): EffectiveValue? {
        val sn = value.simpleName
        if (sn != null) {
            val resolution = prefabResolver.resolveValue(
                sn.name, activeDefaults
            )
            if (resolution != null) {
                when (resolution) {
                    is PrefabResolution.Found -> {
                        val target = resolution.target
                        if (target !== expected) {
                            errors += prefabPositionMismatchError(
                                resolution.prefabName,
                                getKindLabel(target),
                                target.qname.last,
                                "a ${renderTypeName(expected)}-typed value",
                                value.loc, value.endLoc,
                            )
                            return null
                        }
                        // Re-evaluate this record's properties inside the
                        // defaults of the referenced prefab. Save and restore
                        // the evaluator's active defaults so the surrounding
                        // scope is unaffected for sibling fields.
                        val saved = activeDefaults
                        val savedHas = hasDefaults
                        activeDefaults = resolution.environment
                        hasDefaults = !activeDefaults.isEmpty()
                        try {
                            return evaluateRecord(
                                value,
                                expected.properties,
                                expected.qname.last,
                                expected
                            )
                        } finally {
                            activeDefaults = saved
                            hasDefaults = savedHas
                        }
                    }
                    is PrefabResolution.Poisoned -> {
                        // Referencing a poisoned prefab is itself a config error.
                        errors += prefabPoisonedError(
                            sn.name,
                            resolution.contributors,
                            resolution.detail,
                            value.loc, value.endLoc,
                        )
                        return null
                    }
                    is PrefabResolution.WrongKind -> {
                        errors += prefabPositionMismatchError(
                            sn.name,
                            resolution.kindLabel,
                            resolution.scopeName,
                            "a ${renderTypeName(expected)}-typed value",
                            value.loc, value.endLoc,
                        )
                        return null
                    }
                }
            }
        }
        // No resolver match — bare-name (no simpleName) or unknown
        // prefab. Both are config errors; surface the "expected; got"
        // type mismatch the author can act on.
        errors += EvalError(
            value.loc, "config",
            "expected ${renderTypeName(expected)}; got '${headText(value)} {...}'",
            value.endLoc,
        )
        return null
    }

    /**
     * Evaluates a list value. A `{ seed = [...], prepend, append, remove, ... }`
     * block is a list op record; a plain `[ ... ]` literal is evaluated
     * element by element.
     */
    private fun evaluateList(value: Value, expected: ResolvedList): EffectiveValue? {
        // `{ seed = [...], prepend, append, remove, ... }` — an op record.
        if (value is AnonymousBlock) {
            return evaluateListOpRecord(value, expected)
        }
        // `[ ... ]` — a plain list literal.
        if (value !is ListValue) return typeMismatch(value, renderTypeName(expected))
        return EffectiveList(
            evaluateListLiteralElements(value, expected),
            expected, value.loc, value.endLoc,
        )
    }

    /**
     * Evaluates a bare `[ ... ]` list literal into its element list,
     * dropping elements that fail to evaluate. Used by [evaluateList] and
     * by the per-op bodies of a list op record.
     *
     * While defaults are active the descent raises [pathBarrier] for the
     * duration of the element walk.
     */
    private fun evaluateListLiteralElements(
        value: ListValue,
        expected: ResolvedList
    ): List<EffectiveValue> {
        if (!hasDefaults) {
            return value.elements.mapNotNull { evaluateValue(it, expected.element) }
        }
        pathBarrier++
        try {
            return value.elements.mapNotNull { evaluateValue(it, expected.element) }
        } finally {
            pathBarrier--
        }
    }

    /**
     * Parses a `{ op = [...], op = [...], ... }` list op record into its
     * per-op element lists. `seed` is null when no seed / reset / restrict
     * was supplied. Returns null if the record is empty or any op is invalid.
     */
    private fun parseListOpRecord(
        block: AnonymousBlock,
        expected: ResolvedList
    ): ParsedListOps? {
        if (block.properties.isEmpty()) {
            // An empty `{ }` carries no op information for a list op record.
            errors += EvalError(
                block.loc, "config",
                "empty '{ }' is not a valid op record for '${renderTypeName(expected)}'; " +
                "specify at least one of {${LIST_OPS.joinToString(", ")}}", block.endLoc
            )
            return null
        }
        var sawClean = true
        var seedOpProperty: PropertyAssignment? = null
        var seedOp: SeedOp? = null
        var seedElements: List<EffectiveValue> = emptyList()
        var prepend: List<EffectiveValue> = emptyList()
        var append: List<EffectiveValue> = emptyList()
        var remove: List<EffectiveValue> = emptyList()
        for (p in block.properties) {
            val name = p.name.name
            if (name !in LIST_OPS) {
                val suggestions = opSuggestionNames(name, LIST_OPS)
                errors += EvalError(
                    p.name.loc, "config",
                    "unknown op '$name' for '${renderTypeName(expected)}'; " +
                        "expected one of {${LIST_OPS.joinToString(", ")}}" +
                        (DidYouMean.formatSuffix(suggestions) ?: ""),
                    p.name.endLoc,
                    diagnosticCode = if (suggestions.isEmpty()) null else "C-DID-YOU-MEAN",
                    data = suggestions.takeIf { it.isNotEmpty() }
                        ?.let { DiagnosticData.Suggestions(it) },
                )
                sawClean = false
                continue
            }
            if (name in SEED_OPS) {
                // `seed`, `reset`, and `restrict` are mutually exclusive:
                // they all set the value. The first wins and any later
                // one is reported.
                val firstSeed = seedOpProperty
                if (firstSeed != null) {
                    errors += EvalError(
                        p.name.loc, "config",
                        "'seed' / 'reset' / 'restrict' all set the value — choose one; " +
                            "'${firstSeed.name.name}' already does",
                        p.name.endLoc
                    )
                    sawClean = false
                    continue
                }
                seedOpProperty = p
            }
            val arg = p.value
            if (arg !is ListValue) {
                errors += EvalError(
                    arg.loc, "config",
                    "op '$name' expects a ${renderTypeName(expected)} list literal, " +
                            "got ${valueKind(arg)}", arg.endLoc
                )
                sawClean = false
                continue
            }
            val elements = evaluateListLiteralElements(arg, expected)
            when (name) {
                "seed" -> { seedOp = SeedOp.SEED; seedElements = elements }
                "reset" -> { seedOp = SeedOp.RESET; seedElements = elements }
                "restrict" -> { seedOp = SeedOp.RESTRICT; seedElements = elements }
                "prepend" -> prepend += elements
                "append" -> append += elements
                "remove" -> remove += elements
            }
        }
        // An op record with any invalid op contributes nothing; the
        // offending ops are already recorded in [errors].
        if (!sawClean) return null
        return ParsedListOps(seedOp, seedElements, prepend, append, remove)
    }

    /**
     * Evaluates `{ op = arg, op = arg, ... }` into a list value built
     * from its single config-origin descriptor.
     */
    private fun evaluateListOpRecord(
        block: AnonymousBlock,
        expected: ResolvedList
    ): EffectiveValue? {
        val desc = extractConfigListDescriptor(block, expected) ?: return null
        return buildListValue(
            listOf(desc),
            listOf(CompositionOrigin.Config),
            expected, block.loc, block.endLoc
        )
            ?: error("a single descriptor can never structurally poison the fold")
    }

    /**
     * Builds the descriptor a list-typed field contributes to the fold.
     * `[...]` writes a seed op; `{...}` parses an op record. No other
     * surface form is a legal descriptor. Returns `null` on error.
     */
    override fun extractListDescriptor(
        value: Value,
        expected: ResolvedList
    ): ListDescriptor? =
        when (value) {
            is AnonymousBlock -> parseListOpRecord(value, expected)?.let { parsed ->
                ListDescriptor(
                    parsed.seed, parsed.seedElements, parsed.prepend,
                    parsed.append, parsed.remove, false
                )
            }
            is ListValue -> ListDescriptor(
                SeedOp.SEED,
                evaluateListLiteralElements(value, expected),
                emptyList(), emptyList(), emptyList(), false
            )
            else -> {
                typeMismatch(value, renderTypeName(expected))
                null
            }
        }

    /**
     * Suggests op names close to [opName]. Only when none are close does
     * it fall back to the cross-container hint.
     */
    private fun opSuggestionNames(opName: String, ownOps: Set<String>): List<String> {
        val ownDist = DidYouMean.suggestNames(opName, ownOps.toList())
        if (ownDist.isNotEmpty()) return ownDist
        return crossContainerHint(opName)
    }

    /**
     * The "you're probably reaching for the other container" hint: if the
     * typed name is exactly the other container's op name, surface that
     * container's ops. Only fires on the exact name.
     */
    private fun crossContainerHint(opName: String): List<String> = when (opName) {
        "put" -> listOf("append", "prepend")
        "append", "prepend" -> listOf("put")
        else -> emptyList()
    }

    /**
     * Evaluates a map value. A `{ ... }` block is handled as a map op
     * record; a map literal is evaluated entry by entry, reporting and
     * dropping duplicate keys. Entry doc comments are attached to
     * defaults-entry values.
     */
    private fun evaluateMap(value: Value, expected: ResolvedMap): EffectiveValue? {
        if (value is AnonymousBlock) return evaluateMapOpRecord(value, expected)
        if (value !is MapValue) return typeMismatch(value, renderTypeName(expected))
        val resolved: MutableList<EffectiveMapEntry> = ArrayList(value.entries.size)
        val keys: MutableSet<PrimitiveValue> = HashSet(value.entries.size)
        // While defaults are active, entries are evaluated under the path barrier.
        if (!hasDefaults)
            for (e in value.entries) {
                val key = evaluateMapKey(e.key, expected.key)
                val v = evaluateValue(e.value, expected.value)
                if (key == null || v == null) continue
                val keyPrim = (key as EffectivePrimitive).value // EffectivePrimitive key — its underlying value
                if (!keys.add(keyPrim)) {
                    errors += EvalError(
                        e.key.loc, "config",
                        "duplicate map key ${renderPrimitiveLiteral(keyPrim)}",
                        e.key.endLoc
                    )
                    continue
                }
                resolved += EffectiveMapEntry(
                    key, attachEntryDoc(v, e.docComment),
                    offset = e.loc, endOffset = e.endLoc
                )
            }
        else {
            pathBarrier++
            try {
                for (e in value.entries) {
                    val key = evaluateMapKey(e.key, expected.key)
                    val v = evaluateValue(e.value, expected.value)
                    if (key == null || v == null) continue
                    val keyPrim = (key as EffectivePrimitive).value // EffectivePrimitive key — its underlying value
                    if (!keys.add(keyPrim)) {
                        errors += EvalError(
                            e.key.loc, "config",
                            "duplicate map key ${renderPrimitiveLiteral(keyPrim)}",
                            e.key.endLoc
                        )
                        continue
                    }
                    resolved += EffectiveMapEntry(
                        key, attachEntryDoc(v, e.docComment),
                        offset = e.loc, endOffset = e.endLoc
                    )
                }
            } finally {
                pathBarrier--
            }
        }
        return EffectiveMap(resolved, expected, offset = value.loc, endOffset = value.endLoc)
    }

    /** Attaches an entry's doc comment to a defaults-entry value. */
    private fun attachEntryDoc(resolved: EffectiveValue, docComment: DocComment?): EffectiveValue {
        if (docComment == null) return resolved
        if (resolved !is EffectiveDefaultsEntry) return resolved
        return resolved.copy(doc = docComment.text)
    }
}
