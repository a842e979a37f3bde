package xdcl.eval

/**
 * The outcome of resolving an include reference to a prefab: the prefab's
 * evaluation target, a wrong-kind result, or a poisoned result.
 */
sealed interface PrefabResolution {
    /** A known prefab: its [target] under [environment]. */
    data class Found(
        val target: ExtensibleScope,
        val environment: DefaultsEnvironment,
        val prefabName: String,
    ) : PrefabResolution

    /** A known name referenced as the wrong kind. */
    data class WrongKind(val kindLabel: String, val scopeName: String) : PrefabResolution

    /**
     * A prefab target whose own evaluation poisoned; the contributors locate
     * the poison.
     */
    data class Poisoned(
        val contributors: List<PoisonContributor>,
        val detail: String,
    ) : PrefabResolution
}
