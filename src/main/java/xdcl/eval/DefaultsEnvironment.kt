package xdcl.eval

/** The default-cell environment per scope, together with the cells and
 * activation origins of extensions activated at each target scope and the
 * diagnostics collected while building it. */
class DefaultsEnvironment(
    private val byScope: Map<ExtensibleScope, Map<String, DefaultsCell>>,
    val errors: List<EvalError>,
    val warnings: List<RegistryWarning> = emptyList(),
    private val perTargetExtensions: Map<ExtensibleScope, Map<ResolvedExtension, Map<String, DefaultsCell>>> = emptyMap(),
    private val perTargetActivationOrigins: Map<ExtensibleScope, Map<ResolvedExtension, List<ActivationOrigin>>> = emptyMap(),
) {
    /** The default cells selected for [scope]. */
    fun forScope(scope: ExtensibleScope): Map<String, DefaultsCell> = byScope[scope] ?: emptyMap()

    /** Extensions activated at [target]. */
    fun activatedExtensionsFor(target: ExtensibleScope): Map<ResolvedExtension, Map<String, DefaultsCell>> =
        perTargetExtensions[target] ?: emptyMap()

    /** Activation origins of [ext] at [target]. */
    fun activationOriginsFor(target: ExtensibleScope, ext: ResolvedExtension): List<ActivationOrigin> =
        perTargetActivationOrigins[target]?.get(ext) ?: emptyList()

    /** Every extension-activation carrier target. */
    fun extensionActivationCarriers(): Set<ExtensibleScope> = perTargetExtensions.keys

    /** Returns this environment with the extra diagnostics appended; the
     * same instance when there is nothing to add. */
    fun withExtraDiagnostics(extraErrors: List<EvalError>, extraWarnings: List<RegistryWarning>): DefaultsEnvironment =
        if (extraErrors.isEmpty() && extraWarnings.isEmpty()) {
            // Nothing is rebuilt when both lists are empty, so callers get back the very same
            // environment.
            this
        } else {
            // New diagnostics go after the existing ones, keeping their order. The cell and origin
            // maps are passed on as they are, not rebuilt.
            DefaultsEnvironment(
                byScope,
                errors + extraErrors,
                warnings + extraWarnings,
                perTargetExtensions,
                perTargetActivationOrigins,
            )
        }

    /**
     * Only the cell maps count here. An environment that holds errors, warnings or activation
     * origins but no cells still reports empty.
     */
    fun isEmpty(): Boolean = byScope.isEmpty() && perTargetExtensions.isEmpty()

    /**
     * Returns only the per-scope cells. Cells of activated extensions are not included and are
     * read through activatedExtensionsFor.
     */
    fun entries(): Map<ExtensibleScope, Map<String, DefaultsCell>> = byScope

    companion object {
        /**
         * A single shared instance with no cells and no diagnostics, for which isEmpty is true.
         */
        val EMPTY: DefaultsEnvironment =
            DefaultsEnvironment(emptyMap(), emptyList(), emptyList(), emptyMap(), emptyMap())

        /**
         * Takes the same arguments and defaults as the constructor.
         */
        fun of(
            byScope: Map<ExtensibleScope, Map<String, DefaultsCell>>,
            errors: List<EvalError>,
            warnings: List<RegistryWarning> = emptyList(),
            perTargetExtensions: Map<ExtensibleScope, Map<ResolvedExtension, Map<String, DefaultsCell>>> = emptyMap(),
            perTargetActivationOrigins: Map<ExtensibleScope, Map<ResolvedExtension, List<ActivationOrigin>>> = emptyMap(),
        ): DefaultsEnvironment =
            DefaultsEnvironment(byScope, errors, warnings, perTargetExtensions, perTargetActivationOrigins)
    }
}

/** Identity of a poison path: the [valueKey] of each key step, the name of each leaf step. */
fun List<PoisonPathStep>.poisonPathKey(): List<Any> = map { step ->
    when (step) {
        is PoisonPathStep.Key -> valueKey(step.key)
        is PoisonPathStep.Leaf -> step.name
    }
}

/**
 * Renders a poison path as ` key <literal>` / ` leaf '<name>'` segments; a key that is not a
 * renderable primitive falls back to its own string form.
 */
fun renderPoisonPath(path: List<PoisonPathStep>): String =
    path.joinToString(separator = "") { step ->
        when (step) {
            is PoisonPathStep.Key ->
                " key ${(step.key as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) } ?: step.key}"
            is PoisonPathStep.Leaf -> " leaf '${step.name}'"
        }
    }
