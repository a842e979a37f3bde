/*
 * Checks that ReactionDispatcher walks an evaluated definition, projects records to facades
 * through a FacadeBinder, and fires each registered reaction whose facade type and context type
 * both match. The binder maps a record's last qname segment to a facade class. dispatcher()
 * registers three reactions that append to log, and its unhandled callback appends to unhandled.
 * The first test checks firing order, ancestor scopes and unhandled reporting for String and
 * non-String contexts. The second test rewrites the record tree with poisoned values to show that
 * they are skipped during the walk but throw when read, and that an out-of-range Int throws rather
 * than wrapping.
 */
package xdcl.gradle

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade
import org.gradle.api.xdcl.NodeMapper
import org.gradle.api.xdcl.Reaction
import org.gradle.api.xdcl.ReactionScope
import xdcl.block
import xdcl.config
import xdcl.eval.CleanMapEntry
import xdcl.eval.EffectiveComposedMap
import xdcl.eval.EffectiveDefinition
import xdcl.eval.EffectiveMap
import xdcl.eval.EffectivePoison
import xdcl.eval.EffectivePrimitive
import xdcl.eval.EffectiveRecord
import xdcl.eval.PoisonContributor
import xdcl.eval.PoisonedMapEntry
import xdcl.eval.PrimitiveValue
import xdcl.eval.QName
import xdcl.evaluate
import xdcl.gradle.reaction.FacadeBinder
import xdcl.gradle.reaction.ReactionDispatcher
import xdcl.gradle.reaction.ReactionRegistry
import xdcl.list
import xdcl.map
import xdcl.registryOf
import xdcl.set
import xdcl.str

private interface Endpoint : Facade { val host: String }
private data class ServerFacade(override val host: String, val port: Int) : Endpoint
private class ServiceFacade(val node: ConfigurationNode) : Facade

class ReactionDispatcherTest {
    /**
     * Only "Service" and "Server" get a facade class; Plain, Monitoring and any other record get
     * null. project reads host and port eagerly, so projecting a Server materializes its port
     * through asInt.
     */
    private val binder = object : FacadeBinder {
        override fun facadeClassFor(qname: QName): Class<out Facade>? = when (qname.last) {
            "Service" -> ServiceFacade::class.java
            "Server" -> ServerFacade::class.java
            else -> null
        }

        override fun project(facadeClass: Class<out Facade>, node: ConfigurationNode): Facade =
            if (facadeClass == ServiceFacade::class.java) ServiceFacade(node)
            else ServerFacade(node.field("host").asString(), node.field("port").asInt())
    }

    /**
     * Wraps a lambda as a NodeMapper so asList and asMap calls stay one-liners.
     */
    private fun <T> mapper(f: (ConfigurationNode) -> T) = object : NodeMapper<T> {
        override fun map(node: ConfigurationNode): T = f(node)
    }

    /**
     * Wraps a lambda as a Reaction, so each registration below is a single expression.
     */
    private fun <F, C> reaction(f: (F, C, ReactionScope) -> Unit) = object : Reaction<F, C> {
        override fun on(data: F, context: C, scope: ReactionScope) = f(data, context, scope)
    }

    /**
     * The config sets every optional field once, so a Server turns up in each nesting shape: main
     * with a nested backup, inside a non-facade Plain, as a list element and as a map value. Each
     * of these Servers omits port, so it takes the default 80.
     */
    private fun definition(): EffectiveDefinition {
        val registry = registryOf(
            """
            record Server { host: String  port: Int = 80  backup?: Server }
            record Plain { inner: Server }
            template Service { service { name: String  main: Server  plain?: Plain  servers?: [Server]  byName?: [String: Server] } }
            @(Service extension)
            extension Monitoring { monitoring { enabled: Bool = true } }
            """.trimIndent(),
        )
        val result = evaluate(
            registry,
            config(
                "service", "name" set str("svc"),
                "main" set block("host" set str("h"), "backup" set block("host" set str("h2"))),
                "plain" set block("inner" set block("host" set str("x"))),
                "servers" set list(block("host" set str("a"))),
                "byName" set map(str("k") to block("host" set str("b"))),
                "monitoring" set block(),
            ),
        )
        // Asserting on the errors first makes a failed evaluation show its messages instead of
        // failing on the `!!` below.
        assertEquals(emptyList(), result.errors)
        return result.definition!!
    }

    /**
     * Both lists live across dispatcher() calls within one test, so the second dispatch in the
     * first test appends to entries left by the first.
     */
    private val log = ArrayList<String>()
    private val unhandled = ArrayList<String>()

    private fun dispatcher(): ReactionDispatcher {
        val reactions = ReactionRegistry()
        // Context type Any makes this reaction fire for every context. It logs the nearest
        // Endpoint ancestor's host, or "-" when there is none, and the ancestor chain nearest
        // first. The cast assumes any ancestor that is not an Endpoint is a ServiceFacade.
        reactions.register(Endpoint::class.java, Any::class.java, reaction<Endpoint, Any> { f, _, scope ->
            val nearest = scope.ancestor(Endpoint::class.java).map { it.host }.orElse("-")
            val chain = scope.ancestors().map { (it as? Endpoint)?.host ?: (it as ServiceFacade).node.field("name").asString() }
            log += "${f.host}:${(f as ServerFacade).port} nearest=$nearest chain=$chain"
        })
        // Context type String means this fires only for String contexts. With Any() as context the
        // Service record gets no reaction at all.
        reactions.register(ServiceFacade::class.java, String::class.java, reaction<ServiceFacade, String> { f, ctx, scope ->
            val node = f.node
            val servers = node.field("servers").asList(mapper { it.field("host").asString() })
            val byName = node.field("byName").asMap(mapper { it.asString() }, mapper { it.field("host").asString() })
            log += "$ctx ${node.resolvedBranch()} ${node.field("name").asString()} $servers $byName " +
                "${node.findField("absent").isPresent} ${scope.ancestors()}"
        })
        // No test passes a Number context, so "number" is never expected in the log.
        reactions.register(ServerFacade::class.java, Number::class.java, reaction<ServerFacade, Number> { _, _, _ -> log += "number" })
        return ReactionDispatcher(reactions, binder) { qname, ctx -> unhandled += "$qname@$ctx" }
    }

