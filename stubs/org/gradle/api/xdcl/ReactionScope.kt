// A plain stand-in for the Gradle host's `org.gradle.api.xdcl` API, which no registry serves:
// only the members the xdcl library calls or implements.
package org.gradle.api.xdcl

import java.util.Optional

/** What a firing reaction sees above its record: the projected ancestors, nearest first. */
interface ReactionScope {
    /** The nearest ancestor projecting to a facade assignable to [facadeType]. */
    fun <A> ancestor(facadeType: Class<A>): Optional<A>

    /** All projected ancestors, nearest first. */
    fun ancestors(): List<*>
}
