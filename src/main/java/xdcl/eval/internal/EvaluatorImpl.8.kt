package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.eval.BodyEvaluator
import xdcl.eval.CompositionOrigin
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.MapDescriptor
import xdcl.eval.MapValueContribution
import xdcl.eval.PrimitiveKind
import xdcl.eval.PrimitiveValue
import xdcl.eval.RecordLeafContribution
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.SeedOp
import xdcl.eval.buildMapValue
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderTypeName

/**
 * The property-block evaluator.
 *
 * Type checking against the registry, config map descriptors, duplicate-key detection, and the
 * identifier-key adapter for map keys.
 */
class EvaluatorImpl(
    private val registry: SchemaRegistry,
    private val errors: ArrayList<EvalError>,
    private var hasDefaults: Boolean,
) : BodyEvaluator {

    /**
     * Path barrier depth — incremented while map literal entries are evaluated in defaults mode
     * (see [evaluateMapLiteralEntries]).
     */
    private var pathBarrier = 0

    /**
     * Extract a map descriptor from a config value carrying a map.
     *
     * - `MapValue`: re-read every entry value against the resolved `map_v` with keys checked against `map_k`. The
     *   resulting descriptor is `seed` with no `put` and no `remove`.
     * - `AnonymousBlock`: read as a map op record (see [parseMapOpRecord]).
     *
     * Any other value is a type mismatch. The descriptor is always non-durable.
     */
    override fun extractMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor? {
        if (value is AnonymousBlock) {
            // A brace block can only be a map op record — an empty or non-op block is reported
            // there, so a brace-format record value is never silently accepted as a map.
            val ops = parseMapOpRecord(value, expected) ?: return null
            return MapDescriptor(ops.seed, ops.seedEntries, ops.put, ops.removeKeys, false)
        }
        if (value !is MapValue) {
            typeMismatch(value, renderTypeName(expected))
            return null
        }
        return MapDescriptor(SeedOp.SEED, evaluateMapLiteralEntries(value, expected), durable = false)
    }

    /**
     * Re-read every entry of a map literal against the resolved `map_k` (key checks, duplicate-key
     * detection) and `map_v`. In defaults mode the entries are evaluated under the path barrier.
     */
    private fun evaluateMapLiteralEntries(
        value: MapValue,
        expected: ResolvedMap,
    ): List<Pair<EffectiveValue, MapValueContribution>> {
        if (!hasDefaults) return rawMapLiteralEntries(value, expected)
        pathBarrier++
        try {
            return rawMapLiteralEntries(value, expected)
        } finally {
            pathBarrier--
        }
    }

    /** No duplicate keys — a duplicated key is reported and its entry skipped. */
    private fun rawMapLiteralEntries(
        value: MapValue,
        expected: ResolvedMap,
    ): List<Pair<EffectiveValue, MapValueContribution>> {
        val entries = ArrayList<Pair<EffectiveValue, MapValueContribution>>(value.entries.size)
        val seenKeys = HashSet<PrimitiveValue>(value.entries.size)
        for (entry in value.entries) {
            val keyResolved = evaluateMapKey(entry.key, expected.key)
            val contribution = mapValueContribution(entry.value, expected.value)
            if (keyResolved == null || contribution == null) continue
            val keyPrim = (keyResolved as EffectivePrimitive).value
            if (!seenKeys.add(keyPrim)) {
                errors.add(EvalError(
                    entry.key.loc, "config",
                    "duplicate map key ${renderPrimitiveLiteral(keyPrim)}",
                    entry.key.endLoc,
                ))
                continue
            }
            entries.add(keyResolved to contribution)
        }
        return entries
    }

    /** Build a [MapValueContribution] from a map-value expression against the resolved `map_v`. */
    private fun mapValueContribution(
        value: Value,
        valueType: ResolvedType,
    ): MapValueContribution? {
        if (valueType is ResolvedList) {
            val descriptor = extractListDescriptor(value, valueType) ?: return null
            return MapValueContribution.NestedList(descriptor, value.loc, value.endLoc)
        }
        if (valueType is ResolvedMap) {
            val descriptor = extractMapDescriptor(value, valueType) ?: return null
            return MapValueContribution.NestedMap(descriptor, value.loc, value.endLoc)
        }
        if (valueType is ResolvedRecord) {
            return recordContribution(value, valueType)
        }
        if (valueType is ResolvedUnion) {
            return unionContribution(value, valueType)
        }
        return evaluateValue(value, valueType)?.let { MapValueContribution.Scalar(it) }
    }

    /** Build a [MapValueContribution.UnionValue] for a union-typed map value. */
    private fun unionContribution(value: Value, expected: ResolvedUnion): MapValueContribution? {
        return when (val selection = selectUnionRecordBranch(value, expected)) {
            is BranchSelection.Matched -> {
                val inner = recordContribution(value, selection.branch) ?: return null
                MapValueContribution.UnionValue(selection.branch, inner, value.loc, value.endLoc)
            }
            is BranchSelection.NotABlock -> {
                // Non-record union: resolve as scalar (or Enum etc.)
                val evaluated = resolveUnion(value, expected) ?: return null
                MapValueContribution.UnionValue(evaluated.type, MapValueContribution.Scalar(evaluated), value.loc, value.endLoc)
            }
            is BranchSelection.Failed -> null
        }
    }

    /** Record contribution for a property-block-like value against [recordType]. */
    private fun recordContribution(value: Value, recordType: ResolvedRecord): MapValueContribution? {
        val properties = when (value) {
            is AnonymousBlock -> value.properties
            is NamedBlock -> value.properties
            else -> {
                // Non-block value for record → evaluate it for its diagnostics; no contribution
                evaluateRecordValue(value, recordType)
                return null
            }
        }
        val byName = recordType.properties.associateBy { it.name }
        val leaves = ArrayList<RecordLeafContribution>(properties.size)
        for (assignment in properties) {
            val rp = byName[assignment.name.name]
            // Unknown property on closed record → error with did-you-mean (C-DID-YOU-MEAN)
            if (rp == null) {
                val suggestions = registry.unknownPropertySuggestions(assignment.name.name, recordType)
                errors.add(
                    EvalError(
                        assignment.name.loc, "config",
                        registry.unknownPropertyMessage(assignment.name.name, recordType),
                        assignment.name.endLoc,
                        if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                        null,
                        if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
                    )
                )
                continue
            }
            val contribution = mapValueContribution(assignment.value, rp.type) ?: continue
            leaves.add(RecordLeafContribution(assignment.name.name, contribution, assignment.name.loc, assignment.name.endLoc))
        }
        return MapValueContribution.NestedRecord(recordType, leaves, value.loc, value.endLoc)
    }

    /**
     * A `{ … }` op record against a map type: at most one seed op, optional `put`, optional
     * `remove`. `put` + seed may not share a key. Nil on a descriptor-grammar error (already
     * reported).
     */
    private fun parseMapOpRecord(
        block: AnonymousBlock,
        expected: ResolvedMap,
    ): ParsedMapOps? {
        // An empty `{ }` names no op and is rejected.
        if (block.properties.isEmpty()) {
            errors.add(EvalError(
                block.loc, "config",
                "empty '{ }' is not a valid op record for '${renderTypeName(expected)}'; specify at least one of {${MAP_OPS.joinToString(", ")}}",
                block.endLoc,
            ))
            return null
        }
        var ok = true
        var seedOp: PropertyAssignment? = null
        var seed: SeedOp? = null
        var seedEntries: List<Pair<EffectiveValue, MapValueContribution>> = emptyList()
        var put: List<Pair<EffectiveValue, MapValueContribution>> = emptyList()
        var removeKeys: List<EffectiveValue> = emptyList()
        for (p in block.properties) {
            val opName = p.name.name
            if (opName !in MAP_OPS) {
                val opSuggestions = opSuggestionNames(opName, MAP_OPS)
                errors.add(EvalError(
                    p.name.loc, "config",
                    "unknown op '$opName' for '${renderTypeName(expected)}'; " +
                        "expected one of {${MAP_OPS.joinToString(", ")}}" +
                        DidYouMean.formatSuffix(opSuggestions).orEmpty(),
                    p.name.endLoc,
                    if (opSuggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                    null,
                    if (opSuggestions.isNotEmpty()) DiagnosticData.Suggestions(opSuggestions) else null,
                ))
                ok = false
                continue
            }
            if (opName in SEED_OPS) {
                val firstSeed = seedOp
                if (firstSeed != null) {
                    errors.add(EvalError(
                        p.name.loc, "config",
                        "'seed' / 'reset' / 'restrict' all set the value — choose one; '${firstSeed.name.name}' already does",
                        p.name.endLoc,
                    ))
                    ok = false
                    continue
                }
                seedOp = p
            }
            val payload = p.value
            if (opName == "remove") {
                if (payload !is ListValue) {
                    errors.add(EvalError(
                        payload.loc, "config",
                        "op 'remove' expects a list of ${renderTypeName(expected.key)} keys, got ${valueKind(payload)}",
                        payload.endLoc,
                    ))
                    ok = false
                    continue
                }
                removeKeys = removeKeys + evaluateListLiteralElements(payload, ResolvedList(expected.key))
            } else {
                if (payload !is MapValue) {
                    errors.add(EvalError(
                        payload.loc, "config",
                        "op '$opName' expects a ${renderTypeName(expected)} map literal, got ${valueKind(payload)}",
                        payload.endLoc,
                    ))
                    ok = false
                    continue
                }
                val entries = evaluateMapLiteralEntries(payload, expected)
                when (opName) {
                    "seed" -> { seed = SeedOp.SEED; seedEntries = entries }
                    "reset" -> { seed = SeedOp.RESET; seedEntries = entries }
                    "restrict" -> { seed = SeedOp.RESTRICT; seedEntries = entries }
                    "put" -> put = put + entries
                }
            }
        }
        // Seed/put disjointness: membership compares the keys' [PrimitiveValue]s.
        if (seedEntries.isNotEmpty() && put.isNotEmpty()) {
            val seedKeys = seedEntries.associate { (k, _) ->
                (k as EffectivePrimitive).value to k
            }
            for ((k, _) in put) {
                k as EffectivePrimitive
                if (seedKeys.containsKey(k.value)) {
                    errors.add(EvalError(
                        k.loc, "config",
                        "key ${renderPrimitiveLiteral(k.value)} is set by both '${seedOp!!.name.name}' and 'put' in one block — a key may appear in only one of them",
                        k.endLoc,
                    ))
                    ok = false
                }
            }
        }
        if (!ok) return null
        return ParsedMapOps(seed, seedEntries, put, removeKeys)
    }

    /** Fold one op record to an effective map value, going through the one [buildMapValue] algorithm. */
    private fun evaluateMapOpRecord(
        block: AnonymousBlock,
        expected: ResolvedMap,
    ): EffectiveValue? {
        val descriptor = extractConfigMapDescriptor(block, expected) ?: return null
        return buildMapValue(listOf(descriptor), listOf(CompositionOrigin.Config), emptyList(), emptyList(),
            expected, block.loc, block.endLoc,
        ) ?: error("a single descriptor can never structurally poison the fold")
    }

    /**
     * Evaluate a map key against `map_k`: an identifier key goes through
     * [identifierKeyAdapter], any other key is evaluated as a value.
     */
    private fun evaluateMapKey(
        key: Value,
        expected: ResolvedType,
    ): EffectiveValue? {
        return if (key is IdentifierValue) identifierKeyAdapter(key, expected)
        else evaluateValue(key, expected)
    }

    /**
     * The identifier-key adapter for maps: an identifier key materializes as a String literal
     * against a `String` `map_k`; against a Symbol or other primitive key it is an error (no
     * coercion), and a refinement `map_k` materializes per its base with the refinement applied.
     * Nil on any mismatch (already reported).
     */
    private fun identifierKeyAdapter(
        key: IdentifierValue,
        expected: ResolvedType,
    ): EffectiveValue? {
        if (expected is ResolvedRefinement) {
            // An identifier key materializes per its refinement base; the refinement then
            // applies to the materialized primitive.
            val base = identifierKeyAdapter(key, expected.base) as? EffectivePrimitive ?: return null
            return applyRefinement(base, expected, key.loc, key.endLoc)
        }
        if (expected is ResolvedPrimitive) {
            when (expected.kind) {
                PrimitiveKind.String -> return EffectivePrimitive(
                    PrimitiveValue.Str(key.name),
                    expected, key.loc, key.endLoc,
                )
                PrimitiveKind.Symbol -> {
                    errors.add(EvalError(
                        key.loc, "config",
                        "map key '${key.name}' is an identifier; this map expects Symbol keys (try ':${key.name}')",
                        key.endLoc,
                    ))
                }
                else -> {
                    errors.add(EvalError(
                        key.loc, "config",
                        "map key '${key.name}' is an identifier; this map expects ${expected.kind.name} keys",
                        key.endLoc,
                    ))
                }
            }
            return null
        }
        return typeMismatch(key, renderTypeName(expected))
    }

    /** Parse [value] against a resolved primitive type. */
    private fun evaluatePrimitive(
        value: Value,
        expected: ResolvedPrimitive,
    ): EffectiveValue? {
        val prim = value.toPrimitiveValueOrNull()
        if (prim != null && value.getPrimitiveKindOrNull() == expected.kind) {
            return EffectivePrimitive(prim, expected, value.loc, value.endLoc)
        }
        return typeMismatch(value, expected.kind.name)
    }

    /** Record a type mismatch for [value]. */
    private fun typeMismatch(
        value: Value,
        expected: String,
    ): EffectiveValue? {
        errors.add(EvalError(
            value.loc, "config",
            "type mismatch: expected $expected, got ${valueKind(value)}",
            value.endLoc,
        ))
        return null
    }
}
