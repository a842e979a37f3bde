package xdcl.eval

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
