package xdcl.eval

/**
 * A composition accumulator — the shared type of the composition surfaces.
 * Two shapes exist: [EffectiveComposedList] and [EffectiveComposedMap].
 *
 * Carries the window [windowClip] and the config's top-level REMOVE
 * ([configWroteRemove] with its location range; -1 when absent).
 */
sealed interface EffectiveComposition : EffectiveValue {
    /**
     * Null when no window applies; both shapes default to null.
     */
    val windowClip: WindowClip?
    val configWroteRemove: Boolean
    /**
     * Both shapes default this and configRemoveEndLoc to -1, matching configWroteRemove defaulting
     * to false.
     */
    val configRemoveLoc: Int
    val configRemoveEndLoc: Int
}
