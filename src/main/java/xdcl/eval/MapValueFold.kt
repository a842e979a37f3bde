/*
 * Models a folded map value as one of four cases: a single scalar, a folded list, a folded nested
 * map, or a record merge of named leaves.
 */
package xdcl.eval

sealed interface MapValueFold {
    /**
     * When no mentions are passed, the list defaults to one seed mention built from this same
     * value and origin index.
     */
    data class ScalarValue(
        val value: EffectiveValue,
        val originIndex: Int,
        val mentions: List<ScalarMention> = listOf(
            ScalarMention(
                value = value,
                originIndex = originIndex,
                fromSeed = true,
            ),
        ),
    ) : MapValueFold

    data class ListValue(
        val fold: ListFoldResult,
        val descriptors: List<ListDescriptor>,
        val originIndices: List<Int>,
    ) : MapValueFold

    data class MapValue(
        val fold: MapFoldResult,
        val descriptors: List<MapDescriptor>,
        val originIndices: List<Int>,
    ) : MapValueFold

    /**
     * Each leaf pairs a string with its own nested fold, which may be any of the four cases.
     */
    data class RecordMerge(
        val type: ResolvedType,
        val leaves: List<Pair<String, MapValueFold>>,
        val originIndex: Int,
    ) : MapValueFold
}
