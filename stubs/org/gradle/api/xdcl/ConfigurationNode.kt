// A plain stand-in for the Gradle host's `org.gradle.api.xdcl` API, which no registry serves:
// only the members the xdcl library calls or implements.
package org.gradle.api.xdcl

import java.util.Optional

/** A read-only view of one configuration value. */
interface ConfigurationNode {
    fun field(name: String): ConfigurationNode

    fun findField(name: String): Optional<ConfigurationNode>

    fun asInt(): Int

    fun asBool(): Boolean

    fun asString(): String

    fun asFloat(): Double

    fun <T> asList(element: NodeMapper<T>): List<T>

    fun <K, V> asMap(keyFn: NodeMapper<K>, valueFn: NodeMapper<V>): Map<K, V>

    /** The name of the branch the value resolved to. */
    fun resolvedBranch(): String
}
