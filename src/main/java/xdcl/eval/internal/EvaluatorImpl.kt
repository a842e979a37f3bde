package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.BoolValue
import xdcl.data.ast.ConfigFile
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
import xdcl.eval.ActivationOrigin
import xdcl.eval.BodyEvaluator
import xdcl.eval.CleanMapEntry
import xdcl.eval.CompositionOrigin
import xdcl.eval.ContainerOrigin
import xdcl.eval.ContainerPoison
import xdcl.eval.DefaultsCell
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveComposedList
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveComposition
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EffectiveExtension
import xdcl.eval.EffectiveList
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectiveMapEntry
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveProperty
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.EvalWarning
import xdcl.eval.EvaluationResult
import xdcl.eval.ExtensibleScope
import xdcl.eval.LeafPoison
import xdcl.eval.ListComposedCell
import xdcl.eval.ListDescriptor
import xdcl.eval.MapComposedCell
import xdcl.eval.MapDescriptor
import xdcl.eval.MapFoldResult
import xdcl.eval.MapValueContribution
import xdcl.eval.MapValueFold
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonKind
import xdcl.eval.PoisonPathStep
import xdcl.eval.PoisonedCell
import xdcl.eval.PoisonedMapEntry
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.PrimitiveKind
import xdcl.eval.PrimitiveValue
import xdcl.eval.Provenance
import xdcl.eval.RecordLeafContribution
import xdcl.eval.RecordPresenceCell
import xdcl.eval.ResolvedDefault
import xdcl.eval.ResolvedDefaultRule
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.ScopeKey
import xdcl.eval.SeedOp
import xdcl.eval.UnionCell
import xdcl.eval.buildListValue
import xdcl.eval.buildMapValue
import xdcl.eval.containerReaches
import xdcl.eval.foldList
import xdcl.eval.foldMap
import xdcl.eval.kindLabel
import xdcl.eval.noPrefabs
import xdcl.eval.relatedLocations
import xdcl.eval.renderPoisonPath
import xdcl.eval.renderPrimitiveLiteral
import xdcl.eval.renderTypeName
import xdcl.eval.valueKey
import xdcl.schema.ast.LiteralValue

/**
 * Blocks with more than this many assignments get a name-to-index map and a LongArray consumed
 * set. At or below it, a linear scan and one Long bitmask suffice, because at most 16 indices fit
 * well within one Long's 64 bits.
 */
private const val LINEAR_SCAN_MAX: Int = 16

/**
 * Fallback used when no resolver is passed. It resolves every defaults rule to null, so a
 * defaults-rule value then yields no effective value and adds no error of its own.
 */
private val DefaultDefaultsRuleResolver = DefaultsRuleResolver { _, _ -> null }

/**
 * Renders a head of several names joined with " & " for messages. A one-name head renders as that
 * name alone.
 */
private fun NamedBlock.headText(): String = this.head.joinToString(" & ") { it.name }

/** Ops valid under `list of T`. */
private val LIST_OPS: Set<String> = linkedSetOf("seed", "prepend", "append", "remove", "reset", "restrict")

/** Ops valid under `map of K to V`. */
private val MAP_OPS: Set<String> = linkedSetOf("seed", "put", "remove", "reset", "restrict")

/** Seed-shaped ops. */
private val SEED_OPS: Set<String> = setOf("seed", "reset", "restrict")

/**
 * Evaluates configuration blocks against the resolved schema and the active defaults.
 */
