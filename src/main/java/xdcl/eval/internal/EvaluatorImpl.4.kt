package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.eval.BodyEvaluator
import xdcl.eval.CleanMapEntry
import xdcl.eval.CompositionOrigin
import xdcl.eval.ContainerOrigin
import xdcl.eval.ContainerPoison
import xdcl.eval.DiagnosticData
import xdcl.eval.EffectiveComposedList
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.EvalWarning
import xdcl.eval.LeafPoison
import xdcl.eval.ListDescriptor
import xdcl.eval.MapFoldResult
import xdcl.eval.MapValueFold
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonKind
import xdcl.eval.PoisonPathStep
import xdcl.eval.PoisonedMapEntry
import xdcl.eval.Provenance
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedProperty
import xdcl.eval.ScopeKey
import xdcl.eval.SeedOp
import xdcl.eval.relatedLocations
import xdcl.eval.renderTypeName
import xdcl.eval.valueKey

/**
 * The [BodyEvaluator] implementation.
 */
class EvaluatorImpl : BodyEvaluator {

    private val errors: ArrayList<EvalError> = ArrayList()
    private val warnings: ArrayList<EvalWarning> = ArrayList()

    /** Freeze a container contribution's origin into the portable per-cell flavor. */
    private fun toCompositionOrigin(origin: ContainerOrigin): CompositionOrigin.Contribution =
        CompositionOrigin.Contribution(
            documentName = origin.documentName,
            scope = origin.scope,
            stratum = origin.stratum,
            rank = origin.rank,
            loc = origin.loc,
            endLoc = origin.endLoc,
            prefab = origin.prefab
        )

    /** The defaults provenance of a container contribution, taken from its origin. */
    private fun plainDefaultProvenance(origin: ContainerOrigin): Provenance = defaultsProvenance(
        source = origin.scope,
        documentName = origin.documentName,
        loc = origin.loc,
        endLoc = origin.endLoc,
        stratum = origin.stratum,
        prefab = origin.prefab,
    )

    /** A prefab provenance when the contribution came from a prefab, a plain user default otherwise. */
    private fun defaultsProvenance(
        source: ScopeKey,
        documentName: String,
        loc: Int,
        endLoc: Int,
        stratum: String,
        prefab: String?,
    ): Provenance =
        if (prefab != null) Provenance.Prefab(prefab, source, documentName, loc, endLoc, stratum)
        else Provenance.UserDefault(source, documentName, loc, endLoc, stratum)

    /**
     * Build a defaults-derived [EffectiveProperty] (either the clean merged winner or a poisoned
     * placeholder). The name location fields are taken from the config assignment's name, or -1
     * when there is no config assignment.
     */
    private fun containerProperty(
        rp: ResolvedProperty,
        value: EffectiveValue,
        provenance: Provenance?,
        configAssignment: PropertyAssignment?
    ): EffectiveProperty = EffectiveProperty(
        name = rp.name,
        type = rp.type,
        value = value,
        provenance = provenance,
        nameLoc = configAssignment?.name?.loc ?: -1,
        nameEndLoc = configAssignment?.name?.endLoc ?: -1
    )

