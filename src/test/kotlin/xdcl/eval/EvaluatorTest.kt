/*
 * Exercises the evaluator end to end. Each test builds a config AST with the shared builder
 * helpers and evaluates it against one schema registry, parsed once per test instance. It then
 * inspects either the resulting effective record tree or the error messages. The schema bundles a
 * refined Int alias, a four-branch union, two records, a trait adding port, a template rooted at
 * service, an extension for that template and a second template. The tests cover successful
 * evaluation, value errors, top-level body errors, union branch selection, extension activation,
 * selective evaluation and the standalone body evaluator.
 */
package xdcl.eval

import xdcl.block
import xdcl.bool
import xdcl.config
import xdcl.configSourceMap
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.Value
import xdcl.evaluate
import xdcl.int
import xdcl.list
import xdcl.map
import xdcl.named
import xdcl.registryOf
import xdcl.set
import xdcl.str
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EvaluatorTest {
    private val registry = registryOf(
        """
        type Port = Int[in 1..65535]
        type Shape = Circle | Square | Int | String
        record Circle { r: Int }
        record Square { side: Int }
        trait HasPort { port: Port }
        record Server { host: String  tags?: [String]  weights?: [String: Int] }
        @HasPort
        template Service { service { name: String  main: Server  shape?: Shape } }
        @(Service extension)
        extension Monitoring { monitoring { enabled: Bool = true  level?: Int } }
        template Other { other { x?: Int } }
        """,
    )

    /**
     * Looks a property up with single, so a test fails if the record lacks the property or holds
     * it twice.
     */
    private fun EffectiveRecord.value(name: String) = properties.single { it.name == name }.value
    /**
     * Unwraps a primitive; a null or non-primitive value throws ClassCastException, which fails
     * the test.
     */
    private fun prim(v: EffectiveValue?) = (v as EffectivePrimitive).value

    /** A valid `service` body plus [extra] assignments. */
    private fun service(vararg extra: PropertyAssignment) = evaluate(registry, config("service",
        "name" set str("svc"), "port" set int(80), "main" set block("host" set str("h")), *extra))

    private fun messages(result: EvaluationResult) = result.errors.map { it.message }

    /**
     * Passes only when there is exactly one error and its message contains fragment. The failure
     * text lists every message, so a mismatch shows what the evaluator actually reported.
     */
    private fun assertOneError(result: EvaluationResult, fragment: String) =
        assertTrue(result.errors.size == 1 && fragment in result.errors[0].message, "${messages(result)}")

    @Test
    fun evaluatesTemplateBodyWithRecordsContainersUnionsRefinementsAndExtensions() {
        // Kept in a variable so its name location can be compared with the nameLoc recorded on the
        // effective property.
        val name = "name" set str("svc")
        val result = evaluate(registry, config("service", name, "port" set int(8080),
            "main" set block("host" set str("h"), "tags" set list(str("a")), "weights" set map(str("k") to int(1))),
            "shape" set named("Circle", "r" set int(2)),
            "monitoring" set block("level" set int(3))))
        assertEquals(emptyList(), result.errors)
        val root = result.definition!!.record
        assertEquals("service", result.definition!!.rootName)
        assertEquals(name.name.loc, root.properties.first { it.name == "name" }.nameLoc)
        assertEquals(PrimitiveValue.Str("svc"), prim(root.value("name")))
        val port = root.value("port") as EffectivePrimitive
        assertEquals(PrimitiveValue.Int(8080), port.value)
        // The effective type keeps the alias, so it renders as Port rather than Int even though
        // the value is a plain integer.
        assertEquals("Port", renderTypeName(port.type))
        val main = root.value("main") as EffectiveRecord
        assertEquals(listOf(PrimitiveValue.Str("a")), (main.value("tags") as EffectiveList).elements.map(::prim))
        val entry = (main.value("weights") as EffectiveMap).entries.single()
        assertEquals(PrimitiveValue.Str("k") to PrimitiveValue.Int(1), prim(entry.key) to prim(entry.value))
        // A named Circle block picks that union branch directly and yields a record typed Circle.
        val shape = root.value("shape") as EffectiveRecord
        assertEquals("Circle", renderTypeName(shape.type))
        assertEquals(PrimitiveValue.Int(2), prim(shape.value("r")))
        // The monitoring block is not one of the root's properties. It becomes an entry in
        // activeExtensions with its own rootName and record.
        val monitoring = root.activeExtensions.single()
        assertEquals("monitoring", monitoring.rootName)
        assertEquals(PrimitiveValue.Int(3), prim(monitoring.record.value("level")))
        // enabled is not written in the config, so it takes the schema default true and is marked
        // SchemaDefault.
        val enabled = monitoring.record.properties.single { it.name == "enabled" }
        assertEquals(PrimitiveValue.Bool(true) to Provenance.SchemaDefault, prim(enabled.value) to enabled.provenance)
    }

    @Test
    fun reportsValueErrors() {
        // Kept so the test can check that the unknown-property error spans exactly the misspelt
        // name, from loc to endLoc.
        val typo = "nmae" set int(1)
        // One body triggers six distinct errors. name gets an Int, port 0 falls outside 1..65535,
        // main lacks host, Blob is not a Shape branch, nmae is unknown and port is assigned twice.
        // Evaluation continues past the first error, so all six are reported together.
        val result = evaluate(registry, config("service", "name" set int(1), "port" set int(0),
            "main" set block(), "shape" set named("Blob"), typo, "port" set int(2)))
        val all = messages(result)
        assertEquals(6, all.size, "$all")
        assertTrue(all.any { "type mismatch: expected String, got Int" in it }, "$all")
        assertTrue(all.any { "value does not satisfy refinement 'Port'" in it }, "$all")
        assertTrue(all.any { "missing required property 'host' on 'Server'" in it }, "$all")
        assertTrue(all.any { "'Blob' is not a valid branch of union [Circle, Square, Int, String]" in it }, "$all")
        assertTrue(all.any { "property 'port' is assigned more than once" in it }, "$all")
        val unknown = result.errors.single { "unknown property 'nmae'; did you mean 'name'?" in it.message }
        assertEquals(typo.name.loc to typo.name.endLoc, unknown.loc to unknown.endLoc)
        // The suggestion is also carried as structured data, not only inside the message text.
        assertEquals(DiagnosticData.Suggestions(listOf("name")), unknown.data)
        // Only main is missing here, and the message names the template root service as its owner.
        assertOneError(evaluate(registry, config("service", "name" set str("n"), "port" set int(1))),
            "missing required property 'main' on 'service'")
        // A named block in record position is a prefab reference, not a record literal.
        assertOneError(evaluate(registry, config("service", "name" set str("n"), "port" set int(1),
            "main" set named("Server", "host" set str("h")))), "expected Server; got 'Server {...}'")
    }

    @Test
    fun rejectsWrongTopLevelBodies() {
        // Every top-level failure leaves definition null and yields exactly one error, whose
        // message this helper returns.
        fun errorOf(file: ConfigFile): String = evaluate(registry, file).let {
            assertNull(it.definition)
            it.errors.single().message
        }
        assertTrue("configuration is empty" in errorOf(ConfigFile(emptyList(), 0, 0)))
        // Two bodies are rejected even though both name real templates.
        assertTrue("multiple top-level bodies are not yet supported; found 'service' and 'other'" in
            errorOf(ConfigFile(listOf(named("service"), named("other")), 0, 0)))
        assertTrue("'servce' is not a valid template; did you mean 'service'?" in errorOf(config("servce")))
        // A root name joining two templates with & is not accepted as a template.
        assertTrue("'service & other' is not a valid template" in errorOf(config("service & other")))
    }

    @Test
    fun selectsUnionBranches() {
        // Evaluates a service with only shape added, asserts there are no errors, and returns the
        // shape value.
        fun shape(v: Value) = service("shape" set v).also { assertEquals(emptyList(), it.errors) }
            .definition!!.record.value("shape")
        // A named block picks its record by name. An unnamed block picks the one record branch its
        // properties fit: r fits Circle. Int and String literals pick the primitive branches.
        assertEquals("Square", renderTypeName(shape(named("Square", "side" set int(1))).type))
        assertEquals("Circle", renderTypeName(shape(block("r" set int(1))).type))
        assertEquals(PrimitiveValue.Int(3), prim(shape(int(3))))
        assertEquals(PrimitiveValue.Str("x"), prim(shape(str("x"))))
        // Bool matches no branch kind, and an unknown property fits no record branch. An empty
        // block matches both Circle and Square, so it is reported as ambiguous instead of being
        // resolved to either.
        assertOneError(service("shape" set bool(true)), "value of type Bool does not match union [Circle, Square, Int, String]")
        assertOneError(service("shape" set block("zz" set int(1))), "value does not structurally match any branch")
        assertOneError(service("shape" set block()), "ambiguous record value matches branches [Circle, Square]")
    }

    @Test
    fun activatesExtensionsByRootName() {
        // An extension root must be given a block. A scalar, a repeated activation and a misspelt
        // property inside the block each yield exactly one error.
        assertOneError(service("monitoring" set int(1)), "extension 'monitoring' must be activated with a '{ ... }' block")
        assertOneError(service("monitoring" set block(), "monitoring" set block()), "extension 'monitoring' is activated more than once")
        assertOneError(service("monitoring" set block("levle" set int(1))), "unknown property 'levle'; did you mean 'level'?")
        // Under other, monitoring is not an applicable extension, so it is reported as an unknown
        // property and no extension is activated.
        val notApplicable = evaluate(registry, config("other", "monitoring" set block()))
        assertOneError(notApplicable, "unknown property 'monitoring'; ")
        assertEquals(emptyList(), notApplicable.definition!!.record.activeExtensions)
    }

    @Test
    fun evaluatesOnlySelectedProperties() {
        // main has the wrong type, nmae is unknown and port is missing. With only restricted to
        // name, none of these is evaluated or reported, and the record holds just name.
        val file = config("service", "name" set str("svc"), "main" set int(1), "nmae" set int(1))
        val result = Evaluator.evaluateSelectingNested(registry, file, configSourceMap(), only = setOf("name"))
        assertEquals(emptyList(), result.errors)
        assertEquals(listOf("name"), result.definition!!.record.properties.map { it.name })
    }

    @Test
    fun bodyEvaluatorEvaluatesStandaloneValuesAndDescriptors() {
        // The body evaluator checks values against resolved types outside any config file. It
        // keeps its errors internally until takeErrors drains them.
        val evaluator = Evaluator.bodyEvaluator(registry)
        val server = registry.recordsWithSimpleName("Server").single()
        val port = registry.typeAliases().entries.single { it.key.last == "Port" }.value
        val tags = server.properties.single { it.name == "tags" }.type as ResolvedList
        val weights = server.properties.single { it.name == "weights" }.type as ResolvedMap

        val record = evaluator.evaluateStandalone(block("host" set str("h")), server) as EffectiveRecord
        assertEquals(PrimitiveValue.Str("h"), prim(record.value("host")))
        // An out-of-range port returns null and leaves its error queued. takeErrors hands it over
        // and clears the queue, as the following empty result shows.
        assertNull(evaluator.evaluateStandalone(int(0), port))
        assertTrue("does not satisfy refinement 'Port'" in evaluator.takeErrors().single().message)
        assertEquals(emptyList(), evaluator.takeErrors())

        // A plain list literal becomes a SEED descriptor. An op block with append leaves seed null
        // and fills append. A value of the wrong kind yields null plus a type mismatch error.
        val seeded = evaluator.extractListDescriptor(list(str("a")), tags)!!
        assertEquals(SeedOp.SEED to listOf(PrimitiveValue.Str("a")), seeded.seed to seeded.seedElements.map(::prim))
        val appended = evaluator.extractListDescriptor(block("append" set list(str("b"))), tags)!!
        assertEquals(null to listOf(PrimitiveValue.Str("b")), appended.seed to appended.append.map(::prim))
        assertNull(evaluator.extractListDescriptor(int(1), tags))

        val map = evaluator.extractMapDescriptor(map(str("k") to int(1)), weights)!!
        val (key, contribution) = map.seedEntries.single()
        assertEquals(PrimitiveValue.Str("k"), prim(key))
        assertEquals(PrimitiveValue.Int(1), prim((contribution as MapValueContribution.Scalar).value))
        // A remove op lists the keys to drop. A list given where a map is expected yields null.
        val removal = evaluator.extractMapDescriptor(block("remove" set list(str("k"))), weights)!!
        assertEquals(listOf(PrimitiveValue.Str("k")), removal.removeKeys.map(::prim))
        assertNull(evaluator.extractMapDescriptor(list(), weights))
        // Both failed extractions leave their errors queued in order until this single takeErrors
        // call.
        assertEquals(listOf("type mismatch: expected [String], got Int", "type mismatch: expected [String: Int], got list"),
            evaluator.takeErrors().map { it.message })
    }
}
