package xdcl.eval

/** One map value contribution at an origin index, with whether it came from the seed ([fromSeed]). */
internal data class ValueMention(
    val contribution: MapValueContribution,
    val originIndex: Int,
    val fromSeed: Boolean,
)
