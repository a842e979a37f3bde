package xdcl.eval

/** One composition entry of a map descriptor, targeting a resolved key. */
sealed interface MapCompositionEntry {

    /** The targeted resolved key. */
    val key: EffectiveValue
}
