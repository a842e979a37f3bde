/*
 * Checks the human-facing output of evaluation: the text dump of an effective definition, the
 * rendered config view with its provenance spans, the error formatter's line and column prefixes,
 * and did-you-mean suggestions. The shared fixture evaluates a service body with a defaults
 * environment and a rule resolver. The environment supplies the monitoring extension's level, and
 * the resolver turns every rules entry into a Server entry. As a result, outputs show config,
 * schema default and user default provenance side by side.
 */
package xdcl.eval

import xdcl.*
import xdcl.data.ast.PropertyAssignment
import xdcl.text.SourceMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OutputTest {
    private val schema = """
        record Server { host: String  port: Int }
        record Disk { size: Int }
        type Part = Server | Disk
        template Service { service { name: String  retries: Int = 2  main: Server  part?: Part  tags?: [String]  rules?: [default]  prefabs?: [String: default] } }
        @(Service extension)
        extension Monitoring { monitoring { level: Int } }
    """
    private val registry = registryOf(schema)
    /**
     * resolveTemplate and extensionsFor run during construction, so a schema that breaks either
     * fails every test in the class.
     */
    private val service = registry.resolveTemplate("service")!!
    private val monitoring = registry.extensionsFor(service).single()
    /**
     * Taken from monitoring's level property, declared Int, to type the values built by hand
     * below.
     */
    private val intType = monitoring.rootProperties.single().type
    /**
     * Used both as the provenance of rule-supplied values and as the source of the environment
     * default, so span provenance can be compared with it.
     */
    private val userDefault = Provenance.UserDefault(ScopeKey.Template("service"), "d.xdcl", 10, 15, "user")

    /** Resolves every rule to a `Server` rule setting `port = 5`, documented over three lines. */
    private val rules = DefaultsRuleResolver { _, rule ->
        EffectiveDefaultsEntry(ScopeKey.Record(QName(listOf("Server"))), null, rule.head, rule.loc, rule.endLoc,
            listOf(EffectiveProperty("port", intType, EffectivePrimitive(PrimitiveValue.Int(5), intType, -1, -1), userDefault, -1, -1)),
            rule.loc, rule.endLoc, doc = "Fast\n\nports")
    }

    /** Evaluates a `service` body with [name] and a full set of values; defaults activate `monitoring`. */
    private fun evaluated(name: PropertyAssignment): EffectiveDefinition {
        // The level 7 default is keyed by template, then extension. With it, monitoring appears in
        // the output although the config never mentions it.
        val env = DefaultsEnvironment.of(emptyMap(), emptyList(), perTargetExtensions = mapOf(service to mapOf(monitoring to mapOf(
            "level" to ResolvedDefault(EffectivePrimitive(PrimitiveValue.Int(7), intType, -1, -1), userDefault.source, "d.xdcl", 10, 15, "user")))))
        val file = config("service", name, "main" set block("host" set str("h"), "port" set int(1)), "part" set named("Disk", "size" set int(3)),
            "tags" set list(str("a"), str("b")), "rules" set list(named("Server")))
        // Passing env and rules makes defaults and rule resolution take part, and the helper fails
        // early if any error arises.
        val result = Evaluator.evaluate(registry, file, configSourceMap(), env, rules)
        assertEquals(emptyList(), result.errors)
        return result.definition!!
    }

    @Test
    fun dumpShowsValuesTypesAndProvenance() {
        val definition = evaluated("name" set str("n"))
        // Each line shows a property with its type, value and provenance label. retries comes from
        // the schema default. The rules entry carries the resolver's doc as /// lines, and its
        // port is labelled as a user default. The extension comes last under its own header.
        assertEquals(
            """
            service (template Service)
              name: String = "n" (config)
              retries: Int = 2 (default)
              main: Server (config)
                host: String = "h" (config)
                port: Int = 1 (config)
              part: Part = Disk (config)
                size: Int = 3 (config)
              tags: [String] (config)
                "a"
                "b"
              rules: [default] (config)
                /// Fast
                ///
                /// ports
                [0]: Server (record Server)
                  port: Int = 5 (user default for template service)
              monitoring (extension Monitoring)
                level: Int = 7 (user default for template service)

            """.trimIndent(),
            EffectiveDefinitionDumper.dump(definition),
        )
        val main = definition.record.properties.single { it.name == "main" }
        // dumpProperty prints one property and its children starting at column zero, each line
        // ending in a newline.
        assertEquals("main: Server (config)\n  host: String = \"h\" (config)\n  port: Int = 1 (config)\n", EffectiveDefinitionDumper.dumpProperty(main))

        // Rules written as op records dump and render as the rules they fold to.
        val composed = Evaluator.evaluate(registry, config("service", "name" set str("n"), "main" set block("host" set str("h"), "port" set int(1)),
            "rules" set block("append" set list(named("Server"))), "prefabs" set block("put" set map(str("web") to named("Server"), doc = "Web"))),
            configSourceMap(), defaultsRuleResolver = rules).definition!!
        val dumped = EffectiveDefinitionDumper.dump(composed)
        // The put entry's doc Web is dumped on its own line directly above its key, at the entry's
        // indentation.
        assertTrue("[0]: Server (record Server)" in dumped && "/// Web\n    \"web\": Server (record Server)" in dumped, dumped)
        val rendered = EffectiveViewRenderer.render(composed).text
        assertTrue("rules [\n" in rendered && "\"web\": Server {" in rendered, rendered)
    }

    @Test
    fun renderAnchorsProvenanceSpansInTheText() {
        val name = "name" set str("n")
        // render returns config-syntax text plus spans that tie text ranges back to where each
        // value came from.
        val view = EffectiveViewRenderer.render(evaluated(name))
        assertEquals(
            """
            service {
              name "n"
              retries 2
              main {
                host "h"
                port 1
              }
              part Disk {
                size 3
              }
              tags ["a", "b"]
              rules [
                /// Fast
                ///
                /// ports
                Server {
                  port 5
                },
              ]
              monitoring {
                level 7
              }
            }

            """.trimIndent(),
            view.text,
        )
        val props = view.spans.filterIsInstance<ProvenanceSpan.Property>()
        fun span(text: String) = props.single { view.text.substring(it.start, it.end) == text }
        // Property spans appear in text order and cover only property names, including nested
        // ones, so port appears twice.
        assertEquals(listOf("name", "retries", "main", "host", "port", "part", "size", "tags", "rules", "port", "level"),
            props.map { view.text.substring(it.start, it.end) })
        val nameSpan = span("name")
        assertEquals(Provenance.Config, nameSpan.provenance)
        // A config property's span points back to the name in the config AST and to the name's
        // declaration in the schema text.
        assertEquals(name.name.loc to name.name.endLoc, nameSpan.sourceLoc to nameSpan.sourceEndLoc)
        assertEquals("name", schema.substring(nameSpan.declaration!!.loc, nameSpan.declaration!!.endLoc))
        // A schema default has no config location, shown as -1.
        assertEquals(Provenance.SchemaDefault to -1, span("retries").let { it.provenance to it.sourceLoc })
        // The union branch chosen for part is recorded on its span.
        assertEquals("Disk", span("part").branch)
        assertEquals(userDefault, span("level").provenance)
        // The extension gets a separate span over its root name. It has no config location because
        // a default activated it, and its declaration points at Monitoring in the schema.
        val ext = view.spans.filterIsInstance<ProvenanceSpan.Extension>().single()
        assertEquals("monitoring", view.text.substring(ext.start, ext.end))
        assertEquals(-1, ext.configLoc)
        assertEquals("Monitoring", schema.substring(ext.declaration!!.loc, ext.declaration!!.endLoc))
    }

    @Test
    fun formatterPrefixesDocumentLineAndColumnSortedByPosition() {
        val unknown = "nmae" set str("x")
        val wrong = int(1)
        val file = config("service", unknown, "main" set block("host" set wrong, "port" set int(1)))
        val body = file.bodies.single()
        val errors = evaluate(registry, file).errors
        // The config has three faults: an unknown nmae, an Int for host, and no name.
        assertEquals(3, errors.size)
        // A line break after every ninth character: offset k sits at line k/10+1, column k%10+1.
        val sourceMap = SourceMap.build(String(CharArray(body.endLoc + 1) { if (it % 10 == 9) '\n' else ' ' }))
        // Builds the expected prefix; for example, offset 23 gives config:3:4:.
        fun at(loc: Int) = "config:${loc / 10 + 1}:${loc % 10 + 1}:"
        val lines = EvalErrorFormatter.format(errors, sourceMap).lines()
        // The output ends with a newline, so the last split line is empty.
        assertEquals("", lines.last())
        val expected = listOf(unknown.name.loc to "unknown property 'nmae'; did you mean 'name'?", wrong.loc to "expected String",
            body.loc to "missing required property 'name' on 'service'")
        // zip pairs each expected entry with the formatted line at the same index, which fixes
        // both the prefix and the order of the three lines.
        expected.zip(lines).forEach { (e, line) -> assertTrue(line.startsWith(at(e.first)) && e.second in line, line) }

        val schemaError = EvalError(schema.indexOf("Disk"), "s0.xdcl", "schema side")
        val mixed = EvalErrorFormatter.format(listOf(schemaError), sourceMap, mapOf("s0.xdcl" to SourceMap.build(schema)))
        assertEquals("s0.xdcl:3:16: schema side\n", mixed)
        // Without a source map for s0.xdcl, the formatter throws IllegalStateException.
        assertFailsWith<IllegalStateException> { EvalErrorFormatter.format(listOf(schemaError), sourceMap) }
        // No errors yield an empty string, not a lone newline.
        assertEquals("", EvalErrorFormatter.format(emptyList(), sourceMap))

        // Config warnings use the same config:line:column prefix as errors.
        val warning = EvalWarning(12, "config", "seed kept")
        assertTrue(EvalErrorFormatter.formatConfigWarnings(listOf(warning), sourceMap).let { it.startsWith(at(12)) && it.endsWith("seed kept\n") })
    }

    @Test
    fun didYouMeanRanksPrefixHitsThenDistanceAndSuppressesCrowds() {
        // Prefix hits rank first (distance 0), then by distance, ties by name; exact matches are skipped.
        assertEquals(listOf("monitoring", "monitr"), DidYouMean.suggestNames("monitor", listOf("monitr", "monitoring", "monitor")))
        // An adjacent transposition costs one edit.
        assertEquals(listOf("name"), DidYouMean.suggestNames("nmae", listOf("name", "other"), maxDistance = 1))
        // Prefixes shorter than four characters do not count.
        assertEquals(emptyList(), DidYouMean.suggestNames("ab", listOf("abcdef")))
        // More matches than maxResults suppress the suggestion entirely.
        val crowd = listOf("rat", "mat", "hat", "bat")
        // Four candidates, each one edit from cat, exceed the default maxResults, so nothing is
        // suggested. Raising maxResults to 4 returns them sorted by name.
        assertEquals(emptyList(), DidYouMean.suggestNames("cat", crowd))
        assertEquals(listOf("bat", "hat", "mat", "rat"), DidYouMean.suggestNames("cat", crowd, maxResults = 4))

        // formatSuffix returns null for no names. suggest combines ranking with formatting and
        // returns null when nothing is close.
        assertNull(DidYouMean.formatSuffix(emptyList()))
        assertEquals("; did you mean one of 'a', 'b'?", DidYouMean.formatSuffix(listOf("a", "b")))
        assertEquals("; did you mean 'name'?", DidYouMean.suggest("nmae", listOf("name")))
        assertNull(DidYouMean.suggest("zzzz", listOf("name")))
    }
}
