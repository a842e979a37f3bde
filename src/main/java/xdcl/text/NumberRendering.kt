package xdcl.text

/**
 * Renders a finite [value] positionally as `[-]digits.digits`, never in
 * exponent form: the digits and exponent of `Double.toString` are re-laid out
 * by string surgery, without a numeric parse. Whole numbers get a `.0`
 * fraction. NaN and infinities are returned as `toString()`, and zero keeps
 * its sign (`"-0.0"` / `"0.0"`).
 */
fun renderDouble(value: Double): String {
    if (value.isNaN() || value.isInfinite()) return value.toString()
    // -0.0 == 0.0 holds, so the sign is read from 1.0 / value, which is negative infinity for
    // -0.0.
    if (value == 0.0) return if (1.0 / value < 0) "-0.0" else "0.0"

    val raw = value.toString()
    val negative = raw.startsWith('-')
    val s = if (negative) raw.substring(1) else raw

    // Split off an exponent, then the mantissa into int/frac.
    val eIdx = s.indexOfFirst { c -> c == 'e' || c == 'E' }
    val mantissa = if (eIdx >= 0) s.substring(0, eIdx) else s
    val exp = if (eIdx >= 0) s.substring(eIdx + 1).removePrefix("+").toInt() else 0

    val dot = mantissa.indexOf('.')
    val allDigits = if (dot >= 0) mantissa.substring(0, dot) + mantissa.substring(dot + 1) else mantissa

    // Drop trailing zeros; they are re-added from the point position where needed.
    val digits = allDigits.trimEnd('0').ifEmpty { "0" }

    // Decimal-point position: index of the fractional point within `digits`.
    val point = (if (dot >= 0) dot else mantissa.length) + exp

    val body = when {
        point <= 0 -> "0." + "0".repeat(-point) + digits               // 1e-7 → "0.0000001"
        point >= digits.length -> digits + "0".repeat(point - digits.length) + ".0" // integral "100.0", "10000000000000000.0"
        else -> digits.substring(0, point) + "." + digits.substring(point)             // "123.45"
    }
    return if (negative) "-$body" else body
}
