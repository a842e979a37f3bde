package xdcl.eval

/**
 * The kind of a poisoned entry. The entry carries it as provenance so a
 * diagnostic can say what made the entry poisoned.
 */
enum class PoisonKind {
    /**
     * Default for PoisonedMapEntry.kind when no kind is passed.
     */
    Precomputed,
    StructuralWindowInversion,
    StructuralRestrictCollision,
}
