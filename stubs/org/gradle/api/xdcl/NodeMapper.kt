// A plain stand-in for the Gradle host's `org.gradle.api.xdcl` API, which no registry serves:
// only the members the xdcl library calls or implements.
package org.gradle.api.xdcl

/** Maps one configuration node to a [T]. */
interface NodeMapper<T> {
    fun map(node: ConfigurationNode): T
}
