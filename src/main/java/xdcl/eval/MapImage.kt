package xdcl.eval

/**
 * The image of a map under one governing descriptor.
 *
 * [seed] is the seed op (null is a zero seed). [seedImage] and [putImage] map
 * key values to their contributions, with [seedSize] and [putSize] alongside;
 * [removeKeyVKs] are the keys that are removed.
 */
class MapImage(
    val seed: SeedOp?,
    val seedSize: Int,
    val seedImage: Map<Any, MapValueContribution>,
    val putSize: Int,
    val putImage: Map<Any, MapValueContribution>,
    val removeKeyVKs: List<Any>
)
