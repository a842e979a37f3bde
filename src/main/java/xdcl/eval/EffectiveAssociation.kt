package xdcl.eval

/** A map-shaped effective value — [EffectiveMap] or [EffectiveComposedMap] — seen as its entry [values]. */
sealed interface EffectiveAssociation : EffectiveValue {
    /** The entry values, in order; `null` for a poisoned entry. */
    val values: List<EffectiveValue?>
}
