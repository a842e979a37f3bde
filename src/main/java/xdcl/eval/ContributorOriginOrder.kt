package xdcl.eval

/** Orders contributors by delegating to [compareContributorOrigin]. */
internal object ContributorOriginOrder : (
    (CompositionOrigin, CompositionOrigin) -> Int
) {
    /**
     * Sign and zero mean exactly what compareContributorOrigin returns for them.
     */
    override fun invoke(left: CompositionOrigin, right: CompositionOrigin): Int =
        compareContributorOrigin(left, right)
}
