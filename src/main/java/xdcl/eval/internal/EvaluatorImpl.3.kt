package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.NamedBlock
import xdcl.eval.BodyEvaluator
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DiagnosticData
import xdcl.eval.EffectiveExtension
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EvalError
import xdcl.eval.ExtensibleScope
import xdcl.eval.ListComposedCell
import xdcl.eval.MapComposedCell
import xdcl.eval.PoisonedCell
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.Provenance
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedType
import xdcl.eval.SchemaRegistry
import xdcl.eval.UnionCell
import xdcl.eval.noPrefabs
import xdcl.eval.relatedLocations

/**
 * Evaluates configuration blocks against the resolved schema and the active defaults.
 */
class EvaluatorImpl(
    private val registry: SchemaRegistry,
    private var activeDefaults: DefaultsEnvironment,
    private val prefabResolver: PrefabResolver = noPrefabs,
) : BodyEvaluator {

    private val errors = ArrayList<EvalError>()
    private var hasDefaults = !activeDefaults.isEmpty()

    private var selecting = false

    private val defaultDescentPath = HashSet<ResolvedType>()

    private val ownerPath = ArrayList<String>()

    private fun evaluateRecord(
        block: Block,
        declaredProperties: List<ResolvedProperty>,
        ownerLabel: String,
        recordType: ResolvedType,
        only: Set<String>?,
        scopeDefaultsOverride: Map<String, DefaultsCell>?,
    ): EffectiveRecord {
        val assignments = block.properties
        // Large blocks get a name -> first-index map; small blocks are scanned linearly.
        val byName: HashMap<String, Int>? = if (assignments.size > 16) {
            val m = HashMap<String, Int>(assignments.size)
            for (j in assignments.indices) {
                m.getOrPut(assignments[j].name.name) { j }
            }
            m
        } else null

        // Applicable extensions and scope defaults; a record that is not an
        // ExtensibleScope has no extensions and only the override defaults.
        val applicableExts = if (recordType is ExtensibleScope) registry.extensionsFor(recordType) else emptyList()
        val scopeDefaults = if (recordType is ExtensibleScope) {
            scopeDefaultsOverride ?: (if (hasDefaults) activeDefaults.forScope(recordType) else emptyMap())
        } else {
            scopeDefaultsOverride ?: emptyMap()
        }
        var consumed = 0L
        val consumedBig = if (byName != null) LongArray((assignments.size + 63) ushr 6) else null

        val effective = ArrayList<EffectiveProperty>(declaredProperties.size)
        for (rp in declaredProperties) {
            if (only != null && rp.name !in only) continue // selection mode
            val cell = if (hasDefaults) scopeDefaults[rp.name] else null
            val idx = assignments.firstIndexOf(byName, rp.name)
            when (val rpType = rp.type) {
                // List and map properties are projected from their composed defaults cells.
                is ResolvedList, is ResolvedMap -> {
                    if (idx >= 0) { if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx) else consumed = consumed or (1L shl idx) }
                    val assign = assignments.getOrNull(idx)
                    val opRecord = assign != null && assign.value is AnonymousBlock
                    if (cell == null && !opRecord) {
                        if (assign != null) {
                            evaluateValue(assign.value, rp.type)?.let {
                                effective.add(EffectiveProperty(rp.name, rp.type, it, Provenance.Config, assign.name.loc, assign.name.endLoc))
                            }
                        } else if (!rp.optional) {
                            errors.add(EvalError(block.loc, "config",
                                "missing required property '${rp.name}' on '$ownerLabel'", block.endLoc,
                                code = "C-MISSING-PROPERTY", data = DiagnosticData.MissingProperty(rp.name, ownerLabel)))
                        }
                    } else {
                        val projected = if (rpType is ResolvedList)
                            projectListProperty(rp, rpType, cell as ListComposedCell?, assign, ownerLabel, block)
                        else projectMapProperty(rp, rpType as ResolvedMap, cell as MapComposedCell?,
                            assign, ownerLabel, block)
                        if (projected != null) effective.add(projected)
                    }
                }
                else -> when {
                idx >= 0 -> {
                    if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx) else consumed = consumed or (1L shl idx)
                    val assign = assignments[idx]
                    // With defaults active, the value is evaluated under this property's path segment.
                    val validated = if (!hasDefaults) {
                        evaluateValue(assign.value, rp.type)
                    } else {
                        ownerPath.add(rp.name)
                        try {
                            evaluateValue(assign.value, rp.type)
                        } finally {
                            ownerPath.removeAt(ownerPath.lastIndex)
                        }
                    }
                    if (validated != null) {
                        effective.add(EffectiveProperty(rp.name, rp.type, validated, Provenance.Config, assign.name.loc, assign.name.endLoc))
                    }
                }
                cell is ResolvedDefault -> effective.add(EffectiveProperty(
                    rp.name, rp.type, cell.value, defaultsProvenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.stratum, cell.prefab), -1, -1,
                ))
                // Record-typed property with descendant defaults but no direct value:
                // the record materializes from its descendants.
                cell is RecordPresenceCell &&
                        !selecting && recordPresenceMaterializes(rp.type) &&
                        !defaultDescentPath.contains(rp.type) -> {
                    val childType = rp.type as ResolvedRecord
                    val value = if (!hasDefaults) {
                        descendDefaultRecord(
                            childType, childType.qname.last,
                            block.loc, block.endLoc,
                        )
                    } else {
                        ownerPath.add(rp.name)
                        try {
                            descendDefaultRecord(
                                childType, childType.qname.last,
                                block.loc, block.endLoc,
                            )
                        } finally {
                            ownerPath.removeAt(ownerPath.lastIndex)
                        }
                    }
                    effective.add(EffectiveProperty(
                        rp.name, rp.type, value, defaultsProvenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.stratum, cell.prefab), -1, -1,
                    ))
                }
                // Union-typed property whose defaults entry is presence-only: the scalar
                // default wins if there is one, otherwise the opened branch materializes
                // from its descendants.
                cell is UnionCell && !selecting && unionCanMaterialize(cell) -> {
                    val provenance = defaultsProvenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.stratum, cell.prefab)
                    val value = cell.scalarValue ?: run {
                        val branchRecord = cell.branch as ResolvedRecord
                        if (!hasDefaults) {
                            descendDefaultRecord(
                                branchRecord, branchRecord.qname.last,
                                block.loc, block.endLoc,
                            )
                        } else {
                            ownerPath.add(rp.name)
                            try {
                                descendDefaultRecord(
                                    branchRecord, branchRecord.qname.last,
                                    block.loc, block.endLoc,
                                )
                            } finally {
                                ownerPath.removeAt(ownerPath.lastIndex)
                            }
                        }
                    }
                    effective.add(EffectiveProperty(
                        rp.name, rp.type, value, provenance, -1, -1,
                    ))
                }
                cell is PoisonedCell -> errors.add(EvalError(block.loc, "config",
                    "conflicting defaults for property '${rp.name}' on '$ownerLabel': " +
                    "${cell.contributors.joinToString(" and ") { contributorText(it) }} ${cell.detail}; " +
                    "set it explicitly to resolve the conflict",
                    block.endLoc, code = "C-DEFAULT-CONFLICT",
                    related = cell.contributors.relatedLocations(),
                    data = DiagnosticData.ConflictingDefaults(
                        propertyName = rp.name,
                        competingValues = cell.contributors.mapNotNull { it.valueLiteral }.distinct(),
                        propertyPath = pathTo(rp.name),
                        contributors = cell.contributors,
                        detail = cell.detail.removeSurrounding("(", ")"),
                    )))
                rp.default != null -> effective.add(EffectiveProperty(rp.name, rp.type, rp.default.literalToEffectiveValue(rp.type), Provenance.SchemaDefault, -1, -1))
                rp.optional -> {} // omitted from the value tree
                else -> errors.add(EvalError(block.loc, "config",
                    "missing required property '${rp.name}' on '$ownerLabel'", block.endLoc,
                    code = "C-MISSING-PROPERTY", data = DiagnosticData.MissingProperty(rp.name, ownerLabel)))
            }
                }
        }

        // Extensions: activate where explicitly written; with defaults active, also
        // activate where a defaults entry targets the extension and the block omits it.
        val activeExtensions = ArrayList<EffectiveExtension>()
        // Which prefab (by name) activated each extension root, so prefab-prefab
        // conflicts name both prefabs.
        var prefabActivations: HashMap<String, String>? = null
        // Per-extension defaults keyed by extension; empty when no defaults are loaded.
        val perTargetExts = if (hasDefaults && recordType is ExtensibleScope) {
            activeDefaults.activatedExtensionsFor(recordType)
        } else emptyMap()
        // Extensions that a prefab activation in the config itself activates.
        val prefabActivatedExtensionTargets = if (
            prefabResolver !== noPrefabs && hasDefaults && !selecting && perTargetExts.isNotEmpty()
        ) prefabActivatedExtensionTargets(assignments, consumed, consumedBig) else emptySet()
        for (ext in applicableExts) {
            val idx = assignments.firstIndexOf(byName, ext.rootName)
            val extDefaults = if (hasDefaults) extScopeDefaults(ext, perTargetExts[ext]) else null
            // Defaults origins that drove this activation.
            val extActivationOrigins = if (hasDefaults && recordType is ExtensibleScope) {
                activeDefaults.activationOriginsFor(recordType, ext)
            } else emptyList()
            if (idx >= 0) {
                if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx) else consumed = consumed or (1L shl idx)
                val effectiveExt = activateExtension(
                    assignments[idx], ext, extDefaults, extActivationOrigins,
                )
                if (effectiveExt != null) activeExtensions.add(effectiveExt)
            } else if (hasDefaults && !selecting && !defaultDescentPath.contains(ext) &&
                ext in perTargetExts && ext !in prefabActivatedExtensionTargets
            ) {
                activeExtensions.add(activateDefaultExtension(
                    ext, block.loc, block.endLoc,
                    extDefaults, extActivationOrigins,
                ))
            }
        }

        var dupReported: HashSet<String>? = null
        for (i in assignments.indices) {
            val a = assignments[i]
            val aName = a.name.name
            // Every later copy of a name is a duplicate, reported once per name.
            if (assignments.firstIndexOf(byName, aName) != i) {
                val reported = dupReported ?: HashSet<String>().also { dupReported = it }
                if (reported.add(aName)) {
                    errors.add(EvalError(a.name.loc, "config",
                        duplicateNameMessage(aName, applicableExts, recordType), a.name.endLoc))
                }
                continue
            }
            val alreadyConsumed = if (consumedBig != null)
                (consumedBig[i ushr 6] and (1L shl i)) != 0L else (consumed and (1L shl i)) != 0L
            if (!alreadyConsumed && (only == null || aName in only)) {
            // An unmatched name may be a prefab that activates an extension bundle.
            val activation = if (recordType is ExtensibleScope)
                prefabResolver.resolveActivation(aName, activeDefaults) else null
            if (activation != null) {
                when (activation) {
                    is PrefabResolution.Poisoned -> errors.add(prefabPoisonedError(
                        aName, activation.contributors, activation.detail,
                        a.name.loc, a.name.endLoc,
                    ))
                    is PrefabResolution.WrongKind -> errors.add(prefabPositionMismatchError(
                        aName, activation.kindLabel, activation.scopeName, "an extension activation",
                        a.name.loc, a.name.endLoc,
                    ))
                    is PrefabResolution.Found -> {
                        val ext = activation.target as ResolvedExtension
                        if (ext !in applicableExts) {
                            val why = (recordType as? ExtensibleScope)?.let { registry.extensionApplicabilityError(ext, it) }
                                ?: "extension '${ext.qname.last}' is not applicable here"
                            errors.add(EvalError(a.name.loc, "config",
                                "prefab '${activation.prefabName}' activates $why", a.name.endLoc))
                        }
                        // The extension is already active, either directly or through another prefab.
                        val earlier = if (ext in applicableExts) {
                            activeExtensions.any { it.rootName == ext.rootName }
                        } else false
                        if (earlier) {
                            val firstPrefab = prefabActivations?.get(ext.rootName)
                            errors.add(EvalError(a.name.loc, "config",
                                "prefab '${activation.prefabName}' activates extension '${ext.rootName}', " +
                                    if (firstPrefab != null) "which is already activated by prefab '$firstPrefab'"
                                    else "which is already activated directly", a.name.endLoc))
                        } else if (ext in applicableExts) {
                            // The bundle is evaluated against the extension scope under the
                            // prefab's own defaults environment.
                            val saved = activeDefaults
                            val savedHas = hasDefaults
                            activeDefaults = activation.environment
                            hasDefaults = !activeDefaults.isEmpty()
                            val bundleEffective = try {
                                val extDefaults = activeDefaults.forScope(ext).ifEmpty { null }
                                val extTiers = activeDefaults.activatedExtensionsFor(recordType as ExtensibleScope)[ext]
                                val defaultsForBundle = if (extTiers == null) extDefaults
                                    else if (extDefaults == null) extTiers
                                    else extDefaults + extTiers
                                activateExtension(a, ext, defaultsForBundle)
                            } finally {
                                activeDefaults = saved
                                hasDefaults = savedHas
                            }
                            bundleEffective?.let {
                                activeExtensions.add(it)
                                (prefabActivations ?: HashMap<String, String>().also { m -> prefabActivations = m })[ext.rootName] = activation.prefabName
                            }
                        }
                    }
                }
            } else {
                val prefabCandidates = activationPrefabCandidates(applicableExts)
                val suggestions = registry.unknownPropertySuggestions(aName, recordType, prefabCandidates)
                errors.add(EvalError(
                    a.name.loc, "config",
                    registry.unknownPropertyMessage(aName, recordType, prefabCandidates),
                    a.name.endLoc,
                    code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                    data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
                ))
            }
            }
        }

        val loc = (block as? NamedBlock)?.simpleName?.let { it.loc } ?: -1
        val endLoc = (block as? NamedBlock)?.simpleName?.let { it.endLoc } ?: -1
        return EffectiveRecord(effective, activeExtensions, recordType, loc, endLoc, block.loc, block.endLoc)
    }

}
