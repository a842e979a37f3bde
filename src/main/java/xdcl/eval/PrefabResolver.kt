package xdcl.eval

/**
 * Resolves an include reference that names a prefab. Top-level, value-level and
 * activation-level names are resolved separately.
 */
interface PrefabResolver {
    /** The top-level target for [name]. */
    fun resolveTopLevel(name: String): PrefabResolution?
    fun topLevelNames(): List<String>

    /**
     * The value-level target for [name], evaluated under [current].
     */
    fun resolveValue(name: String, current: DefaultsEnvironment): PrefabResolution?
    fun valueNames(): List<String>

    /**
     * The activation-level target for [name], evaluated under [current].
     */
    fun resolveActivation(name: String, current: DefaultsEnvironment): PrefabResolution?
    fun activationNames(): List<String>

    /**
     * The target for [name] referenced in a rule head; by default nothing
     * resolves.
     */
    fun resolveRuleHead(name: String): PrefabResolution? = null
}

/** Resolver that knows no prefabs: every lookup misses and every name list is empty. */
val noPrefabs: PrefabResolver = object : PrefabResolver {
    // Null is a miss: unlike WrongKind, it means no prefab by that name is known.
    override fun resolveTopLevel(name: String): PrefabResolution? = null

    override fun topLevelNames(): List<String> = emptyList()

    // The environment is ignored, so the miss is the same under any environment.
    override fun resolveValue(name: String, current: DefaultsEnvironment): PrefabResolution? = null

    override fun valueNames(): List<String> = emptyList()

    override fun resolveActivation(name: String, current: DefaultsEnvironment): PrefabResolution? = null

    // resolveRuleHead keeps the interface default, which also returns null.
    override fun activationNames(): List<String> = emptyList()
}
