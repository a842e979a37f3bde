package xdcl.gradle.reaction

import java.util.Optional
import org.gradle.api.xdcl.Facade
import org.gradle.api.xdcl.Reaction
import org.gradle.api.xdcl.ReactionScope
import xdcl.eval.EffectiveAssociation
import xdcl.eval.EffectiveContainerContribution
import xdcl.eval.EffectiveDefaultsEntry
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveRecord
import xdcl.eval.EffectiveSequence
import xdcl.eval.EffectiveValue
import xdcl.eval.ExtensibleScope
import xdcl.eval.QName

/**
 * The dispatch function walks an [EffectiveDefinition] depth-first. Each facade-backed record at any depth is projected
 * into its typed `Facade` via [binder] and every matched reaction fires with it — so a
 * facade-backed record inside a reacted nested record fires too. A reaction matches a record when it
 * is registered for the record's facade class or any of that class's superclasses or interfaces.
 *
 * **Poison stops the push**: poisoned values are not descended into.
 *
 * **Upward visibility is the walk stack.** At any node the walk knows its ancestor chain, and the
 * [ReactionScope] it hands the reaction reads ONLY that chain: `ancestor(type)` asks for the nearest
 * ancestor projecting to a facade assignable to `type`; `ancestors()` is the raw list of projected
 * ancestors, nearest first.
 *
 * **Never silent.** A directly fired record with NO matching reaction is reported through
 * [onUnhandled].
 */
class ReactionDispatcher(private val registry: ReactionRegistry, internal val binder: FacadeBinder,
        private val onUnhandled: (QName, Any?) -> Unit) {

    /** Fires every reaction registered for [definition]'s facade-backed nodes, on its record. */
    fun dispatch(context: Any, definition: EffectiveDefinition) {
        Walk(registry.reactionsByFacadeFor(context), context).apply {
            fire(definition.record)
            walkChildren(definition.record)
        }
    }

    /**
     * One depth-first descent — the walk stack IS the ancestor chain, so it lives in this object
     * (a `private val ancestors` beside its methods), not a parameter threaded through them.
     *
     * [matchedByFacade] memoizes the reaction set per facade class, so the superclass/interface walk
     * runs once per facade class.
     */
    private inner class Walk(private val reactions: Map<Class<*>, List<Reaction<*, *>>>, private val context: Any) {
        /**
         * Holds only the records whose children are being walked. A record is pushed after it
         * fires, so its own scope starts at its parent.
         */
        private val ancestors = ArrayDeque<EffectiveRecord>()
        /**
         * This memo lives in the Walk, so it is rebuilt on every dispatch call.
         */
        private val matchedByFacade = HashMap<Class<*>, List<Reaction<*, *>>>()

        /** Walks [record]'s properties and its active extension records. */
        fun walkChildren(record: EffectiveRecord) {
            ancestors.addLast(record)
            for (property in record.properties) walkValue(property.value)
            // Extensions go through fire, not fireRecord, so an unmatched extension is reported
            // while an unmatched property record is not.
            for (extension in record.activeExtensions) {
                fire(extension.record)
                walkChildren(extension.record)
            }
            ancestors.removeLast()
        }

        private fun walkValue(value: EffectiveValue) {
            when (value) {
                is EffectiveRecord -> {
                    fireRecord(value)
                    walkChildren(value)
                }
                is EffectiveSequence -> value.values.forEach(::walkValue)
                is EffectiveAssociation -> value.values.forEach { entry -> if (entry != null) walkValue(entry) }
                // primitives, poison and defaults markers carry no values to dispatch through (poison STOPS the push)
                is EffectivePrimitive, is EffectivePoison, is EffectiveDefaultsEntry -> Unit
                // container contributions are not dispatched
                is EffectiveContainerContribution -> Unit
            }
        }

        /** Fires reactions for a directly fired [node], reporting it through [onUnhandled] if none match. */
        fun fire(node: EffectiveRecord) = fireAt(node, warnOnMiss = true)

        /** A node reached only by descending the tree — an unmatched one is not reported. */
        private fun fireRecord(node: EffectiveRecord) = fireAt(node, warnOnMiss = false)

        private fun fireAt(node: EffectiveRecord, warnOnMiss: Boolean) {
            // A record whose type is not an ExtensibleScope has no qname, so it is skipped without
            // being reported, even when fired directly.
            val qname = qnameOf(node) ?: return
            // With no reactions for this context, the binder is not consulted, and every directly
            // fired record is reported.
            val facadeClass = if (reactions.isEmpty()) null else binder.facadeClassFor(qname)
            val matched = facadeClass?.let(::matchedReactionsFor)
            if (facadeClass == null || matched.isNullOrEmpty()) {
                if (warnOnMiss) onUnhandled(qname, context)
                return
            }
            // One projection is shared by every matched reaction of this node.
            val data = binder.project(facadeClass, EffectiveValueNode(node))
            // The scope copies the stack now, so it still holds this chain after the walk moves
            // on. Ancestor facades are projected again on each lookup.
            val scope = scopeOf()
            for (reaction in matched) @Suppress("UNCHECKED_CAST") (reaction as Reaction<Any, Any>).on(data, context, scope)
        }

        /**
         * The reactions bound to [facadeClass] OR any of its superclasses/interfaces, collected
         * breadth-first with each type visited once; `Object` itself is not visited.
         */
        private fun matchedReactionsFor(facadeClass: Class<*>): List<Reaction<*, *>> = matchedByFacade.getOrPut(facadeClass) {
            val matched = ArrayList<Reaction<*, *>>()
            val seen = HashSet<Class<*>>()
            val queue = ArrayDeque<Class<*>>()
            // Breadth-first from the facade class, so its own reactions come before a superclass's
            // or interface's. The seen set keeps an interface reached by two paths, e.g. through
            // the class and through its superclass, from adding its reactions twice.
            queue.add(facadeClass)
            while (queue.isNotEmpty()) {
                val t = queue.removeFirst()
                if (!seen.add(t)) continue
                reactions[t]?.let { matched += it }
                // Object is never queued from a superclass, so reactions registered for it do not
                // match subclasses.
                t.superclass?.takeIf { it != Any::class.java }?.let(queue::add)
                queue.addAll(t.interfaces)
            }
            matched
        }

        /** The [ReactionScope] over the current walk stack — ancestors nearest-enclosing first. */
        private fun scopeOf(): ReactionScope {
            val nearestFirst = ancestors.toList().asReversed() // [parent, grandparent, …]
            return object : ReactionScope {
                @Suppress("UNCHECKED_CAST")
                override fun <A> ancestor(facadeType: Class<A>): Optional<A> {
                    for (record in nearestFirst) {
                        val facadeClass = facadeOrNull(record) ?: continue
                        if (facadeType.isAssignableFrom(facadeClass)) {
                            return Optional.of(binder.project(facadeClass, EffectiveValueNode(record))) as Optional<A>
                        }
                    }
                    return Optional.empty<Facade>() as Optional<A>
                }

                override fun ancestors(): List<*> {
                    val out = ArrayList<Facade>()
                    for (record in nearestFirst) {
                        // Ancestors without a facade are skipped, so a list index is not the
                        // ancestor's depth.
                        val facadeClass = facadeOrNull(record) ?: continue
                        out += binder.project(facadeClass, EffectiveValueNode(record))
                    }
                    return out
                }
            }
        }

        private fun facadeOrNull(record: EffectiveRecord): Class<out Facade>? = qnameOf(record)?.let(binder::facadeClassFor)
    }

    private fun qnameOf(record: EffectiveRecord): QName? = (record.type as? ExtensibleScope)?.qname
}
