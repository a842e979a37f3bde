package xdcl.eval

/**
 * A single named entry in a record contribution. The [contribution] carries the leaf's inner
 * value.
 *
 * [nameLoc]/[nameEndLoc] span the field-name token in the source document. `-1` sentinel means
 * "no span".
 */
data class RecordLeafContribution(
    val name: String,
    val contribution: MapValueContribution,
    val nameLoc: Int = -1,
    val nameEndLoc: Int = -1,
)
