package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.Value
import xdcl.eval.BodyEvaluator
import xdcl.eval.DefaultsEnvironment
import xdcl.eval.DefaultsRuleResolver
import xdcl.eval.DiagnosticData
import xdcl.eval.DidYouMean
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.PrefabResolution
import xdcl.eval.PrefabResolver
import xdcl.eval.ResolvedDefaultRule
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.kindLabel
import xdcl.eval.renderTypeName

// Evaluates config values against resolved schema types.
internal class EvaluatorImpl : BodyEvaluator {

    private val registry: SchemaRegistry
    private val prefabResolver: PrefabResolver
    private val errors = ArrayList<EvalError>()

    // Defaults environment in effect; swapped for a prefab's own environment while its body is
    // evaluated. hasDefaults caches whether that environment is non-empty.
    private var activeDefaults: DefaultsEnvironment
    private var hasDefaults: Boolean = false

    // Resolves defaults-rule values.
    private val ruleResolver: DefaultsRuleResolver

    private fun evaluateValue(value: Value, expected: ResolvedType): EffectiveValue? {
        return when (expected) {
            is ResolvedPrimitive -> evaluatePrimitive(value, expected)
            is ResolvedList -> evaluateList(value, expected)
            is ResolvedMap -> evaluateMap(value, expected)
            is ResolvedRecord -> evaluateRecordValue(value, expected)
            is ResolvedUnion -> resolveUnion(value, expected)
            is ResolvedRefinement -> evaluateRefinement(value, expected)
            ResolvedDefaultRule -> evaluateDefaultRule(value)
            is ResolvedTemplate, is ResolvedExtension -> {
                errors.add(
                    EvalError(
                        value.loc,
                        "config",
                        "internal error: ${xdcl.eval.renderTypeName(expected)} type at value position",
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
        return ruleResolver.resolve(registry, value)
    }

    private fun evaluateRefinement(value: Value, expected: ResolvedRefinement): EffectiveValue? {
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
        return inner.copy(type = expected)
    }

    // Resolve a union-typed value position. Block values select a record branch; any other value
    // must match exactly one branch by kind, and a refinement branch is verified separately.
    private fun resolveUnion(value: Value, expected: ResolvedUnion): EffectiveValue? {
        when (val selection = selectUnionRecordBranch(value, expected, allowPrefab = true)) {
            is BranchSelection.Matched -> {
                val prefab = selection.prefab
                // A prefab match evaluates the body in the prefab's defaults environment, which is
                // swapped in for the body's duration and restored after.
                val result = if (prefab == null) {
                    if (value is NamedBlock) evaluateRecord(value, selection.branch.properties, selection.branch.qname.last, selection.branch)
                    else evaluateValue(value, selection.branch)
                } else {
                    val (savedEnv, savedHas) = activeDefaults to hasDefaults
                    activeDefaults = prefab.environment
                    hasDefaults = !activeDefaults.isEmpty
                    try {
                        if (value is NamedBlock) evaluateRecord(value, selection.branch.properties, selection.branch.qname.last, selection.branch)
                        else evaluateValue(value, selection.branch)
                    } finally {
                        activeDefaults = savedEnv
                        hasDefaults = savedHas
                    }
                }
                return result
            }
            is BranchSelection.Failed -> return null
            is BranchSelection.NotABlock -> {}
        }
        val candidates = expected.branches.filter { branchAcceptsKind(it, value) }
        if (candidates.isEmpty()) {
            errors.add(EvalError(value.loc, "config", "value of type ${valueKind(value)} does not match union [${branchListString(expected)}]", value.endLoc))
            return null
        }
        if (candidates.size > 1) {
            errors.add(EvalError(value.loc, "config", "value matches multiple non-record branches of union [${branchListString(expected)}]; this is not supported", value.endLoc))
            return null
        }
        val branch = candidates.single()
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
            val plain = sn?.let { n -> expected.branches.filterIsInstance<ResolvedRecord>().firstOrNull { it.qname.last == n.name } }
            if (plain != null) return BranchSelection.Matched(plain)
            // Fall back to a prefab in scope; its target must be one of the union's branches.
            if (allowPrefab && sn != null) {
                val resolution = prefabResolver.resolveValue(sn.name, activeDefaults)
                if (resolution != null) {
                    return when (resolution) {
                        is PrefabResolution.Found -> {
                            val target = resolution.target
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
            val suggestions = if (sn != null) DidYouMean.suggestNames(sn.name, prefabs) else emptyList()
            errors.add(EvalError(value.loc, "config",
                "'${value.headText()}' is not a valid branch of union [${branchListString(expected)}]${DidYouMean.formatSuffix(suggestions) ?: ""}", value.endLoc,
                code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null))
            return BranchSelection.Failed
        }
        if (value !is AnonymousBlock) return BranchSelection.NotABlock
        val recordCandidates = expected.branches.filterIsInstance<ResolvedRecord>().filter { branchAcceptsKind(it, value) }
        if (recordCandidates.isEmpty()) {
            errors.add(EvalError(value.loc, "config", "value of type ${valueKind(value)} does not match union [${branchListString(expected)}]", value.endLoc))
            return BranchSelection.Failed
        }
        if (recordCandidates.size == 1) return BranchSelection.Matched(recordCandidates[0])
        val providedKeys = value.properties.map { it.name.name }.toSet()
        val keyAccepting = recordCandidates.filter { registry.recordBranchAcceptsKeys(providedKeys, it) }
        if (keyAccepting.isEmpty()) {
            errors.add(EvalError(value.loc, "config", "value does not structurally match any branch of union [${branchListString(expected)}]", value.endLoc))
            return BranchSelection.Failed
        }
        val maxScore = keyAccepting.maxOf { registry.recordBranchScore(providedKeys, it) }
        val topScorers = keyAccepting.filter { registry.recordBranchScore(providedKeys, it) == maxScore }
        if (topScorers.size == 1) return BranchSelection.Matched(topScorers[0])
        val names = topScorers.map { xdcl.eval.renderTypeName(it) }
        errors.add(EvalError(value.loc, "config", "ambiguous record value matches branches [${names.joinToString(", ")}]; clarify with 'BranchName { ... }'", value.endLoc,
            code = "C-AMBIGUOUS-UNION-BRANCH", data = DiagnosticData.AmbiguousBranches(names)))
        return BranchSelection.Failed
    }

}
