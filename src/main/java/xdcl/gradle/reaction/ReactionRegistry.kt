package xdcl.gradle.reaction

import org.gradle.api.xdcl.Facade
import org.gradle.api.xdcl.Reaction

/**
 * The reactions the dispatch walk fires, registered per facade class for the kind of context
 * they apply to. The dispatcher fires those of the record's own facade class first, then those of
 * its superclasses and interfaces, breadth-first; within one class, registration order is firing order.
 */
class ReactionRegistry {
    private data class Registration(val facadeClass: Class<*>, val contextClass: Class<*>, val reaction: Reaction<*, *>)

    private val registrations = ArrayList<Registration>()

    /** Registers [reaction] for records projecting to [facadeClass], in every context that is a [contextClass]. */
    fun <F : Facade, C : Any> register(facadeClass: Class<F>, contextClass: Class<C>, reaction: Reaction<in F, in C>) {
        registrations += Registration(facadeClass, contextClass, reaction)
    }

    /** The reactions that apply to [context], keyed by the facade class they were registered for. */
    fun reactionsByFacadeFor(context: Any): Map<Class<*>, List<Reaction<*, *>>> =
        registrations.filter { it.contextClass.isInstance(context) }.groupBy({ it.facadeClass }, { it.reaction })
}
