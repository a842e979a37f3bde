// A plain stand-in for the Gradle host's `org.gradle.api.xdcl` API, which no registry serves:
// only the members the xdcl library calls or implements.
package org.gradle.api.xdcl

/** Marker of a typed facade a configuration record projects to. */
interface Facade