class EvaluatorImpl(
    private val registry: SchemaRegistry,
    private val configFile: ConfigFile,
    defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
    defaultsRuleResolver: DefaultsRuleResolver? = null,
    /**
     * Resolves prefab names at the named invocation positions: the top-level
     * body, activation positions, and a property value naming a union branch.
     * Defaults to [noPrefabs].
     */
    private val prefabResolver: PrefabResolver = noPrefabs,
) : BodyEvaluator {

    // Both lists accumulate for the evaluator's lifetime. Only takeErrors drains errors; evaluate
    // returns copies without clearing.
    private val errors = ArrayList<EvalError>()
    private val warnings = ArrayList<EvalWarning>()

    /**
     * The defaults environment in force at the current scope. Starts as
     * [defaults]; a prefab entry body swaps in its own environment.
     */
    private var activeDefaults: DefaultsEnvironment = defaults

    /**
     * True iff [activeDefaults] carries any rule; refreshed wherever
     * `activeDefaults` is rebound. Gates the path bookkeeping in
     * `underPathSegment` / `underPathBarrier`.
     */
    private var hasDefaults: Boolean = !activeDefaults.isEmpty()

    /**
     * True when [evaluate] was asked to evaluate a selected subset of properties.
     */
    private var selecting: Boolean = false

    /**
     * Types on the current defaults descent path.
     */
    private val defaultDescentPath = HashSet<ResolvedType>()

    /**
     * The enclosing property names from the root of the current entity, pushed
     * and popped by [underPathSegment]. [pathTo] extends it with a leaf
     * property name.
     */
    private val ownerPath = ArrayList<String>()

    /**
     * The nesting depth of barrier frames entered through [underPathBarrier].
     * While positive, [pathTo] returns `emptyList()`.
     */
    private var pathBarrier: Int = 0

    // A null resolver argument falls back to the no-op resolver above.
    private val ruleResolver: DefaultsRuleResolver = defaultsRuleResolver ?: DefaultDefaultsRuleResolver

    /**
     * Run [body] with [name] pushed as the next path segment. Always pops on
     * exit. The push/pop is skipped when no defaults environment is in force.
     */
    private inline fun <T> underPathSegment(name: String, body: () -> T): T {
        // No push means nothing to pop. The flag is read once at entry, so a body that rebinds
        // hasDefaults still leaves ownerPath balanced.
        if (!hasDefaults) return body()
        ownerPath.add(name)
        // The pop sits in finally, so an exception from body (such as error() on an unbindable
        // default) cannot leave a stale segment.
        try {
            return body()
        } finally {
            ownerPath.removeAt(ownerPath.size - 1)
        }
    }

    /**
     * Run [body] inside a barrier frame. While inside, [pathTo] returns
     * `emptyList()`. Skipped when no defaults environment is in force
     * (paralleling [underPathSegment]).
     */
    private inline fun <T> underPathBarrier(body: () -> T): T {
        // Same entry check as underPathSegment. Without defaults the counter is never touched.
        if (!hasDefaults) return body()
        // A counter rather than a flag, so nested literals each entering a barrier unwind
        // correctly. Two nested entries leave 2, and the path reappears only after both exit.
        pathBarrier++
        try {
            return body()
        } finally {
            pathBarrier--
        }
    }

    /**
     * The path of [propName] at the current site: `emptyList()` inside any
     * barrier frame; otherwise [ownerPath] + [propName].
     */
    private fun pathTo(propName: String): List<String> =
        if (pathBarrier > 0) emptyList() else ownerPath + propName

    // Shares the error buffer and the current defaults state with evaluate. Callers collect its
    // diagnostics through takeErrors.
    override fun evaluateStandalone(value: Value, expected: ResolvedType): EffectiveValue? =
        evaluateValue(value, expected)

    override fun takeErrors(): List<EvalError> {
        // Copy before clearing, so the caller's list is not the live buffer that is emptied next.
        val snapshot = errors.toList()
        errors.clear()
        return snapshot
    }

    // A structural failure of the top-level body yields a null definition. Property-level errors
    // still yield a definition, with the errors attached.
    fun evaluate(only: Set<String>? = null): EvaluationResult {
        // A non-null `only` selects a subset of properties to evaluate.
        selecting = only != null
        // Exactly one top-level body is supported; an empty configuration or one with
        // several bodies is rejected.
        if (configFile.bodies.isEmpty()) {
            // There is no body to point at, so the error is anchored at offset 0 with an empty
            // span.
            errors.add(
                EvalError(
                    loc = 0,
                    documentName = "config",
                    message = "configuration is empty; expected a top-level body block",
                    endLoc = 0,
                ),
            )
            return EvaluationResult(definition = null, errors = errors.toList())
        }
        if (configFile.bodies.size > 1) {
            // Only the second body is reported, spanning that body. A third or later body gets no
            // separate error.
            val first = configFile.bodies[0].headText()
            val extra = configFile.bodies[1]
            errors.add(
                EvalError(
                    loc = extra.loc,
                    documentName = "config",
                    message = "multiple top-level bodies are not yet supported; found '$first' and '${extra.headText()}'",
                    endLoc = extra.endLoc,
                ),
            )
            return EvaluationResult(definition = null, errors = errors.toList())
        }
        val entityBlock = configFile.bodies[0]
        val headIdent = entityBlock.simpleName
        // A head that yields no simple name cannot name a template. The error spans the whole
        // head, from its first part to its last.
        if (headIdent == null) {
            errors.add(
                EvalError(
                    loc = entityBlock.head.first().loc,
                    documentName = "config",
                    message = "'${entityBlock.headText()}' is not a valid template",
                    endLoc = entityBlock.head.last().endLoc,
                ),
            )
            return EvaluationResult(definition = null, errors = errors.toList())
        }

        val rootName = headIdent.name
        // A top-level body names a template directly, or a prefab whose target is a
        // template; such a prefab swaps in its own defaults environment.
        val template: ResolvedTemplate
        // A template name takes precedence. A prefab with the same name is never consulted at the
        // top level.
        val direct = registry.resolveTemplate(rootName)
        if (direct != null) {
            template = direct
        } else {
            when (val r = prefabResolver.resolveTopLevel(rootName)) {
                null -> {
                    // Suggestions draw on template root names and top-level prefab names together.
                    // The C-DID-YOU-MEAN code and data are attached only when at least one
                    // suggestion exists.
                    val candidates = registry.knownTemplateRootNames() + prefabResolver.topLevelNames()
                    val suggestions = DidYouMean.suggestNames(rootName, candidates)
                    errors.add(
                        EvalError(
                            loc = headIdent.loc,
                            documentName = "config",
                            message = "'$rootName' is not a valid template${DidYouMean.formatSuffix(suggestions) ?: ""}",
                            endLoc = headIdent.endLoc,
                            code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                            data = if (suggestions.isNotEmpty())
                                DiagnosticData.Suggestions(suggestions) else null,
                        ),
                    )
                    return EvaluationResult(definition = null, errors = errors.toList())
                }
                is PrefabResolution.Poisoned -> {
                    errors.add(prefabPoisonedError(rootName, r.contributors, r.detail, headIdent.loc, headIdent.endLoc))
                    return EvaluationResult(definition = null, errors = errors.toList())
                }
                is PrefabResolution.WrongKind -> {
                    errors.add(prefabPositionMismatchError(rootName, r.kindLabel, r.scopeName, "a top-level body", headIdent.loc, headIdent.endLoc))
                    return EvaluationResult(definition = null, errors = errors.toList())
                }
                is PrefabResolution.Found -> {
                    // A Found prefab whose target is not a template is reported as a position
                    // mismatch. The message uses the target's own kind label and the last part of
                    // its qualified name.
                    template = r.target as? ResolvedTemplate ?: run {
                        errors.add(prefabPositionMismatchError(rootName, r.target.kindLabel, r.target.qname.last, "a top-level body", headIdent.loc, headIdent.endLoc))
                        return EvaluationResult(definition = null, errors = errors.toList())
                    }
                    // This swap is never restored, so the prefab's environment governs the rest of
                    // the evaluation. hasDefaults must be recomputed alongside it, because the
                    // path helpers read only the flag.
                    activeDefaults = r.environment
                    hasDefaults = !activeDefaults.isEmpty()
                }
            }
        }

        // The template root name becomes the first owner-path segment, so every conflict path
        // starts with it.
        val rootRecord = underPathSegment(template.rootName) {
            evaluateRecord(entityBlock, template.rootProperties, template.rootName, template, only)
        }

        return EvaluationResult(
            definition = EffectiveDefinition(
                rootName = template.rootName,
                template = template,
                record = rootRecord,
            ),
            errors = errors.toList(),
            warnings = warnings.toList(),
        )
    }

    /**
     * Describes where a prefab targeting a scope of [kindLabel] may be invoked.
     */
    private fun invocationPositionPhrase(kindLabel: String, scopeName: String): String = when (kindLabel) {
        "template" -> "the top-level body"
        "record" -> "a $scopeName-typed property"
        "extension" -> "an activation position inside a carrier the extension applies to"
        // Fallback for any other kind.
        else -> "its matching invocation position"
    }

    /**
     * The `C-PREFAB-CONFLICT` finding for an invocation of [name], which the
     * [contributors] define in conflict; [detail] describes the conflict and the
     * related locations point at every contributor.
     */
    private fun prefabPoisonedError(
        name: String,
        contributors: List<PoisonContributor>,
        detail: String,
        loc: Int,
        endLoc: Int,
    ): EvalError {
        // Each contributor label is parenthesized and the labels are joined with " and ", e.g.
        // "(a) and (b)".
        val bullets = contributors.joinToString(" and ") { c ->
            "(${c.label})"
        }
        return EvalError(
            loc = loc,
            documentName = "config",
            message = "conflicting prefab '$name': $bullets ($detail); invoking a conflicting prefab name is not resolvable",
            endLoc = endLoc,
            code = "C-PREFAB-CONFLICT",
            related = relatedLocations(contributors),
        )
    }

    /**
     * The `C-PREFAB-KIND-MISMATCH` finding for a prefab invoked at a position its
     * target kind does not accept; the message names the target and where it is
     * usable instead (via [invocationPositionPhrase]).
     */
    private fun prefabPositionMismatchError(
        name: String,
        kindLabel: String,
        scopeName: String,
        positionClause: String,
        loc: Int,
        endLoc: Int,
    ): EvalError = EvalError(
        loc = loc,
        documentName = "config",
        message = "prefab '$name' targets $kindLabel '$scopeName' — usable at " +
            "${invocationPositionPhrase(kindLabel, scopeName)}, not as $positionClause",
        endLoc = endLoc,
        code = "C-PREFAB-KIND-MISMATCH",
    )

    /**
     * Runs [body] under the defaults environment of the prefab [resolution] names,
     * restoring the previous environment on the way out. A null [resolution] runs
     * [body] unchanged.
     */
    private inline fun <T> withPrefabLayer(resolution: PrefabResolution.Found?, body: () -> T): T {
        // No prefab means no environment swap and no try/finally.
        if (resolution == null) return body()
        // The saved pair is restored in finally, so an exception inside body cannot leak the
        // prefab's environment to sibling properties.
        val savedDefaults = activeDefaults
        val savedHasDefaults = hasDefaults
        activeDefaults = resolution.environment
        hasDefaults = !activeDefaults.isEmpty()
        try {
            return body()
        } finally {
            activeDefaults = savedDefaults
            hasDefaults = savedHasDefaults
        }
    }

    /**
     * The value prefab names whose target is one of [expected]'s branches.
     */
    private fun unionPrefabCandidates(expected: ResolvedUnion): List<String> {
        // Each name is resolved against the current environment. Only Found results whose target
        // is identical (===) to a branch count, so poisoned or wrong-kind names never appear as
        // suggestions.
        val names = prefabResolver.valueNames()
        if (names.isEmpty()) return emptyList()
        return names.filter { name ->
            when (val r = prefabResolver.resolveValue(name, activeDefaults)) {
                is PrefabResolution.Found -> expected.branches.any { it === r.target }
                else -> false
            }
        }
    }

    /**
     * The activation prefab names whose target is one of [applicableExts].
     */
    private fun activationPrefabCandidates(applicableExts: List<ResolvedExtension>): List<String> {
        // With no applicable extensions no prefab can qualify, so the resolver is not consulted at
        // all.
        if (applicableExts.isEmpty()) return emptyList()
        val names = prefabResolver.activationNames()
        if (names.isEmpty()) return emptyList()
        return names.filter { name ->
            when (val r = prefabResolver.resolveActivation(name, activeDefaults)) {
                is PrefabResolution.Found -> applicableExts.any { it === r.target }
                else -> false
            }
        }
    }

    /**
     * The message for a [name] given more than once: a repeated extension
     * activation, a repeated activation prefab targeting one of [applicableExts],
     * or otherwise a repeated property assignment.
     */
    private fun duplicateNameMessage(
        name: String,
        applicableExts: List<ResolvedExtension>,
        recordType: ResolvedType,
    ): String {
        // Extension root names are checked first. A name that is both an extension and a prefab is
        // reported as an extension activation.
        if (applicableExts.any { it.rootName == name }) {
            return "extension '$name' is activated more than once"
        }
        // Prefab activation exists only on an ExtensibleScope. Elsewhere a repeat is always
        // reported as a property assignment.
        if (recordType is ExtensibleScope) {
            val r = prefabResolver.resolveActivation(name, activeDefaults)
            if (r is PrefabResolution.Found && r.target is ResolvedExtension &&
                r.target in applicableExts
            ) {
                return "prefab '$name' is invoked more than once"
            }
        }
        return "property '$name' is assigned more than once"
    }

    /**
     * The distinct targets of the unconsumed [assignments] whose names resolve to
     * activation prefabs. Bit `i` of [consumedBig] (when given) or of
     * [consumedMask] marks assignment `i` as consumed.
     */
    private fun prefabActivatedExtensionTargets(
        assignments: List<PropertyAssignment>,
        consumedMask: Long,
        consumedBig: LongArray?,
    ): Set<ExtensibleScope> {
        // Allocated only once a prefab target is found, so the common case returns the shared
        // emptySet().
        var result: MutableSet<ExtensibleScope>? = null
        for (i in assignments.indices) {
            // A Long shift uses only the low six bits of its count, so 1L shl i addresses bit i
            // mod 64 of word i ushr 6. Index 70 is bit 6 of word 1.
            val consumed = if (consumedBig != null) {
                (consumedBig[i ushr 6] and (1L shl i)) != 0L
            } else {
                (consumedMask and (1L shl i)) != 0L
            }
            if (consumed) continue
            val r = prefabResolver.resolveActivation(assignments[i].name.name, activeDefaults)
            if (r is PrefabResolution.Found) {
                (result ?: mutableSetOf<ExtensibleScope>().also { result = it }).add(r.target)
            }
        }
        return result ?: emptySet()
    }

    private fun evaluateRecord(
        block: Block,
        declaredProperties: List<ResolvedProperty>,
        ownerLabel: String,
        recordType: ResolvedType,
        only: Set<String>? = null,
        scopeDefaultsOverride: Map<String, DefaultsCell>? = null,
    ): EffectiveRecord {
        val assignments = block.properties
        // Large blocks get a name -> first-index map; small blocks are scanned linearly.
        val byName: HashMap<String, Int>? = if (assignments.size > LINEAR_SCAN_MAX) {
            val m = HashMap<String, Int>(assignments.size)
            // getOrPut keeps the first index of a repeated name. The duplicate pass below relies
            // on firstIndexOf returning that first index.
            for (j in assignments.indices) {
                m.getOrPut(assignments[j].name.name) { j }
            }
            m
        } else null

        // Applicable extensions and scope defaults; a record that is not an
        // ExtensibleScope has no extensions and only the override defaults.
        val applicableExts = if (recordType is ExtensibleScope) registry.extensionsFor(recordType) else emptyList()
        // An explicit override replaces the scope's own defaults. A record that is not an
        // ExtensibleScope sees only the override.
        val scopeDefaults = if (recordType is ExtensibleScope) {
            scopeDefaultsOverride ?: (if (hasDefaults) activeDefaults.forScope(recordType) else emptyMap())
        } else {
            scopeDefaultsOverride ?: emptyMap()
        }
        // Used only when consumedBig is null, that is, for at most 16 assignments.
        var consumed = 0L
        // One Long word per 64 assignments, rounded up: 17 assignments need 1 word, 65 need 2.
        // This is non-null exactly when byName is, so both choices share the LINEAR_SCAN_MAX
        // threshold.
        val consumedBig = if (byName != null) LongArray((assignments.size + 63) ushr 6) else null

        val effective = ArrayList<EffectiveProperty>(declaredProperties.size)
        for (rp in declaredProperties) {
            // Unselected declared properties produce neither a value nor a missing-property error.
            if (only != null && rp.name !in only) continue // selection mode
            // Cells are looked up only while defaults are active. With none, every cell branch
            // below falls through to the schema default.
            val cell = if (hasDefaults) scopeDefaults[rp.name] else null
            val idx = firstIndexOf(assignments, byName, rp.name)
            when (val rpType = rp.type) {
                // List and map properties are projected from their composed defaults cells.
                is ResolvedList, is ResolvedMap -> {
                    // The assignment is marked consumed before evaluation. A value that fails to
                    // evaluate is then not reported a second time as an unknown name.
                    if (idx >= 0) { if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx) else consumed = consumed or (1L shl idx) }
                    val assign = assignments.getOrNull(idx)
                    // An anonymous block under a list or map type is an op record. It needs the
                    // fold even when no defaults cell exists.
                    val opRecord = assign != null && assign.value is AnonymousBlock
                    // With no cell and no op record, the plain literal is evaluated as written and
                    // gets Config provenance, with no composition.
                    if (cell == null && !opRecord) {
                        if (assign != null) {
                            evaluateValue(assign.value, rp.type)?.let {
                                effective.add(EffectiveProperty(rp.name, rp.type, it, Provenance.Config, assign.name.loc, assign.name.endLoc))
                            }
                        } else if (!rp.optional) {
                            // A missing container property is reported against the whole owning
                            // block, since no assignment exists to point at.
                            errors.add(EvalError(block.loc, "config",
                                "missing required property '${rp.name}' on '$ownerLabel'", block.endLoc,
                                code = "C-MISSING-PROPERTY", data = DiagnosticData.MissingProperty(rp.name, ownerLabel)))
                        }
                    } else {
                        // The cell is cast to the container cell that matches the property type. A
                        // cell of any other kind throws ClassCastException here.
                        val projected = if (rpType is ResolvedList)
                            projectListProperty(rp, rpType, cell as ListComposedCell?, assign, ownerLabel, block)
                        else projectMapProperty(rp, rpType as ResolvedMap, cell as MapComposedCell?,
                            assign, ownerLabel, block)
                        // A null projection has already reported its error, and the property is
                        // left out.
                        if (projected != null) effective.add(projected)
                    }
                }
                else -> when {
                // Branch order sets precedence: explicit assignment, then a resolved default, then
                // descendant materialization, conflict reporting, the schema default, optional
                // omission, and finally the missing-property error.
                idx >= 0 -> {
                    if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx) else consumed = consumed or (1L shl idx)
                    val assign = assignments[idx]
                    // With defaults active, the value is evaluated under this property's path segment.
                    val validated = if (!hasDefaults) {
                        evaluateValue(assign.value, rp.type)
                    } else {
                        // The push mirrors underPathSegment inline. Popping in finally keeps
                        // ownerPath balanced if evaluation throws.
                        ownerPath.add(rp.name)
                        try {
                            evaluateValue(assign.value, rp.type)
                        } finally {
                            ownerPath.removeAt(ownerPath.lastIndex)
                        }
                    }
                    // A failed evaluation has already been reported. The property is omitted
                    // rather than falling back to a default.
                    if (validated != null) {
                        effective.add(EffectiveProperty(rp.name, rp.type, validated, Provenance.Config, assign.name.loc, assign.name.endLoc))
                    }
                }
                // A direct default applies even in selection mode. The -1 name locations mark that
                // no config text wrote it.
                cell is ResolvedDefault -> effective.add(EffectiveProperty(
                    rp.name, rp.type, cell.value, defaultsProvenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.stratum, cell.prefab), -1, -1,
                ))
                // In selection mode nothing materializes from descendant defaults: the property is left out.
                selecting && (cell is RecordPresenceCell && recordPresenceMaterializes(rp.type) &&
                        !defaultDescentPath.contains(rp.type) || cell is UnionCell && unionCanMaterialize(cell)) -> {}
                // Record-typed property with descendant defaults but no direct value:
                // the record materializes from its descendants.
                cell is RecordPresenceCell &&
                        !selecting && recordPresenceMaterializes(rp.type) &&
                        !defaultDescentPath.contains(rp.type) -> {
                    // recordPresenceMaterializes held to get here, and it is true only for a
                    // ResolvedRecord, so the cast holds. The selection branch above swallows
                    // exactly the cases that this branch and the union branch would materialize.
                    val childType = rp.type as ResolvedRecord
                    // The record is materialized from an empty block at the owner block's span.
                    // The defaultDescentPath guard above stops a type from materializing inside
                    // its own descent.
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
                    // The provenance is the cell's, whether the scalar or the descended record
                    // supplies the value.
                    val provenance = defaultsProvenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.stratum, cell.prefab)
                    val value = cell.scalarValue ?: run {
                        // With scalarValue null, unionCanMaterialize can only have held through
                        // recordPresenceMaterializes, so the branch is a ResolvedRecord.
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
                // A poisoned default leaves the property out and names every contributor. An
                // explicit assignment takes the idx >= 0 branch and never reaches this one. The
                // data strips one surrounding pair of parentheses from detail, so "(x)" becomes
                // "x".
                cell is PoisonedCell -> errors.add(EvalError(block.loc, "config",
                    "conflicting defaults for property '${rp.name}' on '$ownerLabel': " +
                    "${cell.contributors.joinToString(" and ") { contributorText(it) }} ${cell.detail}; " +
                    "set it explicitly to resolve the conflict",
                    block.endLoc, code = "C-DEFAULT-CONFLICT",
                    related = relatedLocations(cell.contributors),
                    data = DiagnosticData.ConflictingDefaults(
                        property = rp.name,
                        candidates = cell.contributors.mapNotNull { it.valueLiteral }.distinct(),
                        path = pathTo(rp.name),
                        contributors = cell.contributors,
                        detail = cell.detail.removeSurrounding("(", ")"),
                    )))
                // The schema default binds through DefaultLiteral.bind. literalToEffectiveValue
                // throws if it does not bind.
                rp.default != null -> effective.add(EffectiveProperty(rp.name, rp.type, literalToEffectiveValue(rp.default, rp.type), Provenance.SchemaDefault, -1, -1))
                // An optional property with nothing to supply it is absent from the record, not
                // present with a null value.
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
            // Extensions the defaults activate for this scope, each mapped to its own defaults
            // slice.
            activeDefaults.activatedExtensionsFor(recordType)
        } else emptyMap()
        // Extensions that a prefab activation in the config itself activates.
        val prefabActivatedExtensionTargets = if (
            prefabResolver !== noPrefabs && hasDefaults && !selecting && perTargetExts.isNotEmpty()
        ) prefabActivatedExtensionTargets(assignments, consumed, consumedBig) else emptySet()
        // Targets that a prefab activation in this block brings in are excluded from default
        // activation below. Otherwise the prefab's bundle would find a default-activated copy and
        // be reported as already activated directly.
        for (ext in applicableExts) {
            val idx = firstIndexOf(assignments, byName, ext.rootName)
            // extScopeDefaults prefers the per-target slice over the extension's own scope
            // defaults.
            val extDefaults = if (hasDefaults) extScopeDefaults(ext, perTargetExts[ext]) else null
            // Defaults origins that drove this activation.
            val extActivationOrigins = if (hasDefaults && recordType is ExtensibleScope) {
                activeDefaults.activationOriginsFor(recordType, ext)
            } else emptyList()
            // An explicit activation always wins. Default activation needs defaults, no selection,
            // the extension absent from the descent path, and a defaults entry targeting it.
            if (idx >= 0) {
                if (consumedBig != null) consumedBig[idx ushr 6] = consumedBig[idx ushr 6] or (1L shl idx) else consumed = consumed or (1L shl idx)
                val effectiveExt = activateExtension(
                    assignments[idx], ext, extDefaults, extActivationOrigins,
                )
                // An activation not written as a block has already been reported and activates
                // nothing.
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

        // Allocated lazily. It holds names already reported, so each repeated name yields one
        // error however many copies follow.
        var dupReported: HashSet<String>? = null
        for (i in assignments.indices) {
            val a = assignments[i]
            val aName = a.name.name
            // Every later copy of a name is a duplicate, reported once per name.
            if (firstIndexOf(assignments, byName, aName) != i) {
                val reported = dupReported ?: HashSet<String>().also { dupReported = it }
                if (reported.add(aName)) {
                    errors.add(EvalError(a.name.loc, "config",
                        duplicateNameMessage(aName, applicableExts, recordType), a.name.endLoc))
                }
                continue
            }
            // Consumed names were declared properties or extensions. Anything left is a prefab
            // activation or unknown, and in selection mode names outside `only` are ignored.
            val alreadyConsumed = if (consumedBig != null)
                (consumedBig[i ushr 6] and (1L shl i)) != 0L else (consumed and (1L shl i)) != 0L
            if (!alreadyConsumed && (only == null || aName in only)) {
            // An unmatched name may be a prefab that activates an extension bundle.
            val activation = (if (recordType is ExtensibleScope)
                prefabResolver.resolveActivation(aName, activeDefaults) else null)?.let { r ->
                if (r is PrefabResolution.Found && r.target !is ResolvedExtension) PrefabResolution.WrongKind(r.target.kindLabel, r.target.qname.last) else r }
            // Resolution is attempted only on an ExtensibleScope. A Found prefab whose target is
            // not an extension is rewritten to WrongKind above, so it is reported as a position
            // mismatch.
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
                        // The WrongKind rewrite above guarantees an extension target here.
                        val ext = activation.target as ResolvedExtension
                        // An inapplicable target is reported, then fails both conditions below, so
                        // nothing is activated.
                        if (ext !in applicableExts) {
                            val why = (recordType as? ExtensibleScope)?.let { registry.extensionApplicabilityError(ext, it) }
                                ?: "extension '${ext.qname.last}' is not applicable here"
                            errors.add(EvalError(a.name.loc, "config",
                                "prefab '${activation.prefabName}' activates $why", a.name.endLoc))
                        }
                        // The extension is already active, either directly or through another prefab.
                        val earlier = ext in applicableExts && activeExtensions.any { it.rootName == ext.rootName }
                        if (earlier) {
                            // A null entry means the earlier activation was direct, not through a
                            // prefab.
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
                            // Bundle defaults are the prefab environment's scope defaults for the
                            // extension plus its activated-extension tier. Map.plus lets tier
                            // entries replace scope entries of the same name.
                            val bundleEffective = try {
                                val extDefaults = activeDefaults.forScope(ext).ifEmpty { null }
                                // The cast holds: activation is resolved only when recordType is
                                // an ExtensibleScope.
                                val extTiers = activeDefaults.activatedExtensionsFor(recordType as ExtensibleScope)[ext]
                                val defaultsForBundle = if (extTiers == null) extDefaults
                                    else if (extDefaults == null) extTiers
                                    else extDefaults + extTiers
                                // No activation origins are passed, so a bundle activation carries
                                // none.
                                activateExtension(a, ext, defaultsForBundle)
                            } finally {
                                // Restored in finally, so an exception inside the bundle cannot
                                // leave the prefab environment active for later assignments.
                                activeDefaults = saved
                                hasDefaults = savedHas
                            }
                            // The prefab name is recorded only after a successful activation, so a
                            // failed bundle is never named as the first activator.
                            bundleEffective?.let {
                                activeExtensions.add(it)
                                (prefabActivations ?: HashMap<String, String>().also { m -> prefabActivations = m })[ext.rootName] = activation.prefabName
                            }
                        }
                    }
                }
            } else {
                // Suggestions include activation prefabs whose targets apply here, alongside the
                // record's own property names.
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

        // Anonymous blocks and headless named blocks report -1 for the name span. The block span
        // is always passed.
        val loc = (block as? NamedBlock)?.simpleName?.loc ?: -1
        val endLoc = (block as? NamedBlock)?.simpleName?.endLoc ?: -1
        return EffectiveRecord(effective, activeExtensions, recordType, loc, endLoc, block.loc, block.endLoc)
    }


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
        provenance: Provenance,
        configAssignment: PropertyAssignment?
    ): EffectiveProperty = EffectiveProperty(
        name = rp.name,
        type = rp.type,
        value = value,
        provenance = provenance,
        nameLoc = configAssignment?.name?.loc ?: -1,
        nameEndLoc = configAssignment?.name?.endLoc ?: -1
    )

    /** A conflicting contributor as a conflict message names it: its literal, or `unspecified`. */
    private fun contributorText(c: PoisonContributor): String = c.valueLiteral?.let { "'$it'" } ?: "unspecified"

    /**
     * Emit a `C-DEFAULT-CONFLICT` [EvalError] for a property that poisoned during container
     * defaults folding. Surfaces every conflicting contributor; related-locations are derived
     * from the contributors, and the diagnostic carries their distinct values.
     */
    private fun containerPoisonError(propName: String, ownerLabel: String, poison: ContainerPoison, block: Block) {
        // Unlike the direct-cell conflict, poison.detail is wrapped in parentheses in the message
        // and carried unwrapped in the data, together with the escapes list.
        errors.add(
            EvalError(
                loc = block.loc,
                documentName = "config",
                message = "conflicting defaults for property '$propName' on '$ownerLabel': " +
                    "${poison.contributors.joinToString(" and ") { contributorText(it) }} (${poison.detail}); " +
                    "set it explicitly to resolve the conflict",
                endLoc = block.endLoc,
                code = "C-DEFAULT-CONFLICT",
                related = relatedLocations(poison.contributors),
                data = DiagnosticData.ConflictingDefaults(
                    property = propName,
                    candidates = poison.contributors.mapNotNull { it.valueLiteral }.distinct(),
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
            // A poison whose path no longer resolves in the refolded map is dropped.
            winner == null -> false
            // A scalar winner keeps its poison unless the config layer supplied it, looked up at
            // the top-level index that foldValueAt computed. Any other winner keeps its poison
            // unless the config seeded or put the path's first key.
            winner is MapValueFold.ScalarValue -> origins.getOrNull(winner.originIndex) != CompositionOrigin.Config
            else -> !configTouchedKeys.contains(valueKey((lp.path.first() as PoisonPathStep.Key).key))
        }
    }

    /** The [MapValueFold] a [LeafPoison.path] addresses, walking the fold's nesting; null when absent.
     *  A scalar's origin index is given in [fold]'s frame, not in a nested map's own. */
    private fun foldValueAt(fold: MapFoldResult, path: List<PoisonPathStep>): MapValueFold? {
        // The path must start with a Key step. A Leaf first step throws ClassCastException.
        val firstKey = (path.first() as PoisonPathStep.Key).key
        // Entries match by valueKey of their keys rather than by EffectiveValue equality.
        var current: MapValueFold? = fold.entries.firstOrNull { valueKey(it.key) == valueKey(firstKey) }?.value
            ?: return null
        // toTop maps an origin index from the innermost map's frame back to the top-level fold's
        // frame. Each nested Key step adds one lookup through that map's originIndices. Example:
        // originIndices [2, 5] at one level and scalar index 1 give top index 5.
        var toTop: (Int) -> Int = { it }
        for (step in path.drop(1)) {
            // A Leaf step needs a RecordMerge and a Key step needs a nested MapValue. Any other
            // shape ends the walk with null.
            current = when (step) {
                is PoisonPathStep.Leaf ->
                    (current as? MapValueFold.RecordMerge)?.leaves?.firstOrNull { it.first == step.name }?.second
                is PoisonPathStep.Key ->
                    (current as? MapValueFold.MapValue)?.also { nested -> val outer = toTop; toTop = { outer(nested.originIndices[it]) } }
                        ?.fold?.entries?.firstOrNull { valueKey(it.key) == valueKey(step.key) }?.value
            }
            if (current == null) return null
        }
        // Only scalars carry an origin index, so only they are rewritten into the top-level frame
        // that survivingLeafPoisons indexes.
        return if (current is MapValueFold.ScalarValue) current.copy(originIndex = toTop(current.originIndex)) else current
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
        // Pre-check, so a clean value is not walked with a path buffer.
        if (!containsPoison(value)) return
        collectPoisons(value, arrayListOf()) { path, contributors, detail, kind, escapes ->
            errors.add(
                EvalError(
                    loc = block.loc,
                    documentName = "config",
                    message = "conflicting defaults for property '$propName' at map-entry path" +
                        "${renderPoisonPath(path)} on '$ownerLabel': $detail" +
                        poisonAdvice(kind),
                    endLoc = block.endLoc,
                    code = "C-DEFAULT-CONFLICT",
                    related = relatedLocations(contributors),
                    data = DiagnosticData.ConflictingDefaults(
                        property = propName,
                        candidates = contributors.mapNotNull { it.valueLiteral }.distinct(),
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
        // A restrict collision gets no "set it explicitly" advice; the other kinds do.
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
        // path is one shared buffer. Each step is pushed before recursing and popped after, and
        // emit receives a copy, so later pops cannot change an emitted path.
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
                documentName = "config",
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
                documentName = "config",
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
        // Only a literal empty `[]` warns. A non-empty literal or an op record never does.
        val configValue = configAssignment.value
        if (configValue !is ListValue || configValue.elements.isNotEmpty()) return
        // A value that is not composed came from no fold, so nothing was contributed to warn
        // about.
        val composed = value as? EffectiveComposedList ?: return
        // No warning when the composed result is empty too, since the empty seed then did what it
        // appears to do.
        if (composed.elements.isEmpty()) return
        warnings.add(
            EvalWarning(
                loc = configValue.loc,
                documentName = "config",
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
        // Mirrors the list check, for a literal empty map.
        if (configValue !is MapValue || configValue.entries.isNotEmpty()) return
        val composed = value as? EffectiveComposedMap ?: return
        if (composed.entries.isEmpty()) return
        warnings.add(
            EvalWarning(
                loc = configValue.loc,
                documentName = "config",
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
        // A failed op-record parse yields null with its errors already reported. The descriptor is
        // flagged as coming from the config.
        value is AnonymousBlock -> parseListOpRecord(value, expected)?.let {
            ListDescriptor(it.seed, it.seedElements, it.prepend, it.append, it.remove, isConfigDescriptor = true)
        }
        value is ListValue -> ListDescriptor(
            seed = SeedOp.SEED,
            seedElements = evaluateListLiteralElements(value, expected),
            isConfigDescriptor = true
        )
        else -> {
            // Anything other than a block or a list literal is a type mismatch and contributes no
            // descriptor.
            typeMismatch(value, renderTypeName(expected))
            null
        }
    }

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
            // The trailing true is isConfigDescriptor.
            return MapDescriptor(rec.seed, rec.seedEntries, rec.put, rec.removeKeys, true)
        }
        if (value !is MapValue) {
            typeMismatch(value, renderTypeName(expected))
            return null
        }
        return MapDescriptor(SeedOp.SEED, evaluateMapLiteralEntries(value, expected), isConfigDescriptor = true)
    }

    /** Stamp the span of the config op-record's last `remove` entry onto a
     *  composed value's `removed` flag; other values pass through. */
    private fun withConfigRemoveOutcome(
        value: EffectiveValue,
        configAssignment: PropertyAssignment?,
        wroteRemove: Boolean,
    ): EffectiveValue {
        // Only the last `remove` entry's span is stamped. Values that are not composed pass
        // through untouched.
        if (!wroteRemove) return value
        val block = configAssignment?.value as? AnonymousBlock ?: return value
        val remove = block.properties.lastOrNull { it.name.name == "remove" }
        if (remove == null) return value
        return when (value) {
            is EffectiveComposedList ->
                value.copy(configWroteRemove = true, configRemoveLoc = remove.loc, configRemoveEndLoc = remove.endLoc)
            is EffectiveComposedMap ->
                value.copy(configWroteRemove = true, configRemoveLoc = remove.loc, configRemoveEndLoc = remove.endLoc)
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
        // A config value that fails to extract drops the whole property. Its errors were reported
        // during extraction.
        val configDescriptor: ListDescriptor? = if (configAssignment != null) {
            extractConfigListDescriptor(configAssignment.value, type) ?: return null
        } else null
        val cellPoison = cell?.cellPoison
        if (cellPoison != null) {
            // A poisoned defaults cell is rescued only by a config `reset`. The config descriptor
            // is then built alone, and the poisoned defaults are ignored entirely.
            if (configDescriptor?.seed != SeedOp.RESET) {
                containerPoisonError(rp.name, ownerLabel, cellPoison, block)
                return null
            }
            // A single descriptor cannot structurally poison, so the null branch throws rather
            // than reporting.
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
        // The config descriptor goes last, above every default. origins stays index-aligned with
        // descriptors, with one Config origin per config descriptor.
        val descriptors = baseDescriptors + listOfNotNull(configDescriptor)
        val origins = baseOrigins +
            listOfNotNull(if (configDescriptor != null) CompositionOrigin.Config else null)
        // Combines the cell's reachability with whether the config contributes at all.
        val reachableBelow = containerReaches(cell?.reachableBelow, configDescriptor != null)
        // When the full fold returns null and the config resets, the reset alone is built, as for
        // a nested container.
        val built = buildListValue(
            descriptors, origins,
            type, configAssignment?.value?.loc ?: -1, configAssignment?.value?.endLoc ?: -1,
            reachableBelow,
        ) ?: // A config-layer reset is built on its own, as in a nested container.
            configDescriptor?.takeIf { it.seed == SeedOp.RESET }?.let {
                buildListValue(listOf(it), listOf(CompositionOrigin.Config), type, configAssignment!!.value.loc, configAssignment.value.endLoc)
            }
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
        // With no config descriptor and a value that is not a composition, projection was reached
        // only because a cell existed. So cell!! below holds, and its first origin names the
        // default.
        val configRemove = configDescriptor?.remove?.isNotEmpty() ?: false
        val value = withConfigRemoveOutcome(built, configAssignment, wroteRemove = configRemove)
        // Warn when a config list-op extends an empty seed.
        if (configDescriptor != null) emitEmptySeedWarningForList(configAssignment!!, value)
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
            // As for lists, only a config reset rescues a poisoned cell.
            if (configDescriptor?.seed != SeedOp.RESET) {
                containerPoisonError(rp.name, ownerLabel, cellPoison, block)
                return null
            }
            // No leaf poisons are passed, because the reset discards the defaults they came from.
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
        val configTouchedKeys: Set<Any> = configDescriptor?.let { d ->
            (d.seedEntries + d.put).map { valueKey(it.first) }.toSet()
        } ?: emptySet()
        // The extra foldMap runs only when the cell carries leaf poisons to filter.
        val leafPoisons = if (cellLeafPoisons.isEmpty()) {
            emptyList()
        } else {
            survivingLeafPoisons(
                foldMap(descriptors, reachableBelow), cellLeafPoisons, origins, configTouchedKeys)
        }
        // Only the leaf poisons that survived the config layer reach the builder.
        val built = buildMapValue(
            descriptors, origins,
            leafPoisons, emptyList(),
            type, configAssignment?.value?.loc ?: -1, configAssignment?.value?.endLoc ?: -1,
            reachableBelow,
        ) ?: // A config-layer reset is built on its own, as in a nested container.
            configDescriptor?.takeIf { it.seed == SeedOp.RESET }?.let {
                buildMapValue(listOf(it), listOf(CompositionOrigin.Config), emptyList(), emptyList(), type, configAssignment!!.value.loc, configAssignment.value.endLoc)
            }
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
        // Poisons inside the composed map are reported one per entry, before the empty-seed
        // warning.
        emitMaterializedPoisons(rp.name, ownerLabel, value, block)
        if (configDescriptor != null) emitEmptySeedWarningForMap(configAssignment!!, value)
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
        // The map holds first indices, matching the first-match result of the linear scan.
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
        // A scalar default materializes regardless of the descent path. Only a record branch needs
        // the recursion guard.
        if (cell.scalarValue != null) return true
        return recordPresenceMaterializes(cell.branch) &&
            cell.branch !in defaultDescentPath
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
        // The type stays on the path only for this call. Callers check the path before descending,
        // so the same type is never added twice, and finally removes it even on an exception.
        defaultDescentPath.add(recordType)
        try {
            // The empty block has no assignments, so each property falls to its defaults, its
            // schema default, or a missing-property error.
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
        // The extension is on the descent path while its body evaluates, which blocks
        // default-activating it again inside itself.
        defaultDescentPath.add(ext)
        try {
            // An extension activated by default evaluates an empty body
            // against its root properties; with defaults active, the root
            // name is on the owner path meanwhile.
            val rootName = ext.rootName
            // Same owner-path handling as activateExtension, rooted at the extension name.
            val record = if (!hasDefaults) {
                evaluateRecord(
                    AnonymousBlock(emptyList(), blockLoc, blockEndLoc), ext.rootProperties,
                    ext.rootName, recordType = ext,
                    scopeDefaultsOverride = scopeDefaultsOverride,
                )
            } else {
                ownerPath.add(rootName)
                try {
                    evaluateRecord(
                        AnonymousBlock(emptyList(), blockLoc, blockEndLoc), ext.rootProperties,
                        ext.rootName, recordType = ext,
                        scopeDefaultsOverride = scopeDefaultsOverride,
                    )
                } finally {
                    ownerPath.removeAt(ownerPath.size - 1)
                }
            }
            // -1 name locations mark an activation that no config text wrote.
            return EffectiveExtension(
                ext.rootName, record, nameLoc = -1, nameEndLoc = -1,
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
        activationOrigins: List<ActivationOrigin> = emptyList(),
    ): EffectiveExtension? {
        // Only a `{ ... }` block can activate an extension. Any other value is reported and
        // activates nothing.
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
            evaluateRecord(block, ext.rootProperties, ext.rootName, recordType = ext,
                scopeDefaultsOverride = scopeDefaultsOverride)
        } else {
            ownerPath.add(rootName)
            try {
                evaluateRecord(block, ext.rootProperties, ext.rootName, recordType = ext,
                    scopeDefaultsOverride = scopeDefaultsOverride)
            } finally {
                ownerPath.removeAt(ownerPath.size - 1)
            }
        }
        return EffectiveExtension(ext.rootName, record, assignment.name.loc, assignment.name.endLoc,
            activationOrigins = activationOrigins)
    }


    // Every ResolvedType variant is listed without an else. Template and extension types at a
    // value position are reported as internal errors rather than thrown.
    private fun evaluateValue(value: Value, expected: ResolvedType): EffectiveValue? {
        return when (expected) {
            is ResolvedPrimitive -> evaluatePrimitive(value, expected)
            is ResolvedList -> evaluateList(value, expected)
            is ResolvedMap -> evaluateMap(value, expected)
            is ResolvedRecord -> evaluateRecordValue(value, expected)
            is ResolvedUnion -> resolveUnion(value, expected)
            is ResolvedRefinement -> evaluateRefinement(value, expected)
            // ResolvedDefaultRule is matched as a single instance, not by type.
            ResolvedDefaultRule -> evaluateDefaultRule(value)
            is ResolvedTemplate, is ResolvedExtension -> {
                errors.add(
                    EvalError(
                        value.loc,
                        "config",
                        "internal error: ${renderTypeName(expected)} type at value position",
                        value.endLoc
                    )
                )
                null
            }
        }
    }

    // A defaults rule value must be a named block; its shape is checked by the rule resolver.
    private fun evaluateDefaultRule(value: Value): EffectiveValue? {
        if (value !is NamedBlock) {
            errors.add(
                EvalError(
                    value.loc,
                    "config",
                    "expected a defaults rule ('Head { … }')",
                    value.endLoc
                )
            )
            return null
        }
        // The resolver may return null. With the default resolver it always does.
        return ruleResolver.resolve(registry, value)
    }

    private fun evaluateRefinement(value: Value, expected: ResolvedRefinement): EffectiveValue? {
        // A kind mismatch is already reported by evaluatePrimitive, so only a value of the base
        // kind reaches the predicate.
        val inner = evaluatePrimitive(value, expected.base) as? EffectivePrimitive ?: return null
        return applyRefinement(inner, expected, value.loc, value.endLoc)
    }

    // Apply a refinement. The primitive must satisfy the refinement's predicate; a success is
    // retyped as the refinement.
    private fun applyRefinement(
        inner: EffectivePrimitive,
        expected: ResolvedRefinement,
        loc: Int,
        endLoc: Int
    ): EffectiveValue? {
        if (!RefinementChecker.satisfies(inner, expected.predicate)) {
            // Name suggestions offered alongside the violation, if any.
            val suggestions = RefinementChecker.suggestionNames(inner, expected.predicate)
            errors.add(
                EvalError(loc, "config", RefinementChecker.violationMessage(inner, expected), endLoc,
                    code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                    data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null)
            )
            return null
        }
        // Retyping keeps the value and its span; only the type becomes the refinement.
        return inner.copy(type = expected)
    }

    // Resolve a union-typed value position. Block values select a record branch; any other value
    // must match exactly one branch by kind, and a refinement branch is verified separately.
    private fun resolveUnion(value: Value, expected: ResolvedUnion): EffectiveValue? {
        // Block values are settled by branch selection first. Only a NotABlock result falls
        // through to kind matching.
        when (val selection = selectUnionRecordBranch(value, expected, allowPrefab = true)) {
            is BranchSelection.Matched -> {
                val prefab = selection.prefab
                // A prefab match evaluates the body in the prefab's defaults environment, which is
                // swapped in for the body's duration and restored after.
                return if (prefab == null) {
                    // A named block matching a plain branch goes straight to evaluateRecord. This
                    // bypasses the prefab-only head check that evaluateRecordValue applies to
                    // named blocks.
                    if (value is NamedBlock) evaluateRecord(value, selection.branch.properties, selection.branch.qname.last, selection.branch)
                    else evaluateValue(value, selection.branch)
                } else {
                    // The prefab environment is in force only for this value's body and is
                    // restored in finally.
                    val (savedEnv, savedHas) = activeDefaults to hasDefaults
                    activeDefaults = prefab.environment
                    hasDefaults = !activeDefaults.isEmpty()
                    try {
                        if (value is NamedBlock) evaluateRecord(value, selection.branch.properties, selection.branch.qname.last, selection.branch)
                        else evaluateValue(value, selection.branch)
                    } finally {
                        activeDefaults = savedEnv
                        hasDefaults = savedHas
                    }
                }
            }
            is BranchSelection.Failed -> return null
            is BranchSelection.NotABlock -> {}
        }
        // A refinement branch counts only if the value also satisfies its predicate. A value of
        // the right kind that fails every refinement gets the generic no-match error, not a
        // refinement violation.
        val candidates = expected.branches.filter { branchAcceptsKind(it, value) }
        if (candidates.isEmpty()) {
            errors.add(EvalError(value.loc, "config", "value of type ${valueKind(value)} does not match union [${branchListString(expected)}]", value.endLoc))
            return null
        }
        // Two or more matching scalar branches are rejected outright. There is no source-order
        // preference here, unlike DefaultLiteral.bind.
        if (candidates.size > 1) {
            errors.add(EvalError(value.loc, "config", "value matches multiple non-record branches of union [${branchListString(expected)}]; this is not supported", value.endLoc))
            return null
        }
        val branch = candidates.single()
        // For a refinement branch the predicate already passed in the filter, so
        // verifyRefinementBranch returns non-null here.
        return if (branch is ResolvedRefinement) verifyRefinementBranch(value, branch) else evaluateValue(value, branch)
    }

    // Pick the record branch of `expected` that a block value constructs. A named block names its
    // branch by type name or, when [allowPrefab] is set, by a prefab in scope whose target must be
    // one of the union's branches; an anonymous block matches alone or structurally by its keys,
    // ties broken by score. [NotABlock] is returned, with no diagnostic, for a value that is not a
    // block. On failure one diagnostic is pushed and [Failed] is returned.
    private fun selectUnionRecordBranch(
        value: Value,
        expected: ResolvedUnion,
        allowPrefab: Boolean
    ): BranchSelection {
        if (value is NamedBlock) {
            val sn = value.simpleName
            // A record branch whose last qualified-name part equals the head name wins before any
            // prefab lookup.
            val plain = sn?.let { n -> expected.branches.filterIsInstance<ResolvedRecord>().firstOrNull { it.qname.last == n.name } }
            if (plain != null) return BranchSelection.Matched(plain)
            // Fall back to a prefab in scope; its target must be one of the union's branches.
            if (allowPrefab && sn != null) {
                val resolution = prefabResolver.resolveValue(sn.name, activeDefaults)
                if (resolution != null) {
                    return when (resolution) {
                        is PrefabResolution.Found -> {
                            val target = resolution.target
                            // Identity comparison: the prefab target must be the very branch
                            // object held by this union.
                            if (target is ResolvedRecord && expected.branches.any { it === target }) {
                                BranchSelection.Matched(target, resolution)
                            } else {
                                errors.add(prefabPositionMismatchError(
                                    resolution.prefabName, target.kindLabel, target.qname.last,
                                    "a branch of union [${branchListString(expected)}]", value.loc, value.endLoc))
                                BranchSelection.Failed
                            }
                        }
                        is PrefabResolution.Poisoned -> {
                            errors.add(prefabPoisonedError(sn.name, resolution.contributors, resolution.detail, value.loc, value.endLoc))
                            BranchSelection.Failed
                        }
                        is PrefabResolution.WrongKind -> {
                            errors.add(prefabPositionMismatchError(sn.name, resolution.kindLabel, resolution.scopeName,
                                "a branch of union [${branchListString(expected)}]", value.loc, value.endLoc))
                            BranchSelection.Failed
                        }
                    }
                }
            }
            // Nothing matched the name; suggestions come from the prefab candidates when allowed.
            val prefabs = if (allowPrefab) unionPrefabCandidates(expected) else emptyList()
            // Suggestions come only from prefab names. With allowPrefab false there are none.
            val suggestions = if (sn != null) DidYouMean.suggestNames(sn.name, prefabs) else emptyList()
            errors.add(EvalError(value.loc, "config",
                "'${value.headText()}' is not a valid branch of union [${branchListString(expected)}]${DidYouMean.formatSuffix(suggestions) ?: ""}", value.endLoc,
                code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null))
            return BranchSelection.Failed
        }
        // NotABlock carries no diagnostic, so resolveUnion continues with kind matching.
        if (value !is AnonymousBlock) return BranchSelection.NotABlock
        val recordCandidates = expected.branches.filterIsInstance<ResolvedRecord>().filter { branchAcceptsKind(it, value) }
        if (recordCandidates.isEmpty()) {
            errors.add(EvalError(value.loc, "config", "value of type ${valueKind(value)} does not match union [${branchListString(expected)}]", value.endLoc))
            return BranchSelection.Failed
        }
        // A single record branch is taken without checking its keys. That branch's own evaluation
        // then reports unknown properties.
        if (recordCandidates.size == 1) return BranchSelection.Matched(recordCandidates[0])
        val providedKeys = value.properties.map { it.name.name }.toSet()
        // With several record branches, the provided keys must be acceptable to a branch. The
        // highest score then wins, and a tie is reported as ambiguous.
        val keyAccepting = recordCandidates.filter { registry.recordBranchAcceptsKeys(providedKeys, it) }
        if (keyAccepting.isEmpty()) {
            errors.add(EvalError(value.loc, "config", "value does not structurally match any branch of union [${branchListString(expected)}]", value.endLoc))
            return BranchSelection.Failed
        }
        val maxScore = keyAccepting.maxOf { registry.recordBranchScore(providedKeys, it) }
        val topScorers = keyAccepting.filter { registry.recordBranchScore(providedKeys, it) == maxScore }
        if (topScorers.size == 1) return BranchSelection.Matched(topScorers[0])
        val names = topScorers.map { renderTypeName(it) }
        errors.add(EvalError(value.loc, "config", "ambiguous record value matches branches [${names.joinToString(", ")}]; clarify with 'BranchName { ... }'", value.endLoc,
            code = "C-AMBIGUOUS-UNION-BRANCH", data = DiagnosticData.AmbiguousBranches(names)))
        return BranchSelection.Failed
    }


    /** Whether [value]'s runtime kind is directly acceptable to union branch [branch]. */
    private fun branchAcceptsKind(branch: ResolvedType, value: Value): Boolean {
        // Primitive values are decided by kind alone, except for a refinement, which also runs its
        // predicate.
        val primKind = value.primitiveKindOrNull
        if (primKind != null) {
            return when (branch) {
                is ResolvedPrimitive -> branch.kind == primKind
                // A refinement branch accepts only when the kinds match and
                // the value satisfies its predicate.
                is ResolvedRefinement -> verifyRefinementBranch(value, branch) != null
                else -> false
            }
        }
        // Lists every non-primitive Value kind without an else. Primitive values never reach here,
        // and identifiers accept no branch.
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
        // Null for a non-primitive value or a different base kind. No diagnostic is ever emitted
        // here.
        val valueKind = value.primitiveKindOrNull ?: return null
        if (valueKind != branch.base.kind) return null
        val prim = value.toPrimitiveValueOrNull() ?: return null
        val candidate = EffectivePrimitive(
            value = prim,
            type = branch.base,
            loc = value.loc,
            endLoc = value.endLoc
        )
        // The candidate is typed as the base while the predicate runs, then re-tagged as the
        // refinement.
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
        // Only prefab resolution is tried. A head equal to the record type's own name matches
        // nothing unless a prefab of that name resolves, and otherwise ends in the expected/got
        // error below.
        val sn = value.simpleName
        if (sn != null) {
            val resolution = prefabResolver.resolveValue(
                sn.name, activeDefaults
            )
            if (resolution != null) {
                when (resolution) {
                    is PrefabResolution.Found -> {
                        val target = resolution.target
                        // Identity comparison with the expected record. A prefab targeting any
                        // other record is a mismatch.
                        if (target !== expected) {
                            errors += prefabPositionMismatchError(
                                resolution.prefabName,
                                target.kindLabel,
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
                        // Swapped only for this record's body and restored in finally, as in
                        // withPrefabLayer.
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
            "expected ${renderTypeName(expected)}; got '${value.headText()} {...}'",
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
            // An op record folds a single config descriptor.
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
        // The barrier is needed only with defaults active. It makes pathTo return an empty path
        // for any conflict reported inside the elements.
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
        // An empty block is rejected before any op is read.
        if (block.properties.isEmpty()) {
            // An empty `{ }` carries no op information for a list op record.
            errors += EvalError(
                block.loc, "config",
                "empty '{ }' is not a valid op record for '${renderTypeName(expected)}'; " +
                "specify at least one of {${LIST_OPS.joinToString(", ")}}", block.endLoc
            )
            return null
        }
        // Goes false on any bad op, but the loop continues, so every bad op is reported in one
        // pass.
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
                    code = if (suggestions.isEmpty()) null else "C-DID-YOU-MEAN",
                    data = suggestions.takeIf { it.isNotEmpty() }
                        ?.let { DiagnosticData.Suggestions(it) },
                )
                sawClean = false
                continue
            }
            // The first seed-shaped op is remembered before its argument is checked. A later seed
            // op is reported even if the first one's argument was not a list.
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
            // A non-list argument is reported and skipped. The op contributes nothing.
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
            // Repeated prepend, append or remove ops accumulate in source order: prepend [1] then
            // prepend [2] gives [1, 2].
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
        // seedOp stays null when only additive ops were written.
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
        // Building one descriptor never returns null, so the trailing error() is never reached on
        // valid input.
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
        // Near misses among the container's own ops win. The cross-container hint is used only
        // when there are none.
        val ownSuggestions = DidYouMean.suggestNames(opName, ownOps.toList())
        if (ownSuggestions.isNotEmpty()) return ownSuggestions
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
        // A block is always read as an op record here, never as a record-shaped map.
        if (value is AnonymousBlock) return evaluateMapOpRecord(value, expected)
        if (value !is MapValue) return typeMismatch(value, renderTypeName(expected))
        val resolved: MutableList<EffectiveMapEntry> = ArrayList(value.entries.size)
        val keys: MutableSet<PrimitiveValue> = HashSet(value.entries.size)
        // While defaults are active, entries are evaluated under the path barrier.
        if (!hasDefaults)
            // Both branches run the same loop; the second only adds the path barrier.
            for (e in value.entries) {
                val key = evaluateMapKey(e.key, expected.key)
                val v = evaluateValue(e.value, expected.value)
                // Key and value are both evaluated first, so both can report. A failed one then
                // drops the entry silently, since its error is already recorded.
                if (key == null || v == null) continue
                // The cast relies on the key type evaluating to an EffectivePrimitive, as
                // primitive, refinement and identifier-adapted keys do.
                val keyPrim = (key as EffectivePrimitive).value // EffectivePrimitive key — its underlying value
                // The first occurrence of a key wins; later ones are reported at their key and
                // dropped. Keys compare as PrimitiveValue, which holds no source location.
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
                    loc = e.loc, endLoc = e.endLoc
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
                        loc = e.loc, endLoc = e.endLoc
                    )
                }
            } finally {
                pathBarrier--
            }
        }
        return EffectiveMap(resolved, expected, loc = value.loc, endLoc = value.endLoc)
    }

    /** Attaches an entry's doc comment to a defaults-entry value. */
    private fun attachEntryDoc(resolved: EffectiveValue, docComment: DocComment?): EffectiveValue {
        // Doc comments are kept only on defaults-entry values; any other value drops them.
        if (docComment == null) return resolved
        if (resolved !is EffectiveDefaultsEntry) return resolved
        return resolved.copy(doc = docComment.text)
    }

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
            // The trailing false is isConfigDescriptor.
            return MapDescriptor(ops.seed, ops.seedEntries, ops.put, ops.removeKeys, false)
        }
        if (value !is MapValue) {
            typeMismatch(value, renderTypeName(expected))
            return null
        }
        return MapDescriptor(SeedOp.SEED, evaluateMapLiteralEntries(value, expected), isConfigDescriptor = false)
    }

    /**
     * Re-read every entry of a map literal against the resolved `map_k` (key checks, duplicate-key
     * detection) and `map_v`. In defaults mode the entries are evaluated under the path barrier.
     */
    private fun evaluateMapLiteralEntries(
        value: MapValue,
        expected: ResolvedMap,
    ): List<Pair<EffectiveValue, MapValueContribution>> {
        // Same barrier rule as list literal elements.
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
            // The entry doc is attached only to scalar contributions. The contribution is computed
            // before the key is checked, so both key and value diagnostics appear.
            val contribution = mapValueContribution(entry.value, expected.value)
                ?.let { if (it is MapValueContribution.Scalar) MapValueContribution.Scalar(attachEntryDoc(it.value, entry.docComment)) else it }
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
        // Container and record types become nested contributions to fold later. Only the remaining
        // types evaluate to a scalar now.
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
        // Prefab names are not accepted inside map values.
        return when (val selection = selectUnionRecordBranch(value, expected, allowPrefab = false)) {
            is BranchSelection.Matched -> {
                val inner = recordContribution(value, selection.branch) ?: return null
                MapValueContribution.UnionValue(selection.branch, inner, value.loc, value.endLoc)
            }
            is BranchSelection.NotABlock -> {
                // Non-record union: resolve as scalar (or Enum etc.)
                val evaluated = resolveUnion(value, expected) ?: return null
                // Tagged with the evaluated value's type, which is the chosen branch or the
                // refinement.
                MapValueContribution.UnionValue(evaluated.type, MapValueContribution.Scalar(evaluated), value.loc, value.endLoc)
            }
            is BranchSelection.Failed -> null
        }
    }

    /** Record contribution for a property-block-like value against [recordType]. */
    private fun recordContribution(value: Value, recordType: ResolvedRecord): MapValueContribution? {
        // Only blocks contribute leaves.
        val properties = when (value) {
            is AnonymousBlock -> value.properties
            is NamedBlock -> value.properties
            else -> {
                // Non-block value for record → evaluate it for its diagnostics; no contribution
                evaluateRecordValue(value, recordType)
                // A non-block value is evaluated only for its diagnostics.
                return null
            }
        }
        // An unknown leaf is reported and skipped, while the remaining leaves still contribute.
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
                        emptyList(),
                        if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
                    )
                )
                continue
            }
            // A leaf whose value fails is dropped. Its error is already recorded.
            val contribution = mapValueContribution(assignment.value, rp.type) ?: continue
            leaves.add(RecordLeafContribution(assignment.name.name, contribution, assignment.name.loc, assignment.name.endLoc))
        }
        // The record contribution is returned even when some leaves failed.
        return MapValueContribution.NestedRecord(recordType, leaves, value.loc, value.endLoc)
    }

    /**
     * A `{ … }` op record against a map type: at most one seed op, optional `put`, optional
     * `remove`. `put` + seed may not share a key. Null on a descriptor-grammar error (already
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
        var seedOpProperty: PropertyAssignment? = null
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
                    emptyList(),
                    if (opSuggestions.isNotEmpty()) DiagnosticData.Suggestions(opSuggestions) else null,
                ))
                ok = false
                continue
            }
            if (opName in SEED_OPS) {
                val firstSeed = seedOpProperty
                if (firstSeed != null) {
                    errors.add(EvalError(
                        p.name.loc, "config",
                        "'seed' / 'reset' / 'restrict' all set the value — choose one; '${firstSeed.name.name}' already does",
                        p.name.endLoc,
                    ))
                    ok = false
                    continue
                }
                seedOpProperty = p
            }
            val payload = p.value
            // `remove` takes a list literal of keys, checked as a list of the key type.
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
                // Keys here go through evaluateValue, not identifierKeyAdapter, so identifier keys
                // are not adapted as they are in map literals. Repeated remove ops concatenate.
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
            // Checked only when both sides are non-empty. Every clashing put key is reported at
            // its own span, and the key casts rely on map keys being EffectivePrimitive.
            val seedKeys = seedEntries.associate { (k, _) ->
                (k as EffectivePrimitive).value to k
            }
            for ((k, _) in put) {
                k as EffectivePrimitive
                // seedOpProperty!! holds, because non-empty seedEntries can only come from a
                // seed-shaped op.
                if (seedKeys.containsKey(k.value)) {
                    errors.add(EvalError(
                        k.loc, "config",
                        "key ${renderPrimitiveLiteral(k.value)} is set by both '${seedOpProperty!!.name.name}' and 'put' in one block — a key may appear in only one of them",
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
        // Only identifier keys go through the adapter. Every other key is an ordinary value.
        return if (key is IdentifierValue) identifierKeyAdapter(key, expected)
        else evaluateValue(key, expected)
    }

    /**
     * The identifier-key adapter for maps: an identifier key materializes as a String literal
     * against a `String` `map_k`; against a Symbol or other primitive key it is an error (no
     * coercion), and a refinement `map_k` materializes per its base with the refinement applied.
     * Null on any mismatch (already reported).
     */
    private fun identifierKeyAdapter(
        key: IdentifierValue,
        expected: ResolvedType,
    ): EffectiveValue? {
        // Recursion reaches the primitive base first. The refinement predicate then applies to the
        // value produced there.
        if (expected is ResolvedRefinement) {
            // An identifier key materializes per its refinement base; the refinement then
            // applies to the materialized primitive.
            val base = identifierKeyAdapter(key, expected.base) as? EffectivePrimitive ?: return null
            return applyRefinement(base, expected, key.loc, key.endLoc)
        }
        if (expected is ResolvedPrimitive) {
            when (expected.kind) {
                // Against String, an identifier key becomes a string of its name: key foo reads as
                // "foo".
                PrimitiveKind.String -> return EffectivePrimitive(
                    PrimitiveValue.Str(key.name),
                    expected, key.loc, key.endLoc,
                )
                // Symbol keys are never coerced from identifiers. The message suggests the ':name'
                // form instead.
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
        // Non-primitive key types reject identifier keys as a type mismatch.
        return typeMismatch(key, renderTypeName(expected))
    }

    /** Parse [value] against a resolved primitive type. */
    private fun evaluatePrimitive(
        value: Value,
        expected: ResolvedPrimitive,
    ): EffectiveValue? {
        val prim = value.toPrimitiveValueOrNull()
        // Both the value and its kind must match exactly. An IntValue against Float is a mismatch,
        // with no numeric widening.
        if (prim != null && value.primitiveKindOrNull == expected.kind) {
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

    // Unlike containerPoisonError, contributors are named by label, the code is
    // C-DEFAULT-CONFLICT-LEAF, and the data carries no candidates or path.
    private fun emitConflictingDefault(
        block: Block,
        propName: String,
        ownerLabel: String,
        path: List<PoisonPathStep>,
        contributors: List<PoisonContributor>,
        detail: String,
        kind: PoisonKind,
        escapes: List<String>,
    ) {
        val pathStr = renderPoisonPath(path)
        errors += EvalError(
            block.loc, "config",
            "conflicting defaults for property '$propName'$pathStr " +
                "on '$ownerLabel': ${contributors.joinToString(" and ") { it.label }} " +
                "($detail)${poisonAdvice(kind)}",
            block.endLoc,
            "C-DEFAULT-CONFLICT-LEAF",
            relatedLocations(contributors),
            DiagnosticData.ConflictingDefaults(
                propName,
                emptyList(),
                escapes,
            ),
        )
    }

    // Matched carries the prefab resolution when the branch was picked through a prefab, so its
    // environment can be swapped in.
    private sealed interface BranchSelection {
        data class Matched(val branch: ResolvedRecord, val prefab: PrefabResolution.Found? = null) : BranchSelection
        data object NotABlock : BranchSelection
        data object Failed : BranchSelection
    }

    // A binding failure throws rather than reporting a diagnostic.
    private fun literalToEffectiveValue(
        lit: LiteralValue,
        responsibleType: ResolvedType,
    ): EffectiveValue {
        // Defaults that do not bind to their type are rejected when the registry is built.
        val target = DefaultLiteral.bind(lit, responsibleType)
            ?: error("default literal does not bind to ${renderTypeName(responsibleType)} (rejected at registry-build time)")
        // Spans are -1 because a schema default has no config location. The type is the bound
        // branch or refinement, not necessarily responsibleType.
        return EffectivePrimitive(lit.toPrimitiveValue(), target, -1, -1)
    }

    // The !! holds because each listed primitive class has a primitive kind.
    private fun valueKind(value: Value): String = when (value) {
        is BoolValue, is IntValue, is FloatValue, is StringValue, is SymbolValue -> value.primitiveKindOrNull!!.name
        is ListValue -> "list"
        is MapValue -> "map"
        is AnonymousBlock, is NamedBlock -> "record"
        is IdentifierValue -> "identifier"
    }
}
