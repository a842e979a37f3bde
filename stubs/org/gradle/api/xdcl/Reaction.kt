// A plain stand-in for the Gradle host's `org.gradle.api.xdcl` API, which no registry serves:
// only the members the xdcl library calls or implements.
package org.gradle.api.xdcl

/** Reacts to a projected facade [F] in a context [C]. */
interface Reaction<F, C> {
    fun on(data: F, context: C, scope: ReactionScope)
}
