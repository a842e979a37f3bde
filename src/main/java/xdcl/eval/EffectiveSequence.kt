package xdcl.eval

/** A list-shaped effective value — [EffectiveList] or [EffectiveComposedList] — seen as its element [values]. */
sealed interface EffectiveSequence : EffectiveValue {
    /** The element values, in order. */
    val values: List<EffectiveValue>
}
