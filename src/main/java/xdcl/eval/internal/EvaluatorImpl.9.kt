package xdcl.eval.internal

import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.Block
import xdcl.data.ast.BoolValue
import xdcl.data.ast.FloatValue
import xdcl.data.ast.IdentifierValue
import xdcl.data.ast.IntValue
import xdcl.data.ast.ListValue
import xdcl.data.ast.MapValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.StringValue
import xdcl.data.ast.SymbolValue
import xdcl.data.ast.Value
import xdcl.eval.BodyEvaluator
import xdcl.eval.DiagnosticData
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveValue
import xdcl.eval.EvalError
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonKind
import xdcl.eval.PrefabResolution
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedType
import xdcl.eval.relatedLocations
import xdcl.eval.renderPoisonPath
import xdcl.eval.renderTypeName
import xdcl.schema.ast.LiteralValue

class EvaluatorImpl : BodyEvaluator {

    private val errors = ArrayList<EvalError>()

    private fun emitConflictingDefault(
        block: Block,
        propName: String,
        ownerLabel: String,
        path: List<String>,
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

    private sealed interface BranchSelection {
        data class Matched(val branch: ResolvedRecord, val prefab: PrefabResolution.Found? = null) : BranchSelection
        data object NotABlock : BranchSelection
        data object Failed : BranchSelection
    }

    private fun literalToEffectiveValue(
        lit: LiteralValue,
        responsibleType: ResolvedType,
    ): EffectiveValue {
        // Defaults that do not bind to their type are rejected when the registry is built.
        val target = DefaultLiteral.bind(lit, responsibleType)
            ?: error("default literal does not bind to ${renderTypeName(responsibleType)} (rejected at registry-build time)")
        return EffectivePrimitive(lit.toPrimitiveValue(), target, -1, -1)
    }

    private fun valueKind(value: Value): String = when (value) {
        is BoolValue, is IntValue, is FloatValue, is StringValue, is SymbolValue -> getPrimitiveKindOrNull(value)!!.name
        is ListValue -> "list"
        is MapValue -> "map"
        is AnonymousBlock, is NamedBlock -> "record"
        is IdentifierValue -> "identifier"
    }
}
