package xdcl.eval

import xdcl.data.ast.NamedBlock

/**
 * Carries one document's declared defaults rules, tagged with that document's name.
 */
data class DefaultsInput(
    /** The document name the declared rules belong to. */
    val documentName: String,
    /** The declared defaults rules. */
    val rules: List<NamedBlock>,
)
