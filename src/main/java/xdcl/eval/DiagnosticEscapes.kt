package xdcl.eval

/**
 * Stable identifiers for the four "escape" cases reported in a
 * `ConflictingDefaults` payload.
 */
object DiagnosticEscapes {
    /**
     * These strings appear in payloads clients match on; keep them unchanged.
     */
    const val RESET_ABOVE: String = "reset-above"
    const val AUTHORITY_EDGE: String = "authority-edge"
    const val OPPOSITE_PLANE: String = "opposite-plane"
    const val SPECIFICITY_RANK: String = "specificity-rank"
}
