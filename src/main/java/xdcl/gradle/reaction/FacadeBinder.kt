package xdcl.gradle.reaction

import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade
import xdcl.eval.QName

/**
 * The facade binding the reaction walk needs. A binding miss (`null`) means the type has no
 * facade: the walk fires no reactions for it, and reports it only where it was fired directly.
 */
interface FacadeBinder {
    /** The facade class declared for [qname], or `null` if it has no facade. */
    fun facadeClassFor(qname: QName): Class<out Facade>?

    /** Projects the effective [node] into the facade instance of [facadeClass]. */
    fun project(facadeClass: Class<out Facade>, node: ConfigurationNode): Facade
}
