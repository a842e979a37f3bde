package xdcl.eval

import xdcl.data.ast.NamedBlock

/**
 * Resolves a declared rule to a defaults entry against the [SchemaRegistry]; returns null for
 * a rule that does not resolve or does not apply.
 */
fun interface DefaultsRuleResolver {
    /**
     * A fun interface, so a lambda can serve as the resolver.
     */
    fun resolve(registry: SchemaRegistry, rule: NamedBlock): EffectiveDefaultsEntry?
}
