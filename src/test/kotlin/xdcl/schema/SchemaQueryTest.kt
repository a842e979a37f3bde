/*
 * Checks the registry's query methods against one shared schema. It covers listing declarations,
 * extension applicability and the messages that explain why an extension does not apply, picking a
 * union branch from a set of keys, and detecting recursive records. The registry is built once per
 * test instance, and its server and client templates are resolved by root name.
 */
package xdcl.schema

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import xdcl.eval.QName
import xdcl.eval.ResolvedUnion
import xdcl.registryOf

class SchemaQueryTest {
    /**
     * No package is declared, so every qname is a single segment. Metrics applies to Server
     * through trait T, Retry targets Client directly, and Audit needs trait U, which no template
     * declares. Circle and Ring share radius. Node refers to itself directly, while A and B refer
     * to each other through a map value and a union branch.
     */
    private val registry = registryOf(
        """
        trait T {}
        trait U {}
        @T template Server { server { port: Int  shape?: Shape } }
        template Client { client { url: String } }
        @(T extension) extension Metrics { metrics { on: Bool } }
        @(Client extension) extension Retry { retry { count: Int } }
        @(U extension) extension Audit { audit { level: Int } }
        type Shape = Circle | Square | Ring
        record Circle { radius: Float }
        record Square { side: Float }
        record Ring { radius: Float  width: Float }
        record Node { children: [Node] }
        record A { bs: [String: B] }
        record B { a?: Shape | A }
        """.trimIndent(),
    )

    /**
     * Looks up a record by its one-segment qname; `!!` fails the test if the name is missing.
     */
    private fun record(name: String) = registry.resolveRecord(QName(listOf(name)))!!
    private val server = registry.resolveTemplate("server")!!
    private val client = registry.resolveTemplate("client")!!

    @Test
    fun answersTheMainQueries() {
        // Every listing comes back sorted by name, not in declaration order; Server, for example,
        // is declared before Client.
        assertEquals(listOf("client", "server"), registry.knownTemplateRootNames())
        assertEquals(listOf("Client", "Server"), registry.allTemplates().map { it.qname.last })
        assertEquals(listOf("A", "B", "Circle", "Node", "Ring", "Square"), registry.allRecords().map { it.qname.last })
        assertEquals(listOf("T", "U"), registry.allTraits().map { it.qname.last })
        assertEquals(listOf("Audit", "Metrics", "Retry"), registry.allExtensions().map { it.qname.last })
        assertEquals(listOf("audit", "metrics", "retry"), registry.knownExtensionRootNames())
        assertEquals(setOf(QName(listOf("Shape"))), registry.typeAliases().keys)
        // Records and traits are listed, but templates, extensions and the Shape alias are not.
        assertEquals(listOf("A", "B", "Circle", "Node", "Ring", "Square", "T", "U"), registry.knownForTypeNames())
        // Rule head names include root names, type names and traits, while the concrete set leaves
        // out traits.
        assertTrue(registry.knownRuleHeadNames().containsAll(listOf("server", "Server", "metrics", "Metrics", "T")))
        assertFalse("T" in registry.knownConcreteRuleHeadNames())
        assertEquals(listOf("Metrics"), registry.extensionsFor(server).map { it.qname.last })
        assertEquals(listOf("Retry"), registry.extensionsFor(client).map { it.qname.last })
        // resolveTemplate takes a root name, so the type name Server finds nothing.
        assertNull(registry.resolveTemplate("Server"))
        // A near-miss name gets a suggestion taken from the template's properties.
        assertEquals("unknown property 'prot'; did you mean 'port'?", registry.unknownPropertyMessage("prot", server))
    }

    @Test
    fun explainsWhyAnExtensionDoesNotApply() {
        // The message names the template the extension is limited to.
        assertEquals(
            "unknown property 'retry'; extension 'Retry' is only applicable to template 'Client'",
            registry.unknownPropertyMessage("retry", server),
        )
        val onTrait = registry.unknownPropertyMessage("metrics", client)
        // The message names the trait the extension requires and the template lacks.
        assertTrue(onTrait.startsWith("unknown property 'metrics'; extension 'Metrics'") && "requires trait 'T'" in onTrait, onTrait)
        val audit = registry.findExtensionsByRootName("audit").single()
        assertEquals(
            "extension 'Audit' requires trait 'U' which template 'Client' does not declare",
            registry.applicabilityFailureReason(audit, client),
        )
        // null means the extension applies to the template.
        assertNull(registry.extensionApplicabilityError(registry.findExtensionsByRootName("retry").single(), client))

        // These extensions carry no applicability annotation, yet the message still reports the
        // root-name clash with each declaration's location.
        val colliding = registryOf(
            "template A { a { x: Int } }\nextension E1 { e { y: Int } }\nextension E2 { e { z: Int } }",
        )
        assertEquals(
            "extension 'e' is invalid: 'E1' (at s0.xdcl:2:1) and 'E2' (at s0.xdcl:3:1) both declare this root name",
            colliding.unknownPropertyMessage("e", colliding.resolveTemplate("a")!!),
        )
    }

    @Test
    fun selectsTheOnlyRecordBranchAcceptingTheKeys() {
        // A branch is chosen only if it alone accepts every key. radius fits both Circle and Ring,
        // a tie, and no branch has both radius and side, so both give null.
        val shape = assertIs<ResolvedUnion>(registry.typeAliases().getValue(QName(listOf("Shape"))))
        assertEquals(record("Ring"), registry.selectUniqueBestRecordBranch(shape, setOf("width")))
        assertEquals(record("Square"), registry.selectUniqueBestRecordBranch(shape, setOf("side")))
        assertNull(registry.selectUniqueBestRecordBranch(shape, setOf("radius")), "tie between Circle and Ring")
        assertNull(registry.selectUniqueBestRecordBranch(shape, setOf("radius", "side")), "no branch accepts both")
    }

    @Test
    fun findsSelfReferentialRecords() {
        // A reaches itself through the map value B and B's union branch A. B reaches itself the
        // same way, while Circle refers to no record.
        assertTrue(registry.isSelfReferentialRecord(record("Node")))
        assertTrue(registry.isSelfReferentialRecord(record("A")))
        assertTrue(registry.isSelfReferentialRecord(record("B")))
        assertFalse(registry.isSelfReferentialRecord(record("Circle")))
    }
}