    @Test
    fun firesMatchingReactionsDepthFirstWithTheAncestorScopeAndReportsUnhandledDirectRecords() {
        val definition = definition()
        // Expected order is parent before children, with main's backup before plain. h2's nearest
        // Endpoint is its parent h. The Plain record has no facade, so x sees only svc. Service
        // itself has no ancestors, hence "[]", and a missing field gives false.
        dispatcher().dispatch("ctx", definition)
        assertEquals(
            listOf(
                "ctx Service svc [a] {k=b} false []",
                "h:80 nearest=- chain=[svc]",
                "h2:80 nearest=h chain=[h, svc]",
                "x:80 nearest=- chain=[svc]",
                "a:80 nearest=- chain=[svc]",
                "b:80 nearest=- chain=[svc]",
            ),
            log,
        )
        // Monitoring has no facade class and is reported. The facade-less Plain record is nested
        // rather than direct, so it is not reported.
        assertEquals(listOf("Monitoring@ctx"), unhandled)

        log.clear()
        // With a non-String context, Service matches no reaction and is reported as unhandled, yet
        // its five Servers are still visited. drop(1) skips the Monitoring entry left by the first
        // dispatch.
        dispatcher().dispatch(Any(), definition)
        assertEquals(listOf("Service", "Monitoring"), unhandled.drop(1).map { it.substringBefore('@') })
        assertEquals(5, log.size)
    }

    @Test
    fun poisonedValuesAreNotDescendedIntoAndFailLoudlyWhenMaterialized() {
        val definition = definition()
        val contributors = listOf(PoisonContributor("one"), PoisonContributor("two"))
        val root = definition.record
        // main becomes a poison with two contributors. byName becomes a composed map that holds a
        // poisoned entry under key "p" next to the original clean entry.
        val poisoned = root.copy(properties = root.properties.map { p ->
            when (p.name) {
                "main" -> p.copy(value = EffectivePoison(contributors, "conflicting defaults", p.type, -1, -1))
                "byName" -> (p.value as EffectiveMap).entries.single().let { e ->
                    p.copy(value = EffectiveComposedMap(
                        listOf(PoisonedMapEntry((e.key as EffectivePrimitive).copy(value = PrimitiveValue.Str("p")), contributors, "d"), CleanMapEntry(e.key, e.value, null)),
                        emptyList(), p.type, -1, -1,
                    ))
                }
                else -> p
            }
        })
        val failures = ArrayList<String>()
        val reactions = ReactionRegistry()
        // This reaction logs only hosts, so the log shows which Servers the walk reached.
        reactions.register(Endpoint::class.java, Any::class.java, reaction<Endpoint, Any> { f, _, _ -> log += f.host })
        // Both reads run inside the reaction and their messages are collected, so the dispatch
        // itself completes.
        reactions.register(ServiceFacade::class.java, Any::class.java, reaction<ServiceFacade, Any> { f, _, _ ->
            failures += assertFailsWith<IllegalStateException> { f.node.field("main") }.message!!
            failures += assertFailsWith<IllegalStateException> {
                f.node.field("byName").asMap(mapper { it.asString() }, mapper { it })
            }.message!!
        })
        ReactionDispatcher(reactions, binder) { _, _ -> }.dispatch("ctx", definition.copy(record = poisoned))
        // Neither h nor its backup h2 appears, because the poisoned main is not descended into.
        // The clean map entry b is still visited and the poisoned key is skipped.
        assertEquals(listOf("x", "a", "b"), log)
        // Each message names both contributors in declared order.
        assertTrue(failures[0].contains("poisoned value (one vs two)"), failures[0])
        assertTrue(failures[1].contains("poisoned key (one vs two)"), failures[1])

        // An Int past the host's Int range fails instead of wrapping around.
        val main = root.properties.single { it.name == "main" }
        // 5_000_000_000 is above Int.MAX_VALUE (2_147_483_647), so the port cannot fit the
        // facade's Int.
        val bigPort = (main.value as EffectiveRecord).let { r -> r.copy(properties = r.properties.map { q ->
            if (q.name == "port") q.copy(value = EffectivePrimitive(PrimitiveValue.Int(5_000_000_000), q.type, -1, -1)) else q }) }
        // A no-op Endpoint reaction is enough to make the binder project the Server, which calls
        // asInt on the oversized port.
        val endpoints = ReactionRegistry().apply { register(Endpoint::class.java, Any::class.java, reaction<Endpoint, Any> { _, _, _ -> }) }
        assertFailsWith<ArithmeticException> {
            ReactionDispatcher(endpoints, binder) { _, _ -> }.dispatch("ctx", definition.copy(record = root.copy(properties = listOf(main.copy(value = bigPort)))))
        }
    }
}
