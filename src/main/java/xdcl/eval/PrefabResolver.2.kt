package xdcl.eval

/** Resolver that knows no prefabs: every lookup misses and every name list is empty. */
val NoPrefabs: PrefabResolver = object : PrefabResolver {
    override fun resolveTopLevel(name: String): PrefabResolution? = null

    override fun topLevelNames(): List<String> = emptyList()

    override fun resolveValue(name: String, current: DefaultsEnvironment): PrefabResolution? = null

    override fun valueNames(): List<String> = emptyList()

    override fun resolveActivation(name: String, current: DefaultsEnvironment): PrefabResolution? = null

    override fun activationNames(): List<String> = emptyList()
}
