package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.MapValue
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.eval.ActivationOrigin
import xdcl.eval.BodyEvaluator
import xdcl.eval.CompositionOrigin
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.EffectiveComposedList
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveComposition
import xdcl.eval.EffectiveExtension
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.ListComposedCell
import xdcl.eval.ListDescriptor
import xdcl.eval.MapComposedCell
import xdcl.eval.MapDescriptor
import xdcl.eval.Provenance
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedType
import xdcl.eval.SchemaRegistry
import xdcl.eval.SeedOp
import xdcl.eval.UnionCell
import xdcl.eval.buildListValue
import xdcl.eval.buildMapValue
import xdcl.eval.containerReaches
import xdcl.eval.foldList
import xdcl.eval.foldMap
import xdcl.eval.renderTypeName
import xdcl.eval.valueKey

class EvaluatorImpl(
    private val registry: SchemaRegistry,
    /** Diagnostics collected while evaluating. */
    private val errors: ArrayList<EvalError>,
    private var activeDefaults: DefaultsEnvironment,
) : BodyEvaluator {
    private var hasDefaults: Boolean = false

    /** Record and extension types currently being descended for their defaults. */
    private val defaultDescentPath = HashSet<ResolvedType>()

    /** Owner names pushed while an extension root evaluates with defaults active. */
    private val ownerPath = ArrayList<String>()

    // ---------------------------------------------------------------------
    // config-property projection
    // ---------------------------------------------------------------------

    /**
     * Extract the config map's contribution. Counterpart of
     * [extractConfigListDescriptor]: an anonymous block is read as a map
     * op-record, a map literal seeds the map with its entries, and any
     * other value is a config type mismatch.
     */
    private fun extractConfigMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor? {
        if (value is AnonymousBlock) {
            // The op-record form: the shared descriptor reader.
            val rec = parseMapOpRecord(value, expected) ?: return null
            return MapDescriptor(rec.seed, rec.seedEntries, rec.put, rec.removeKeys, true)
        }
        if (value !is MapValue) {
            typeMismatch(value, renderTypeName(expected))
            return null
        }
        return MapDescriptor(SeedOp.SEED, evaluateMapLiteralEntries(value, expected), fromConfig = true)
    }

    /** Stamp the span of the config op-record's last `remove` entry onto a
     *  composed value's `removed` flag; other values pass through. */
    private fun withConfigRemoveOutcome(
        value: EffectiveValue,
        configAssignment: PropertyAssignment?,
        wroteRemove: Boolean,
    ): EffectiveValue {
        if (!wroteRemove) return value
        val block = configAssignment?.value as? AnonymousBlock ?: return value
        val remove = block.properties.lastOrNull { it.name.name == "remove" }
        if (remove == null) return value
        return when (value) {
            is EffectiveComposedList ->
                value.copy(removed = true, removedLoc = remove.loc, removedEndLoc = remove.endLoc)
            is EffectiveComposedMap ->
                value.copy(removed = true, removedLoc = remove.loc, removedEndLoc = remove.endLoc)
            else -> value
        }
    }

    /**
     * List flavour of the unified fold: the cell's default descriptors plus
     * the config contribution are folded into the property's value.
     */
    private fun projectListProperty(
        rp: ResolvedProperty,
        type: ResolvedList,
        cell: ListComposedCell?,
        configAssignment: PropertyAssignment?,
        ownerLabel: String,
        block: Block,
    ): EffectiveProperty? {
        val configDescriptor: ListDescriptor? = if (configAssignment != null) {
            extractConfigListDescriptor(configAssignment.value, type) ?: return null
        } else null
        val cellPoison = cell?.cellPoison
        if (cellPoison != null) {
            if (configDescriptor?.seed != SeedOp.RESET) {
                containerPoisonError(rp.name, ownerLabel, cellPoison, block)
                return null
            }
            val composed = buildListValue(
                listOf(configDescriptor),
                listOf(CompositionOrigin.Config),
                type, configAssignment!!.value.loc, configAssignment.value.endLoc,
            ) ?: error("a single descriptor can never structurally poison the fold")
            val resetValue = withConfigRemoveOutcome(
                composed, configAssignment, wroteRemove = configDescriptor.remove.isNotEmpty())
            return containerProperty(rp, resetValue, Provenance.Composed, configAssignment)
        }
        val baseDescriptors = cell?.descriptors ?: emptyList()
        val baseOrigins: List<CompositionOrigin.Contribution> =
            cell?.origins?.map { toCompositionOrigin(it) } ?: emptyList()
        val descriptors = baseDescriptors + listOfNotNull(configDescriptor)
        val origins = baseOrigins +
            listOfNotNull(if (configDescriptor != null) CompositionOrigin.Config else null)
        val reachableBelow = containerReaches(cell?.reachableBelow, configDescriptor != null)
        val built = buildListValue(
            descriptors, origins,
            type, configAssignment?.value?.loc ?: -1, configAssignment?.value?.endLoc ?: -1,
            reachableBelow,
        )
        if (built == null) {
            // Tell a restrict collision apart from a window inversion.
            val restrictCollision = foldList(descriptors, reachableBelow).restrictCollision
            if (restrictCollision) {
                containerRestrictCollisionError(rp.name, ownerLabel, block)
            } else {
                containerWindowInversionError(rp.name, ownerLabel, block)
            }
            return null
        }
        val configRemove = configDescriptor?.remove?.isNotEmpty() ?: false
        val value = withConfigRemoveOutcome(built, configAssignment, wroteRemove = configRemove)
        // Warn when a config list-op extends an empty seed.
        if (configDescriptor != null) emitEmptySeedWarningForList(configAssignment, value)
        // Provenance: a folded value is composed; a passthrough names the
        // config, or else the default it came from.
        val provenance =
            if (value is EffectiveComposition) Provenance.Composed
            else if (configDescriptor != null) Provenance.Config
            else plainDefaultProvenance(cell!!.origins[0])
        return containerProperty(rp, value, provenance, configAssignment)
    }
    /**
     * Map flavour of the unified fold, the twin of [projectListProperty].
     * A poisoned cell is rescued only by a reset-seed config contribution;
     * anything else reports the container poison. Cell leaf poisons that
     * survive the fold are handed to the builder.
     */
    private fun projectMapProperty(
        rp: ResolvedProperty,
        type: ResolvedMap,
        cell: MapComposedCell?,
        configAssignment: PropertyAssignment?,
        ownerLabel: String,
        block: Block,
    ): EffectiveProperty? {
        val configDescriptor: MapDescriptor? = if (configAssignment != null) {
            extractConfigMapDescriptor(configAssignment.value, type) ?: return null
        } else null
        val cellPoison = cell?.cellPoison
        if (cellPoison != null) {
            if (configDescriptor?.seed != SeedOp.RESET) {
                containerPoisonError(rp.name, ownerLabel, cellPoison, block)
                return null
            }
            val composed = buildMapValue(
                listOf(configDescriptor),
                listOf(CompositionOrigin.Config),
                emptyList(), emptyList(),
                type, configAssignment!!.value.loc, configAssignment.value.endLoc,
            ) ?: error("a single descriptor can never structurally poison the fold")
            val resetValue = withConfigRemoveOutcome(
                composed, configAssignment, wroteRemove = configDescriptor.removeKeys.isNotEmpty())
            return containerProperty(rp, resetValue, Provenance.Composed, configAssignment)
        }
        val baseDescriptors = cell?.descriptors ?: emptyList()
        val baseOrigins: List<CompositionOrigin.Contribution> =
            cell?.origins?.map { toCompositionOrigin(it) } ?: emptyList()
        val descriptors = baseDescriptors + listOfNotNull(configDescriptor)
        val origins = baseOrigins +
            listOfNotNull(if (configDescriptor != null) CompositionOrigin.Config else null)
        val reachableBelow = containerReaches(cell?.reachableBelow, configDescriptor != null)
        val cellLeafPoisons = cell?.leafPoisons ?: emptyList()
        // Keys the config contribution writes, by seed entry or put.
        val configTouchedKeys: Set<Any?> = configDescriptor?.let { d ->
            (d.seedEntries + d.put).map { valueKey(it.first) }.toSet()
        } ?: emptySet()
        val leafPoisons = if (cellLeafPoisons.isEmpty()) {
            emptyList()
        } else {
            val survivors = survivingLeafPoisons(
                foldMap(descriptors), cellLeafPoisons, origins, configTouchedKeys)
            survivors
        }
        val built = buildMapValue(
            descriptors, origins,
            leafPoisons, emptyList(),
            type, configAssignment?.value?.loc ?: -1, configAssignment?.value?.endLoc ?: -1,
            reachableBelow,
        )
        if (built == null) {
            // Tell a restrict collision apart from a window inversion.
            val restrictCollision = foldMap(descriptors, reachableBelow).restrictCollision
            if (restrictCollision) {
                containerRestrictCollisionError(rp.name, ownerLabel, block)
            } else {
                containerWindowInversionError(rp.name, ownerLabel, block)
            }
            return null
        }
        val configRemove = configDescriptor?.removeKeys?.isNotEmpty() ?: false
        val value = withConfigRemoveOutcome(built, configAssignment, wroteRemove = configRemove)
        emitMaterializedPoisons(rp.name, ownerLabel, value, block)
        if (configDescriptor != null) emitEmptySeedWarningForMap(configAssignment, value)
        val provenance =
            if (value is EffectiveComposition) Provenance.Composed
            else if (configDescriptor != null) Provenance.Config
            else plainDefaultProvenance(cell!!.origins[0])
        return containerProperty(rp, value, provenance, configAssignment)
    }

    // ---------------------------------------------------------------------
    // record + extension evaluation
    // ---------------------------------------------------------------------

    /** Index of the first assignment named [name], or -1. Uses [byName]
     *  when given, otherwise scans [assignments]. */
    private fun firstIndexOf(
        assignments: List<PropertyAssignment>, byName: Map<String, Int>?, name: String,
    ): Int {
        if (byName != null) return byName[name] ?: -1
        for (i in assignments.indices) if (assignments[i].name.name == name) return i
        return -1
    }

    /**
     * Whether a record-typed default can materialize: any record type that
     * is not self-referential.
     */
    private fun recordPresenceMaterializes(type: ResolvedType): Boolean =
        type is ResolvedRecord && !registry.isSelfReferentialRecord(type)

    /**
     * Whether a composed union cell's branch yields a default: either a
     * scalar value, or a materializable record branch that is not already
     * being descended.
     */
    private fun unionCanMaterialize(cell: UnionCell): Boolean {
        if (cell.scalarValue != null) return true
        return recordPresenceMaterializes(cell.branch) &&
            cell.branch !in this.defaultDescentPath
    }

    /**
     * Descend into a concrete record type the way a `default` record's
     * properties are filled: an empty body is evaluated against the type's
     * properties, so each takes its own default. The type stays on the
     * descent path while this runs.
     */
    private fun descendDefaultRecord(
        recordType: ResolvedRecord, ownerLabel: String, blockLoc: Int, blockEndLoc: Int,
    ): EffectiveRecord {
        defaultDescentPath.add(recordType)
        try {
            return evaluateRecord(
                AnonymousBlock(emptyList(), blockLoc, blockEndLoc),
                recordType.properties, ownerLabel, recordType,
            )
        } finally {
            defaultDescentPath.remove(recordType)
        }
    }

    /**
     * The defaults scope an extension activation evaluates under: the
     * caller-passed slice when present; otherwise the active environment's
     * defaults for the extension's scope, or null when it has none.
     */
    private fun extScopeDefaults(
        ext: ResolvedExtension,
        perTarget: Map<String, DefaultsCell>?,
    ): Map<String, DefaultsCell>? = perTarget
        ?: activeDefaults.forScope(ext)
            .takeIf { it.isNotEmpty() }

    private fun activateDefaultExtension(
        ext: ResolvedExtension, blockLoc: Int, blockEndLoc: Int,
        scopeDefaultsOverride: Map<String, DefaultsCell>?,
        activationOrigins: List<ActivationOrigin> = emptyList(),
    ): EffectiveExtension {
        defaultDescentPath.add(ext)
        try {
            // An extension activated by default evaluates an empty body
            // against its root properties; with defaults active, the root
            // name is on the owner path meanwhile.
            val rootName = ext.rootName
            val record = if (!hasDefaults) {
                evaluateRecord(
                    AnonymousBlock(emptyList(), blockLoc, blockEndLoc), ext.rootProperties,
                    ext.rootName, supertype = ext,
                    defaultsOverride = scopeDefaultsOverride,
                )
            } else {
                ownerPath.add(rootName)
                try {
                    evaluateRecord(
                        AnonymousBlock(emptyList(), blockLoc, blockEndLoc), ext.rootProperties,
                        ext.rootName, supertype = ext,
                        defaultsOverride = scopeDefaultsOverride,
                    )
                } finally {
                    ownerPath.removeAt(ownerPath.size - 1)
                }
            }
            return EffectiveExtension(
                ext.rootName, record, declLoc = -1, declEndLoc = -1,
                activationOrigins = activationOrigins,
            )
        } finally {
            defaultDescentPath.remove(ext)
        }
    }

    /**
     * Activate an extension and evaluate its subtree against the extension's
     * OWN properties, using the extension as its supertype. The anonymous
     * block's `name: expr` assignments resolve against the extension root
     * declaration.
     */
    private fun activateExtension(
        assignment: PropertyAssignment, ext: ResolvedExtension,
        scopeDefaultsOverride: Map<String, DefaultsCell>?,
        activationOrigins: List<ActivationOrigin>,
    ): EffectiveExtension? {
        val block = assignment.value as? AnonymousBlock
            ?: run {
                errors.add(EvalError(assignment.value.loc, "config",
                    "extension '${ext.rootName}' must be activated with a '{ ... }' block", assignment.value.endLoc))
                return null
            }
        // With defaults active, the root name is on the owner path while the
        // body evaluates.
        val rootName = ext.rootName
        val record = if (!hasDefaults) {
            evaluateRecord(block, ext.rootProperties, ext.rootName, supertype = ext,
                defaultsOverride = scopeDefaultsOverride)
        } else {
            ownerPath.add(rootName)
            try {
                evaluateRecord(block, ext.rootProperties, ext.rootName, supertype = ext,
                    defaultsOverride = scopeDefaultsOverride)
            } finally {
                ownerPath.removeAt(ownerPath.size - 1)
            }
        }
        return EffectiveExtension(ext.rootName, record, assignment.name.loc, assignment.name.endLoc,
            activationOrigins = activationOrigins)
    }

}
