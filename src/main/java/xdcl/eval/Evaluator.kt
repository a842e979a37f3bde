package xdcl.eval

import xdcl.data.ast.ConfigFile
import xdcl.eval.internal.EvaluatorImpl
import xdcl.text.SourceMap

/**
 * The evaluator — the stage after the parser. It takes the parsed, **unevaluated** [ConfigFile]
 * and the [SchemaRegistry] and decides what the configuration means, producing an
 * [EffectiveDefinition] tree plus any collected errors and warnings (see [EvaluationResult]).
 */
object Evaluator {

    /**
     * Evaluate [configFile] (parsed, unevaluated) against [registry], returning the effective
     * definition tree and every error collected. [sourceMap] is accepted but currently unused here.
     *
     * @param defaults the defaults environment the evaluation draws on; [DefaultsEnvironment.EMPTY]
     * when none is supplied.
     * @param defaultsRuleResolver the defaults-rule resolver, or null when there is none.
     * @param prefabResolver the prefab-construction seam (see [PrefabResolver]); [noPrefabs]
     * supplies none.
     */
    fun evaluate(
        registry: SchemaRegistry,
        configFile: ConfigFile,
        sourceMap: SourceMap,
        defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
        defaultsRuleResolver: DefaultsRuleResolver? = null,
        prefabResolver: PrefabResolver = noPrefabs,
    ): EvaluationResult =
        EvaluatorImpl(registry, configFile, defaults, defaultsRuleResolver, prefabResolver).evaluate()

    /**
     * Evaluate ONLY the subtrees whose key is in [only]; otherwise the same as [evaluate].
     */
    fun evaluateSelectingNested(
        registry: SchemaRegistry,
        configFile: ConfigFile,
        sourceMap: SourceMap,
        only: Set<String>,
        defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
        defaultsRuleResolver: DefaultsRuleResolver? = null,
        prefabResolver: PrefabResolver = noPrefabs,
    ): EvaluationResult = EvaluatorImpl(
        registry, configFile, defaults, defaultsRuleResolver, prefabResolver,
    ).evaluate(only)

    /**
     * A body evaluator over [registry].
     *
     * A FRESH evaluator over an empty synthetic configuration with the empty defaults environment,
     * sharing nothing with any other evaluation.
     */
    fun bodyEvaluator(registry: SchemaRegistry, prefabResolver: PrefabResolver = noPrefabs): BodyEvaluator =
        EvaluatorImpl(
            registry,
            ConfigFile(items = emptyList(), startOffset = 0, endOffset = 0),
            DefaultsEnvironment.EMPTY,
            prefabResolver = prefabResolver,
        )
}