    /**
     * Emit a `C-DEFAULT-CONFLICT` [EvalError] for a property that poisoned during container
     * defaults folding. Surfaces every conflicting contributor; related-locations are derived
     * from the contributors, and the diagnostic carries their distinct values.
     */
    private fun containerPoisonError(propName: String, ownerLabel: String, poison: ContainerPoison, block: Block) {
        errors.add(
            EvalError(
                loc = block.loc,
                severity = "config",
                message = "conflicting defaults for property '$propName' on '$ownerLabel': " +
                    "${poison.contributors.joinToString(" and ") { c ->
                        c.valueLiteral?.let { "'$it'" } ?: "unspecified"
                    }} (${poison.detail}); set it explicitly to resolve the conflict",
                endLoc = block.endLoc,
                code = "C-DEFAULT-CONFLICT",
                relatedLocations = relatedLocations(poison.contributors),
                data = DiagnosticData.ConflictingDefaults(
                    propName = propName,
                    values = poison.contributors.mapNotNull { it.valueLiteral }.distinct(),
                    escapes = poison.escapes,
                    path = pathTo(propName),
                    contributors = poison.contributors,
                    detail = poison.detail,
                )
            )
        )
    }

    /**
     * Keeps the leaf poisons of a map-default fold that the config layer did not override: a
     * scalar winner must not come from the config, and for any other winner the path's first key
     * must not have been touched by the config. Poisons whose path no longer resolves are dropped.
     *
     * `origins` is the contribution list the fold walked.
     */
    private fun survivingLeafPoisons(
        fold: MapFoldResult,
        leafPoisons: List<LeafPoison>,
        origins: List<CompositionOrigin>,
        configTouchedKeys: Set<Any>
    ): List<LeafPoison> = leafPoisons.filter { lp ->
        val winner = foldValueAt(fold, lp.path)
        when {
            winner == null -> false
            winner is MapValueFold.ScalarValue -> origins.getOrNull(winner.originIndex) != CompositionOrigin.Config
            else -> !configTouchedKeys.contains(valueKey((lp.path.first() as PoisonPathStep.Key).key))
        }
    }

    /** The [MapValueFold] a [LeafPoison.path] addresses, walking the fold's nesting; null when absent. */
    private fun foldValueAt(fold: MapFoldResult, path: List<PoisonPathStep>): MapValueFold? {
        val firstKey = (path.first() as PoisonPathStep.Key).key
        var current: MapValueFold? = fold.entries.firstOrNull { valueKey(it.key) == valueKey(firstKey) }?.value
            ?: return null
        for (step in path.drop(1)) {
            current = when (step) {
                is PoisonPathStep.Leaf ->
                    (current as? MapValueFold.RecordMerge)?.leaves?.firstOrNull { it.first == step.name }?.second
                is PoisonPathStep.Key ->
                    (current as? MapValueFold.MapValue)?.fold?.entries
                        ?.firstOrNull { valueKey(it.key) == valueKey(step.key) }?.value
            }
            if (current == null) return null
        }
        return current
    }

    /**
     * Emits one `C-DEFAULT-CONFLICT` per poisoned leaf or map entry inside a materialized value,
     * scoped over the containing block.
     */
    private fun emitMaterializedPoisons(
        propName: String,
        ownerLabel: String,
        value: EffectiveValue,
        block: Block
    ) {
        if (!containsPoison(value)) return
        collectPoisons(value, arrayListOf()) { path, contributors, detail, kind, escapes ->
            errors.add(
                EvalError(
                    loc = block.loc,
                    severity = "config",
                    message = "conflicting defaults for property '$propName' at map-entry path " +
                        "$path on '$ownerLabel': $detail" +
                        poisonAdvice(kind),
                    endLoc = block.endLoc,
                    code = "C-DEFAULT-CONFLICT",
                    relatedLocations = relatedLocations(contributors),
                    data = DiagnosticData.ConflictingDefaults(
                        propName = propName,
                        values = contributors.mapNotNull { it.valueLiteral }.distinct(),
                        escapes = escapes,
                        path = pathTo(propName),
                        contributors = contributors,
                        detail = detail,
                    )
                )
            )
        }
    }

    /** The per-kind advice a conflict message appends. */
    private fun poisonAdvice(kind: PoisonKind): String = when (kind) {
        PoisonKind.StructuralRestrictCollision -> ""
        PoisonKind.Precomputed, PoisonKind.StructuralWindowInversion ->
            "; set it explicitly to resolve the conflict"
    }

    /** Whether a poison sits anywhere inside the materialized value. */
    private fun containsPoison(value: EffectiveValue): Boolean = when (value) {
        is EffectivePoison -> true
        is EffectiveComposedMap -> value.entries.any { entry ->
            when (entry) {
                is PoisonedMapEntry -> true
                is CleanMapEntry -> containsPoison(entry.value)
            }
        }
        is EffectiveMap -> value.entries.any { containsPoison(it.value) }
        is EffectiveRecord -> value.properties.any { containsPoison(it.value) }
        else -> false
    }

    /** Walk the materialized tree, emitting the path and poison details at every poisoned leaf or map entry. */
    private fun collectPoisons(
        value: EffectiveValue,
        path: ArrayList<PoisonPathStep>,
        emit: (List<PoisonPathStep>, List<PoisonContributor>, String, PoisonKind, List<String>) -> Unit
    ) {
        when (value) {
            is EffectivePoison ->
                emit(ArrayList(path), value.contributors, value.detail, value.kind, value.escapes)
            is EffectiveComposedMap -> for (entry in value.entries) {
                path.add(PoisonPathStep.Key(entry.key))
                when (entry) {
                    is PoisonedMapEntry ->
                        emit(ArrayList(path), entry.contributors, entry.detail, entry.kind, entry.escapes)
                    is CleanMapEntry -> collectPoisons(entry.value, path, emit)
                }
                path.removeAt(path.lastIndex)
            }
            is EffectiveMap -> for (entry in value.entries) {
                path.add(PoisonPathStep.Key(entry.key))
                collectPoisons(entry.value, path, emit)
                path.removeAt(path.lastIndex)
            }
            is EffectiveRecord -> for (prop in value.properties) {
                path.add(PoisonPathStep.Leaf(prop.name))
                collectPoisons(prop.value, path, emit)
                path.removeAt(path.lastIndex)
            }
            else -> {}
        }
    }

    /** Reports a reset sitting above a restrict in a container's defaults. */
    private fun containerWindowInversionError(propName: String, ownerLabel: String, block: Block) {
        errors.add(
            EvalError(
                loc = block.loc,
                severity = "config",
                message = "conflicting defaults for property '$propName' on '$ownerLabel': " +
                    "a reset sits above a restrict — the floor discards the lock, the lock forbids " +
                    "the floor; set it explicitly to resolve the conflict",
                endLoc = block.endLoc,
                code = "C-COMPOSE-WINDOW-INVERSION"
            )
        )
    }

    /** Reports a restrict sitting above another restrict with a different value. */
    private fun containerRestrictCollisionError(propName: String, ownerLabel: String, block: Block) {
        errors.add(
            EvalError(
                loc = block.loc,
                severity = "config",
                message = "conflicting defaults for property '$propName' on '$ownerLabel': " +
                    "a restrict sits above another restrict with a different value — the lower lock " +
                    "forbids everything above it, the higher lock asserts otherwise; " +
                    "drop one of the two restricts, or make their values agree",
                endLoc = block.endLoc,
                code = "C-COMPOSE-RESTRICT-COLLISION"
            )
        )
    }

    /** Warns when a config `[]` seeds an empty list but contributed elements still remain. */
    private fun emitEmptySeedWarningForList(configAssignment: PropertyAssignment, value: EffectiveValue) {
        val configValue = configAssignment.value
        if (configValue !is ListValue || configValue.elements.isNotEmpty()) return
        val composed = value as? EffectiveComposedList ?: return
        if (composed.elements.isEmpty()) return
        warnings.add(
            EvalWarning(
                loc = configValue.loc,
                severity = "config",
                message = "'[]' sets an empty seed but ${composed.elements.size} contributed " +
                    "element(s) remain — write '{ reset [] }' to empty the value " +
                    "(W-COMPOSE-NONEMPTY-EMPTY-SEED)",
                endLoc = configValue.endLoc,
                code = "W-COMPOSE-NONEMPTY-EMPTY-SEED"
            )
        )
    }

    /** Warns when a config `[:]` seeds an empty map but contributed entries still remain. */
    private fun emitEmptySeedWarningForMap(configAssignment: PropertyAssignment, value: EffectiveValue) {
        val configValue = configAssignment.value
        if (configValue !is MapValue || configValue.entries.isNotEmpty()) return
        val composed = value as? EffectiveComposedMap ?: return
        if (composed.entries.isEmpty()) return
        warnings.add(
            EvalWarning(
                loc = configValue.loc,
                severity = "config",
                message = "'[:]' sets an empty seed but ${composed.entries.size} contributed " +
                    "element(s) remain — write '{ reset [:] }' to empty the value " +
                    "(W-COMPOSE-NONEMPTY-EMPTY-SEED)",
                endLoc = configValue.endLoc,
                code = "W-COMPOSE-NONEMPTY-EMPTY-SEED"
            )
        )
    }

    /** The list descriptor a config value describes: an op record or a list literal; null on a type mismatch. */
    private fun extractConfigListDescriptor(value: Value, expected: ResolvedList): ListDescriptor? = when {
        value is AnonymousBlock -> parseListOpRecord(value, expected)?.let {
            ListDescriptor(it.seed, it.seedElements, it.prepend, it.append, it.remove, explicitSeed = true)
        }
        value is ListValue -> ListDescriptor(
            seed = SeedOp.SEED,
            seedElements = evaluateListLiteralElements(value, expected),
            explicitSeed = true
        )
        else -> {
            typeMismatch(value, renderTypeName(expected))
            null
        }
    }
}
