package xdcl.eval.internal

import xdcl.data.ast.ConfigFile
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.eval.BodyEvaluator
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.EvalWarning
import xdcl.eval.EvaluationResult
import xdcl.eval.ExtensibleScope
import xdcl.eval.PoisonContributor
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.noPrefabs
import xdcl.eval.relatedLocations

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
    private var hasDefaults: Boolean = !defaults.isEmpty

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

    private val ruleResolver: DefaultsRuleResolver = defaultsRuleResolver ?: DefaultDefaultsRuleResolver

    /**
     * Run [body] with [name] pushed as the next path segment. Always pops on
     * exit. The push/pop is skipped when no defaults environment is in force.
     */
    private inline fun <T> underPathSegment(name: String, body: () -> T): T {
        if (!hasDefaults) return body()
        ownerPath.add(name)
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
        if (!hasDefaults) return body()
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

    override fun evaluateStandalone(value: Value, expected: ResolvedType): EffectiveValue? =
        evaluateValue(value, expected)

    override fun takeErrors(): List<EvalError> {
        val snapshot = errors.toList()
        errors.clear()
        return snapshot
    }

    fun evaluate(only: Set<String>? = null): EvaluationResult {
        // A non-null `only` selects a subset of properties to evaluate.
        selecting = only != null
        // Exactly one top-level body is supported; an empty configuration or one with
        // several bodies is rejected.
        if (configFile.bodies.isEmpty()) {
            errors.add(
                EvalError(
                    loc = 0,
                    domain = "config",
                    message = "configuration is empty; expected a top-level body block",
                    endLoc = 0,
                ),
            )
            return EvaluationResult(effectiveDefinition = null, errors = errors.toList())
        }
        if (configFile.bodies.size > 1) {
            val first = headText(configFile.bodies[0])
            val extra = configFile.bodies[1]
            errors.add(
                EvalError(
                    loc = extra.loc,
                    domain = "config",
                    message = "multiple top-level bodies are not yet supported; found '$first' and '${headText(extra)}'",
                    endLoc = extra.endLoc,
                ),
            )
            return EvaluationResult(effectiveDefinition = null, errors = errors.toList())
        }
        val entityBlock = configFile.bodies[0]
        val headIdent = entityBlock.simpleName
        if (headIdent == null) {
            errors.add(
                EvalError(
                    loc = entityBlock.head.first().loc,
                    domain = "config",
                    message = "'${headText(entityBlock)}' is not a valid template",
                    endLoc = entityBlock.head.last().endLoc,
                ),
            )
            return EvaluationResult(effectiveDefinition = null, errors = errors.toList())
        }

        val rootName = headIdent.name
        // A top-level body names a template directly, or a prefab whose target is a
        // template; such a prefab swaps in its own defaults environment.
        val template: ResolvedTemplate
        val direct = registry.resolveTemplate(rootName)
        if (direct != null) {
            template = direct
        } else {
            when (val r = prefabResolver.resolveTopLevel(rootName)) {
                null -> {
                    val candidates = registry.knownTemplateRootNames() + prefabResolver.topLevelNames()
                    val candidate = DidYouMean.suggestNames(rootName, candidates)
                    errors.add(
                        EvalError(
                            loc = headIdent.loc,
                            domain = "config",
                            message = "'$rootName' is not a valid template${DidYouMean.formatSuffix(candidate) ?: ""}",
                            endLoc = headIdent.endLoc,
                            code = if (candidate.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                            data = if (candidate.isNotEmpty())
                                DiagnosticData.Suggestions(candidate) else null,
                        ),
                    )
                    return EvaluationResult(effectiveDefinition = null, errors = errors.toList())
                }
                is PrefabResolution.Poisoned -> {
                    errors.add(prefabPoisonedError(rootName, r.contributors, r.detail, headIdent.loc, headIdent.endLoc))
                    return EvaluationResult(effectiveDefinition = null, errors = errors.toList())
                }
                is PrefabResolution.WrongKind -> {
                    errors.add(prefabPositionMismatchError(rootName, r.kindLabel, r.scopeName, "a top-level body", headIdent.loc, headIdent.endLoc))
                    return EvaluationResult(effectiveDefinition = null, errors = errors.toList())
                }
                is PrefabResolution.Found -> {
                    template = r.target as ResolvedTemplate
                    activeDefaults = r.environment
                    hasDefaults = !activeDefaults.isEmpty
                }
            }
        }

        val rootRecord = underPathSegment(template.rootName) {
            evaluateRecord(entityBlock, template.rootProperties, template.rootName, template, only)
        }

        return EvaluationResult(
            effectiveDefinition = EffectiveDefinition(
                rootName = template.rootName,
                baseTemplate = template,
                root = rootRecord,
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
        val bullets = contributors.joinToString(" and ") { c ->
            "(${c.kindLabel} '${c.scopeName}')"
        }
        return EvalError(
            loc = loc,
            domain = "config",
            message = "conflicting prefab '$name': $bullets ($detail); invoking a conflicting prefab name is not resolvable",
            endLoc = endLoc,
            code = "C-PREFAB-CONFLICT",
            relatedLocations = relatedLocations(contributors),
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
        domain = "config",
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
        if (resolution == null) return body()
        val savedDefaults = activeDefaults
        val savedHasDefaults = hasDefaults
        activeDefaults = resolution.environment
        hasDefaults = !activeDefaults.isEmpty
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
        if (applicableExts.any { it.rootName == name }) {
            return "extension '$name' is activated more than once"
        }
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
        var result: MutableSet<ExtensibleScope>? = null
        for (i in assignments.indices) {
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
}
