/*
 * Checks how schema registries are built, both from source text through registryOf and from
 * pre-parsed files through SchemaRegistry.buildFromParsed. It also checks that syntax and registry
 * errors carry a message and a source span, that some problems are only warnings, and how errors
 * and warnings are formatted with line and column. The error helper relies on sources being named
 * "s<index>.xdcl". It maps an error's document name back to the source text and slices the
 * reported span. Two shared schemas, base and app, exercise packages, imports, traits, refinement
 * aliases, documented union branches and extensions.
 */
package xdcl.schema

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import xdcl.buildSchemas
import xdcl.eval.EvalErrorFormatter
import xdcl.eval.NamedSchema
import xdcl.eval.ParsedNamedSchema
import xdcl.eval.QName
import xdcl.eval.RegistryBuildResult
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.registryOf

class SchemaBuildTest {
    /**
     * The Port alias and the HasPort trait live in their own package, so app must reach them
     * through an import.
     */
    private val base = """
        package shop.base
        /// A port number
        type Port = Int[in 1..65535]
        trait HasPort { port: Port }
    """.trimIndent()

    /**
     * The Endpoint branches carry doc comments, and both Server and Service pull in port through
     * HasPort.
     */
    private val app = """
        package shop.app
        import shop.base

        type Name = String[length > 0]
        type Mode = Symbol[in [:fast, :safe]]
        type Endpoint =
          /// a server
          | Server
          /// a bare name
          | Name

        @HasPort
        record Server {
          host: Name
          tags?: [String]
          weights: [String: Int]
          mode: Mode = :safe
        }

        @HasPort
        template Service {
          service {
            name: Name
            main: Server
          }
        }

        @(Service extension)
        extension Monitoring {
          monitoring { enabled: Bool = true }
        }
    """.trimIndent()

    @Test
    fun buildsRegistryFromTextAndFromParsedFiles() {
        val registry = registryOf(base, app)
        val service = assertNotNull(registry.resolveTemplate("service"))
        // The template's own properties come in declared order and the trait's port comes last.
        assertEquals(listOf("name", "main", "port"), service.rootProperties.map { it.name })
        // The trait property keeps its refinement type, which remembers the alias's qualified name
        // in the base package.
        val port = service.rootProperties.last().type
        assertIs<ResolvedRefinement>(port)
        assertEquals(QName(listOf("shop", "base", "Port")), port.aliasName)
        val server = assertNotNull(registry.resolveRecord(QName(listOf("shop", "app", "Server"))))
        // main's type is the same resolved Server record that a direct lookup returns.
        assertEquals(server, service.rootProperties[1].type)
        assertEquals(listOf("Monitoring"), registry.extensionsFor(service).map { it.qname.last })
        val endpoint = assertIs<ResolvedUnion>(registry.typeAliases().getValue(QName(listOf("shop", "app", "Endpoint"))))
        assertEquals(listOf(listOf("a server"), listOf("a bare name")), endpoint.branchDocs)
        // Rebuilding with CRLF line endings must yield the same branch docs, so carriage returns
        // do not leak into doc text.
        val crlf = registryOf(base, app.replace("\n", "\r\n")).typeAliases().getValue(QName(listOf("shop", "app", "Endpoint")))
        assertEquals(endpoint.branchDocs, assertIs<ResolvedUnion>(crlf).branchDocs)
        assertEquals(emptyList(), registry.warnings())

        // The parsed files are named p0 and p1, which later become the keys of the source maps.
        val parsed = listOf(base, app).mapIndexed { i, text -> assertNotNull(ParsedNamedSchema.parse(NamedSchema("p$i", text))) }
        val fromParsed = assertIs<RegistryBuildResult.Built>(SchemaRegistry.buildFromParsed(parsed)).registry
        assertEquals(listOf("service"), fromParsed.knownTemplateRootNames())
        assertEquals(setOf("p0", "p1"), fromParsed.schemaSourceMaps().keys)
        // A syntax error makes parse return null instead of throwing.
        assertNull(ParsedNamedSchema.parse(NamedSchema("bad", "record {")))
    }

    /** Builds [schemas], expecting one error; returns its message and the source text it spans. */
    private fun error(vararg schemas: String): Pair<String, String> {
        // single() fails the test unless the build reports exactly one error.
        val e = assertIs<RegistryBuildResult.Errors>(buildSchemas(*schemas)).errors.single()
        // Turns a document name such as "s1.xdcl" into index 1 of the given schemas.
        val source = schemas[e.documentName.removePrefix("s").removeSuffix(".xdcl").toInt()]
        // endLoc is exclusive, as substring expects.
        return e.message to source.substring(e.loc, e.endLoc)
    }

