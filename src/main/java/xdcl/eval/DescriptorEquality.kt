package xdcl.eval

// Positional element-wise equality of two value lists, by written value.
fun sameElements(a: List<EffectiveValue>, b: List<EffectiveValue>): Boolean =
    a.size == b.size && a.indices.all { writtenValueEquals(a[it], b[it]) }

// Full equality of two descriptors: same seed and every component equal.
fun sameFullDescriptor(a: ListDescriptor, b: ListDescriptor): Boolean =
    a.seed == b.seed && sameElements(a.seedElements, b.seedElements) &&
        sameElements(a.prepend, b.prepend) && sameElements(a.append, b.append) &&
        sameElements(a.remove, b.remove)

/**
 * Keyed entries compare as sets, but removeKeys compares positionally, so reordered removals
 * differ.
 */
fun sameFullDescriptor(a: MapDescriptor, b: MapDescriptor): Boolean =
    a.seed == b.seed && mapEntriesEqual(a.seedEntries, b.seedEntries) &&
        mapEntriesEqual(a.put, b.put) && sameElements(a.removeKeys, b.removeKeys)

/**
 * Equality over keyed entries: equal-as-sets under [valueKey]-key equality (insertion order
 * is irrelevant), values compared by [valuesMatch].
 */
fun mapEntriesMatch(
    a: List<Pair<EffectiveValue, MapValueContribution>>,
    b: List<Pair<EffectiveValue, MapValueContribution>>,
    valuesMatch: (MapValueContribution, MapValueContribution) -> Boolean,
): Boolean {
    // Checked first because associateBy collapses duplicate keys. With duplicate keys, only the
    // last entry per key is compared.
    if (a.size != b.size) return false
    val byKeyA = a.associateBy { valueKey(it.first) }
    val byKeyB = b.associateBy { valueKey(it.first) }
    if (byKeyA.keys != byKeyB.keys) return false
    // getValue cannot throw here because the key sets were just found equal.
    return byKeyA.all { (key, aEntry) ->
        valuesMatch(aEntry.second, byKeyB.getValue(key).second)
    }
}

/** Keyed-entry equality with values compared by [mapValueEquals]. */
fun mapEntriesEqual(
    a: List<Pair<EffectiveValue, MapValueContribution>>,
    b: List<Pair<EffectiveValue, MapValueContribution>>,
): Boolean = mapEntriesMatch(a, b, ::mapValueEquals)

/**
 * Equality of two map value contributions of the same kind: scalars via [valueEquals],
 * nested descriptors via [sameFullDescriptor], and record-shaped contributions by field name.
 */
fun mapValueEquals(a: MapValueContribution, b: MapValueContribution): Boolean =
    when {
        // Contributions of different kinds fall through to the else branch and are never equal.
        a is MapValueContribution.Scalar && b is MapValueContribution.Scalar ->
            valueEquals(a.value, b.value)
        // Equal only when the branch matches and the inner values are recursively equal.
        a is MapValueContribution.UnionValue && b is MapValueContribution.UnionValue ->
            a.branch == b.branch && mapValueEquals(a.inner, b.inner)
        a is MapValueContribution.NestedList && b is MapValueContribution.NestedList ->
            sameFullDescriptor(a.descriptor, b.descriptor)
        a is MapValueContribution.NestedMap && b is MapValueContribution.NestedMap ->
            sameFullDescriptor(a.descriptor, b.descriptor)
        a is MapValueContribution.NestedRecord && b is MapValueContribution.NestedRecord -> {
            // field-name equality
            val aByName = a.leaves.associate { it.name to it.contribution }
            // associate keeps the last contribution for a repeated field name.
            val bByName = b.leaves.associate { it.name to it.contribution }
            // Equal key sets make the getValue call below safe.
            aByName.keys == bByName.keys &&
                aByName.all { (name, aValue) -> mapValueEquals(aValue, bByName.getValue(name)) }
        }
        else -> false
    }

// A descriptor that only seeds, with no further operations.
fun isLoneSeed(d: ListDescriptor): Boolean =
    d.seed == SeedOp.SEED && d.prepend.isEmpty() && d.append.isEmpty() && d.remove.isEmpty()

/**
 * Seeded entries may be present; only put and removeKeys must be empty.
 */
fun isLoneSeed(d: MapDescriptor): Boolean =
    d.seed == SeedOp.SEED && d.put.isEmpty() && d.removeKeys.isEmpty()

/** The [valueKey]-keyed image of a map descriptor, with the declared entry counts. */
fun mapImageFor(d: MapDescriptor): MapImage =
    MapImage(
        d.seed, d.seedEntries.size, imageEntries(d.seedEntries),
        d.put.size, imageEntries(d.put),
        d.removeKeys.map { valueKey(it) },
    )

/**
 * Keys repeated in entries keep their first position but take the last value. The declared sizes
 * kept beside the image still tell the lists apart. For example, entries [k→1, k→2] give image
 * {k→2} with size 2.
 */
private fun imageEntries(
    entries: List<Pair<EffectiveValue, MapValueContribution>>,
): Map<Any, MapValueContribution> {
    val image = LinkedHashMap<Any, MapValueContribution>(entries.size)
    for ((k, v) in entries) image[valueKey(k)] = v
    return image
}

/**
 * Image equality: same seed and sizes, keys equal AND per-key [mapValueEquals], remove keys
 * equal in order.
 */
fun imagesEqual(a: MapImage, b: MapImage): Boolean =
    a.seed == b.seed && a.seedSize == b.seedSize && imageValuesEqual(a.seedImage, b.seedImage) &&
        a.putSize == b.putSize && imageValuesEqual(a.putImage, b.putImage) &&
        a.removeKeyVKs == b.removeKeyVKs

/**
 * Equal sizes plus every key of a found in b imply equal key sets. A key missing from b yields
 * false.
 */
private fun imageValuesEqual(
    a: Map<Any, MapValueContribution>,
    b: Map<Any, MapValueContribution>,
): Boolean =
    a.size == b.size && a.all { (key, aValue) ->
        b[key]?.let { mapValueEquals(aValue, it) } ?: false
    }
