package xdcl.eval

/**
 * Content-anchored provenance. Annotations are anchored to element / subtree
 * ranges rather than single characters. Boundary truths are zero-width
 * intervals (start == end); windows are real spans.
 */
sealed interface ProvenanceSpan {
    /**
     * Every variant overrides this pair, so callers can sort, group or test overlap on start and
     * end without matching the subtype first.
     */
    val start: Int
    /**
     * A boundary truth has end equal to start, so a half-open test such as start <= offset < end
     * never matches it; code that looks for spans at an offset needs a separate start == end case.
     */
    val end: Int

    /** property / singular field: which arg and which branch supplied it. */
    data class Property(
        override val start: Int, override val end: Int,
        val provenance: Provenance,
        val branch: String? = null,
        val sourceLoc: Int = -1,
        val sourceEndLoc: Int = -1,
        /** The lexical extent of the declaring branch body. Null when no position
         *  is recorded or no extent is known. */
        val declaration: DeclarationSite? = null,
    ) : ProvenanceSpan

    /** an element attributed to the unit/span it came from. */
    data class Element(
        override val start: Int, override val end: Int,
        val origin: CompositionOrigin,
        val op: CompositionOp,
        val sourceLoc: Int = -1,
        val sourceEndLoc: Int = -1,
    ) : ProvenanceSpan

    /** a rendered multi-branch Map entry with differentiated attribution: `origin`
     *  is the last contributor that set this key (the winner). `agrees` are earlier
     *  contributors that set the same value; `overrides` are ones that set a
     *  different value and were then superseded. */
    data class Entry(
        override val start: Int, override val end: Int,
        val origin: CompositionOrigin,
        val op: CompositionOp,
        val overrides: List<CompositionOrigin> = emptyList(),
        val agrees: List<CompositionOrigin> = emptyList(),
        val sourceLoc: Int = -1,
        val sourceEndLoc: Int = -1,
    ) : ProvenanceSpan

    /** elements suppressed by a unit (e.g. a removed key). */
    data class Removed(
        override val start: Int, override val end: Int,
        val items: List<RemovedItem>,
    ) : ProvenanceSpan

    /** a prefix window: real range over the non-hidden remainder. */
    data class Window(
        override val start: Int, override val end: Int,
        val clip: WindowClip,
    ) : ProvenanceSpan

    /** extension provenance: a pointer to where the extension was declared, so
     *  the UI can navigate to it. */
    data class Extension(
        override val start: Int, override val end: Int,
        /** char offset where the union was declared. */
        val configLoc: Int = -1,
        val configEndLoc: Int = -1,
        /** the activation chain: activators with their source ranges. */
        val activators: List<ActivationOrigin> = emptyList(),
        val declaration: DeclarationSite? = null,
    ) : ProvenanceSpan

    /** unresolved dependency / unknown data: bytes that could not be produced,
     *  annotated at the omission point with its upstream contributors. */
    data class Poison(
        override val start: Int, override val end: Int,
        val omitted: String,
        val contributors: List<PoisonContributor>,
        val detail: String,
        val escapes: List<String> = emptyList(),
    ) : ProvenanceSpan
}