    @Test
    fun syntaxErrorsCarryMessageAndSpan() {
        // The span covers just the unexpected token.
        assertEquals("expected ':' after property name, found 'Int'" to "Int", error("record R { a Int }"))
        // An unterminated string's span runs from its opening quote to the end of the text.
        assertEquals("unterminated string literal" to "\"abc }", error("record R { a: String = \"abc }"))
        val (badPredicate, span) = error("record R { a: Int[foo] }")
        assertTrue(badPredicate.startsWith("expected a predicate"), badPredicate)
        assertEquals("foo", span)
        assertEquals(
            "expected a comparison operator or 'in' after 'length', found '3'" to "3",
            error("record R { a: String[length 3] }"),
        )
        // An extension marker before a record is rejected, and the span covers only the marker.
        assertEquals(
            "'@(… extension)' is only allowed before 'extension'" to "@(T extension)",
            error("trait T {}\n@(T extension) record R {}"),
        )
    }

    @Test
    fun registryErrorsCarryMessageAndSpan() {
        assertEquals("unresolved reference 'Nope'" to "Nope", error("record R { a: Nope }"))
        assertEquals("imported package 'x.y' is not defined" to "import x.y", error("import x.y\nrecord R {}"))
        // The cycle's span is the first alias in the cycle.
        assertEquals("type alias 'A' has a cycle: A → B → A" to "type A = B", error("type A = B\ntype B = A"))
        // The span is the second declaration, and the message points to the first one as
        // s0.xdcl:1:1.
        assertEquals(
            "duplicate declaration of 'R'; first declared at s0.xdcl:1:1" to "record R {}",
            error("record R { a: Int }", "record R {}"),
        )
        // Template root names must be unique across packages, not just within one package.
        assertEquals(
            "duplicate template root name 'svc'; already the root of template 'a.A'" to "svc",
            error("package a\ntemplate A { svc { x: Int } }", "package b\ntemplate B { svc { y: Int } }"),
        )
        // The span covers the record's whole declaration, including its trait annotation.
        assertEquals(
            "property 'a' declared in both record 'R' and trait 'T'" to "@T record R { a: String }",
            error("trait T { a: Int }\n@T record R { a: String }"),
        )
        assertEquals(
            "comparison literal type mismatch: expected Int, got String" to "\"x\"",
            error("record R { a: Int[> \"x\"] }"),
        )
        // The regex is compiled when the registry is built, and the regex engine's own description
        // ends the message.
        assertEquals("invalid regex pattern: Unclosed group" to "\"(\"", error("record R { a: String[matches \"(\"] }"))
        // A default value is checked against its refinement, and the span is the default literal
        // alone.
        val (violation, span) = error("record R { a: Int[in 1..5] = 9 }")
        assertTrue("does not satisfy refinement" in violation && "in 1..5" in violation, violation)
        assertEquals("9", span)
        // An extension root name may not reuse an existing property of its template.
        assertEquals(
            "extension 'E' rootName 'x' conflicts with property 'x' on template 'A'",
            error("template A { a { x: Int } }\n@(A extension) extension E { x { y: Int } }").first,
        )
    }

    @Test
    fun warnsOnDuplicateImportsAndCollidingExtensionRoots() {
        // A duplicate import is a warning, not an error, so the registry still builds.
        val imports = registryOf("package p\nimport q\nimport q\nrecord R {}", "package q\nrecord S {}")
        val importWarning = imports.warnings().single()
        assertEquals("duplicate import of package 'q'; first imported at s0.xdcl:2:1", importWarning.message)
        // "package p\n" takes offsets 0–9 and "import q\n" takes 10–18, so the second import
        // starts at 19.
        assertEquals(19, importWarning.loc)

        // Two extensions declare the same root name, e, for template A.
        val colliding = registryOf(
            "trait T {}\n@T template A { a { x: Int } }\n" +
                "@(T extension) extension E1 { e { y: Int } }\n@(T extension) extension E2 { e { z: Int } }",
        )
        val message = colliding.warnings().single().message
        assertTrue(message.startsWith("in template 'A': extensions 'E1' and 'E2'") && "root name 'e'" in message, message)
        // When extension root names collide, neither extension applies.
        assertEquals(emptyList(), colliding.extensionsFor(colliding.resolveTemplate("a")!!))
    }

    @Test
    fun formatsSchemaErrorsAndWarningsWithDocumentLineAndColumn() {
        val errors = assertIs<RegistryBuildResult.Errors>(buildSchemas("record R {\n  a: Nope\n}"))
        val text = EvalErrorFormatter.formatSchemaErrors(errors.errors, errors.schemaSourceMaps)
        assertTrue(text.startsWith("s0.xdcl:2:6:") && text.trimEnd().endsWith("unresolved reference 'Nope'"), text)

        // p and q import each other, and that alone is no error. The second document's duplicate
        // import is indented one space, hence column 2.
        val built = buildSchemas("package p\nimport q\nimport q", "package q\nimport p\n\n import p")
        val registry = assertIs<RegistryBuildResult.Built>(built).registry
        val lines = EvalErrorFormatter.formatWarnings(registry.warnings(), built.schemaSourceMaps).lines()
        // The formatted text ends with a newline, so the last split line is empty.
        assertEquals(listOf("s0.xdcl:3:1:", "s1.xdcl:4:2:", ""), lines.map { it.substringBefore("duplicate").trimEnd() })
    }
}
