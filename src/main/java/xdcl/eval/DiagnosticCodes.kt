/*
 * Holds the string codes that tag diagnostics as compile-time constants, grouped into defaults and
 * compose, name-resolution and prefab codes.
 */
package xdcl.eval

/**
 * Every value equals its constant name with underscores replaced by hyphens, so new codes should
 * keep that pattern and stay distinct from the others.
 */
object DiagnosticCodes {
    // Defaults and compose diagnostics.
    const val C_DEFAULT_CONFLICT: String = "C-DEFAULT-CONFLICT"
    const val C_DEFAULT_CONFLICT_LEAF: String = "C-DEFAULT-CONFLICT-LEAF"
    const val C_COMPOSE_WINDOW_INVERSION: String = "C-COMPOSE-WINDOW-INVERSION"
    const val C_COMPOSE_RESTRICT_COLLISION: String = "C-COMPOSE-RESTRICT-COLLISION"
    const val W_DEFAULT_CONFLICT: String = "W-DEFAULT-CONFLICT"
    const val W_DEFAULT_REDUNDANT: String = "W-DEFAULT-REDUNDANT"
    const val W_COMPOSE_NOOP_REMOVE: String = "W-COMPOSE-NOOP-REMOVE"
    const val W_COMPOSE_NONEMPTY_EMPTY_SEED: String = "W-COMPOSE-NONEMPTY-EMPTY-SEED"

    // Name-resolution diagnostics.
    const val C_DID_YOU_MEAN: String = "C-DID-YOU-MEAN"
    const val C_MISSING_PROPERTY: String = "C-MISSING-PROPERTY"

    const val C_AMBIGUOUS_UNION_BRANCH: String = "C-AMBIGUOUS-UNION-BRANCH"

    /**
     * The only code here with the R prefix; all the others start with C or W.
     */
    const val R_UNRESOLVED_REFERENCE: String = "R-UNRESOLVED-REFERENCE"

    // Prefab diagnostics.
    const val C_PREFAB_CONFLICT: String = "C-PREFAB-CONFLICT"
    const val C_PREFAB_KIND_MISMATCH: String = "C-PREFAB-KIND-MISMATCH"
    const val W_PREFAB_INTERPOSITION: String = "W-PREFAB-INTERPOSITION"
}
