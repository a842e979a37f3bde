package xdcl.eval

/**
 * Typo-suggestion helpers.
 *
 * Two levels of abstraction:
 *   - [suggestNames] returns the structured list of suggestion candidates
 *     (sorted: prefix hits first with distance 0, then by Damerau-Levenshtein
 *     distance ascending, ties by name). Empty list = no suggestion. Use this
 *     when building [xdcl.eval.DiagnosticData.Suggestions] payloads.
 *   - [suggest] is the convenience wrapper that returns the rendered
 *     message suffix (`"; did you mean '<x>'?"` or
 *     `"; did you mean one of '<x>', '<y>'?"`) or `null` when there are
 *     no suggestions.
 *
 * Thresholds:
 *   - `maxDistance` is the largest Damerau-Levenshtein distance at which a
 *     non-prefix candidate is still suggested.
 *   - `maxResults` caps the number of suggestions; when more candidates
 *     match, the result is suppressed entirely instead of listing them.
 */
object DidYouMean {

    /**
     * Prefix shortcut disabled below this length. Stops short stubs
     * (`"a"`, `"fo"`) from surfacing as suggestions for almost any
     * unknown name.
     */
    private const val MIN_PREFIX_LEN = 4

    /**
     * Return the suggestion candidates for an unknown [unknown] name.
     *
     * Empty list when:
     *  • no candidates were given,
     *  • no candidate is a prefix-match or within [maxDistance] of [unknown], or
     *  • more than [maxResults] candidates matched.
     */
    fun suggestNames(
        unknown: String,
        candidates: Collection<String>,
        maxDistance: Int = 2,
        maxResults: Int = 3,
    ): List<String> {
        data class Match(val name: String, val distance: Int)

        if (candidates.isEmpty()) return emptyList()
        val matches = ArrayList<Match>()
        for (cand in candidates) {
            /**
             * An identical name is not a typo; without this skip it would prefix-match itself and
             * be suggested.
             */
            if (cand == unknown) continue
            when {
                // Prefix hits bypass the distance limit and rank as distance 0, so "colour"
                // suggests "colourful" although three insertions apart.
                isPrefixMatch(unknown, cand) -> matches += Match(cand, 0)
                else -> {
                    val d = damerauLevenshtein(unknown, cand)
                    // Distance is at least 1 here because identical names were skipped above.
                    if (d in 1..maxDistance) matches += Match(cand, d)
                }
            }
        }
        if (matches.isEmpty()) return emptyList()
        // Ties at equal distance sort by name, so output does not depend on candidate order.
        val sorted = matches.sortedWith(compareBy({ it.distance }, { it.name }))
        // More than maxResults matches drops the whole list rather than truncating it.
        if (sorted.size > maxResults) return emptyList()
        return sorted.map { it.name }
    }

    /**
     * Convenience: build the human-readable suffix beginning with `"; "`,
     * or `null` when [suggestNames] returns an empty list.
     */
    fun suggest(
        unknown: String,
        candidates: Collection<String>,
        maxDistance: Int = 2,
        maxResults: Int = 3,
    ): String? = formatSuffix(suggestNames(unknown, candidates, maxDistance, maxResults))

    /**
     * Render the canonical suffix for an already-computed [names] list.
     * Exposed so callers that already have a [DiagnosticData.Suggestions]
     * payload can format a consistent message without re-running the matcher.
     */
    fun formatSuffix(names: List<String>): String? = when (names.size) {
        // Null rather than an empty string lets callers skip appending a suffix.
        0 -> null
        1 -> "; did you mean '${names[0]}'?"
        else -> "; did you mean one of ${names.joinToString(", ") { "'$it'" }}?"
    }

    private fun isPrefixMatch(unknown: String, cand: String): Boolean {
        // Both names need at least MIN_PREFIX_LEN characters, so "fo" never prefix-matches "foo".
        if (unknown.length < MIN_PREFIX_LEN || cand.length < MIN_PREFIX_LEN) return false
        return unknown.startsWith(cand) || cand.startsWith(unknown)
    }

    /**
     * Optimal-string-alignment Damerau-Levenshtein distance (allowed
     * operations: insertion, deletion, substitution, transposition of
     * adjacent characters). Straightforward O(n·m) DP.
     */
    private fun damerauLevenshtein(a: String, b: String): Int {
        val n = a.length
        val m = b.length
        // An empty string is reached by inserting every character of the other.
        if (n == 0) return m
        if (m == 0) return n
        val rows = Array(n + 1) { IntArray(m + 1) }
        for (i in 0..n) rows[i][0] = i
        for (j in 0..m) rows[0][j] = j
        for (i in 1..n) {
            for (j in 1..m) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                rows[i][j] = minOf(
                    rows[i - 1][j] + 1,           // deletion
                    rows[i][j - 1] + 1,           // insertion
                    rows[i - 1][j - 1] + cost,    // substitution
                )
                // An adjacent swap counts as one edit: "form" to "from" is 1, not 2.
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    rows[i][j] = minOf(rows[i][j], rows[i - 2][j - 2] + 1) // transposition
                }
            }
        }
        return rows[n][m]
    }
}
