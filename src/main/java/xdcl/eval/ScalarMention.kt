package xdcl.eval

/**
 * One scalar source in a scalar fold: a seed or a later mention of a scalar property, with its effective
 * value. [originIndex] is the source's position in the fold sequence; [fromSeed] marks a seed.
 */
data class ScalarMention(
    val value: EffectiveValue,
    val originIndex: Int,
    val fromSeed: Boolean
)
