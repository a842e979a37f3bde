/*
 * Tests how the evaluator fills omitted properties from a defaults environment, reports poisoned
 * (conflicting) defaults, hands defaults rules to a caller's resolver, and resolves prefabs at
 * top-level, value and activation positions. All tests share one registry built from the schema
 * text below, and the fixtures are looked up from it once as fields. Each test hand-builds a
 * configuration with the TestSupport helpers, whose spans only grow, so asserted locations can be
 * told apart. The private `run` passes each configuration, along with a defaults environment, an
 * optional rule resolver and a prefab resolver, to `Evaluator.evaluate`.
 */
package xdcl.eval

import xdcl.*
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.PropertyAssignment
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DefaultsPrefabsTest {
    /**
     * registryOf fails the test on any schema error, so every field below depends on this text
     * compiling: two records, a union of them, one template with optional list and map properties,
     * and one extension that targets that template.
     */
    private val registry = registryOf(
        """
        record Server { host: String  port: Int }
        record Disk { size: Int }
        type Part = Server | Disk
        template Service { service { name: String  retries: Int  main: Server  part?: Part  rules?: [default]  weights?: [String: Int]  nested?: [String: [String: Int]] } }
        @(Service extension)
        extension Monitoring { monitoring { level: Int } }
        """,
    )
    /**
     * The template is looked up by its root name `service`, not by `Service`; the `!!` makes a
     * mismatch fail when the class is constructed.
     */
    private val service = registry.resolveTemplate("service")!!
    private val server = registry.resolveRecord(QName(listOf("Server")))!!
    private val disk = registry.resolveRecord(QName(listOf("Disk")))!!
    /**
     * `single()` relies on the schema declaring exactly one extension for the template; a second
     * one would throw here.
     */
    private val monitoring = registry.extensionsFor(service).single()
    /**
     * Both types come from Server's declared properties, so hand-built primitives carry the
     * registry's own type objects.
     */
    private val intType = server.properties.single { it.name == "port" }.type
    private val strType = server.properties.single { it.name == "host" }.type

    /**
     * Builds an Int default scoped to the `service` template, spanning [at, at + 5) in `d.xdcl`
     * from contributor `user`; for example, intDefault(3, 10) yields the span 10..15 that the
     * provenance check below expects.
     */
    private fun intDefault(v: Long, at: Int, prefab: String? = null) =
        ResolvedDefault(EffectivePrimitive(PrimitiveValue.Int(v), intType, -1, -1), ScopeKey.Template("service"), "d.xdcl", at, at + 5, "user", prefab)

    /**
     * Unlike intDefault, this default is always scoped to the Server record, whichever scope map
     * it is placed under.
     */
    private fun strDefault(v: String, at: Int, prefab: String? = null) =
        ResolvedDefault(EffectivePrimitive(PrimitiveValue.Str(v), strType, -1, -1), ScopeKey.Record(server.qname), "d.xdcl", at, at + 5, "user", prefab)

    /**
     * Indexes a record's properties by name; a value that is not an EffectiveRecord fails the cast
     * and the test.
     */
    private fun props(value: EffectiveValue?) = (value as EffectiveRecord).properties.associateBy { it.name }

    /**
     * configSourceMap is built after `file`, so its length covers every span handed out for that
     * configuration.
     */
    private fun run(file: ConfigFile, env: DefaultsEnvironment = DefaultsEnvironment.EMPTY, prefabs: PrefabResolver = noPrefabs,
                    rules: DefaultsRuleResolver? = null) =
        Evaluator.evaluate(registry, file, configSourceMap(), env, rules, prefabs)

    @Test
    fun defaultsFillOmittedPropertiesWithProvenance() {
        // `main` gets a RecordPresenceCell instead of a value, and the extension's `level` default
        // plus its activation origin are registered per target under `service`.
        val env = DefaultsEnvironment.of(
            byScope = mapOf(
                service to mapOf("name" to strDefault("d", 1), "retries" to intDefault(3, 10),
                    "main" to RecordPresenceCell(ScopeKey.Template("service"), "d.xdcl", 20, 25, "user")),
                server to mapOf("host" to strDefault("h", 30), "port" to intDefault(80, 40)),
            ),
            errors = emptyList(),
            perTargetExtensions = mapOf(service to mapOf(monitoring to mapOf("level" to intDefault(2, 50)))),
            perTargetActivationOrigins = mapOf(service to mapOf(monitoring to listOf(ActivationOrigin("d.xdcl", 60, 65, "user")))),
        )
        // Only `name` is written, so every other property must come from the environment.
        val result = run(config("service", "name" set str("cfg")), env)
        assertEquals(emptyList(), result.errors)
        val root = result.definition!!.record
        val p = props(root)
        assertEquals(Provenance.Config, p["name"]!!.provenance)
        assertEquals(PrimitiveValue.Str("cfg"), (p["name"]!!.value as EffectivePrimitive).value)
        // The 10..15 span comes from intDefault(3, 10).
        assertEquals(Provenance.UserDefault(ScopeKey.Template("service"), "d.xdcl", 10, 15, "user"), p["retries"]!!.provenance)
        assertEquals(PrimitiveValue.Int(3), (p["retries"]!!.value as EffectivePrimitive).value)
        // A record with only descendant defaults materializes from them.
        val main = props(p["main"]!!.value)
        // Port 80 comes from the Server-scoped default, because `main` is never written.
        assertEquals(PrimitiveValue.Int(80), (main["port"]!!.value as EffectivePrimitive).value)
        // The record's own provenance is the presence cell at offset 20.
        assertEquals(20, (p["main"]!!.provenance as Provenance.UserDefault).loc)
        // An extension targeted by defaults activates without being written.
        val ext = root.activeExtensions.single()
        assertEquals("monitoring", ext.rootName)
        assertEquals(listOf(ActivationOrigin("d.xdcl", 60, 65, "user")), ext.activationOrigins)
        assertEquals(50, (props(ext.record)["level"]!!.provenance as Provenance.UserDefault).loc)
        // Selection builds nothing from descendant defaults, and does not report the record as missing either.
        val selected = Evaluator.evaluateSelectingNested(registry, config("service", "name" set str("cfg")), configSourceMap(), setOf("main"), env)
        assertEquals(emptyList(), selected.errors)
        assertEquals(emptyList(), selected.definition!!.record.properties)
    }

    @Test
    fun conflictingDefaultsAreReportedUnlessSetExplicitly() {
        // Two contributors whose candidate values are "1" and "2", at offsets 3 and 7 of separate
        // documents.
        val contributors = listOf(
            PoisonContributor("a.xdcl", "a.xdcl", 3, 4, "1"),
            PoisonContributor("b.xdcl", "b.xdcl", 7, 8, "2"),
        )
        val env = DefaultsEnvironment.of(mapOf(service to mapOf("retries" to PoisonedCell("retries", contributors, "(two peers)"))), emptyList())
        // `retries` is left out so that its poisoned cell is reached, while `main` is written in
        // full so that no other error appears.
        val file = config("service", "name" set str("n"), "main" set block("host" set str("h"), "port" set int(1)))
        val error = run(file, env).errors.single()
        assertEquals("C-DEFAULT-CONFLICT", error.code)
        assertTrue("for property 'retries' on 'service': '1' and '2' (two peers); set it explicitly" in error.message, error.message)
        // Related locations follow the order of the contributors.
        assertEquals(listOf("a.xdcl" to 3, "b.xdcl" to 7), error.related.map { it.documentName to it.loc })
        val data = error.data as DiagnosticData.ConflictingDefaults
        assertEquals(listOf("service", "retries"), data.path)
        assertEquals(listOf("1", "2"), data.candidates)
        assertEquals("two peers", data.detail)
        // The conflict is located at the top-level body, because the property itself has no span
        // in the configuration.
        assertEquals(file.bodies[0].loc, error.loc)

        // Writing `retries` explicitly takes the poisoned default out of play.
        val withRetries = config("service", "name" set str("n"), "retries" set int(5), "main" set block("host" set str("h"), "port" set int(1)))
        val explicit = run(withRetries, env)
        assertEquals(emptyList(), explicit.errors)

        // A poison at a map entry is reported at its path, even when the map's defaults are one plain seed.
        val key = EffectivePrimitive(PrimitiveValue.Str("k"), strType, -1, -1)
        val origin = ContainerOrigin("d.xdcl", 1, 2, "user", "user", scope = ScopeKey.Template("service"), contributor = "user")
        // One SEED descriptor puts key "k" with value 1, and a LeafPoison sits at the path
        // [Key("k")].
        val weights = MapComposedCell(listOf(origin), listOf(MapDescriptor(SeedOp.SEED, listOf(key to MapValueContribution.Scalar(intDefault(1, 0).value)))),
            MapFoldResult.EMPTY, null, listOf(LeafPoison(listOf(PoisonPathStep.Key(key)), ContainerPoison(contributors, "two peers", "a.xdcl", 3, 4))))
        val entryError = run(withRetries, DefaultsEnvironment.of(mapOf(service to mapOf("weights" to weights)), emptyList())).errors.single()
        assertEquals("C-DEFAULT-CONFLICT", entryError.code)
        // At entry level the message uses the ContainerPoison's detail, not the contributors'
        // values.
        assertEquals("conflicting defaults for property 'weights' at map-entry path key \"k\" on 'service': two peers; set it explicitly to resolve the conflict", entryError.message)
    }

    @Test
    fun composedMapDefaultsFollowTheCellsReachabilityAndYieldToAConfigReset() {
        fun key(k: String) = EffectivePrimitive(PrimitiveValue.Str(k), strType, -1, -1)
        fun scalar(v: Long) = MapValueContribution.Scalar(intDefault(v, 0).value)
        val origin = ContainerOrigin("d.xdcl", 1, 2, "user", "user", scope = ScopeKey.Template("service"), contributor = "user")
        val poison = ContainerPoison(listOf(PoisonContributor("a.xdcl", "a.xdcl", 3, 4, "1")), "two peers", "a.xdcl", 3, 4)
        val base = arrayOf("name" set str("n"), "retries" set int(1), "main" set block("host" set str("h"), "port" set int(1)))
        // The base assignments satisfy every required property, so any error can only come from
        // the cell under test.
        fun runWith(property: String, cell: MapComposedCell, vararg written: PropertyAssignment) =
            run(config("service", *base, *written), DefaultsEnvironment.of(mapOf(service to mapOf(property to cell)), emptyList()))

        // Two unrelated puts of one key and an unrelated remove: the key stays, and so does its conflict.
        val peers = MapComposedCell(listOf(origin, origin, origin),
            listOf(MapDescriptor(put = listOf(key("k") to scalar(1))), MapDescriptor(put = listOf(key("k") to scalar(2))), MapDescriptor(removeKeys = listOf(key("k")))),
            MapFoldResult.EMPTY, null, listOf(LeafPoison(listOf(PoisonPathStep.Key(key("k"))), poison)), listOf(emptyList(), emptyList(), emptyList()))
        // The remove does not cancel the two puts of "k", so the poison on that key still reports.
        assertEquals("C-DEFAULT-CONFLICT", runWith("weights", peers).errors.single().code)

        // The config's own reset is not undone by itself.
        val seeded = MapComposedCell(listOf(origin), listOf(MapDescriptor(SeedOp.SEED, listOf(key("a") to scalar(1)))),
            MapFoldResult.EMPTY, null, reachableBelow = listOf(emptyList()))
        // The seeded key "a" is dropped, and only the config's "b" remains.
        val reset = runWith("weights", seeded, "weights" set block("reset" set map(str("b") to int(2))))
        assertEquals(emptyList(), reset.errors)
        assertEquals(listOf(PrimitiveValue.Str("b")), (props(reset.definition!!.record)["weights"]!!.value as EffectiveComposedMap).entries.map { (it.key as EffectivePrimitive).value })
        // A config reset also wins over a default restrict below it.
        val restricted = seeded.copy(descriptors = listOf(MapDescriptor(SeedOp.RESTRICT, listOf(key("a") to scalar(1)))), reachableBelow = null)
        assertEquals(emptyList(), runWith("weights", restricted, "weights" set block("reset" set map(str("b") to int(2)))).errors)

        // A nested entry the config sets explicitly clears the conflict at that path.
        val nested = MapComposedCell(listOf(origin, origin),
            listOf(MapDescriptor(SeedOp.SEED, listOf(key("b") to MapValueContribution.NestedMap(MapDescriptor(SeedOp.SEED, listOf(key("y") to scalar(1)))))),
                MapDescriptor(put = listOf(key("a") to MapValueContribution.NestedMap(MapDescriptor(put = listOf(key("x") to scalar(1))))))),
            MapFoldResult.EMPTY, null, listOf(LeafPoison(listOf(PoisonPathStep.Key(key("a")), PoisonPathStep.Key(key("x"))), poison)))
        // The config writes a.x itself, which clears the poison registered at the path [a, x].
        assertEquals(emptyList(), runWith("nested", nested, "nested" set block("put" set map(str("a") to block("put" set map(str("x") to int(2)))))).errors)
    }

    @Test
    fun defaultRulesGoThroughTheCallersResolver() {
        // Records the head name of each rule the resolver is asked about, in order.
        val seen = mutableListOf<String>()
        // Returns an entry only for a Server rule; any other head gets null.
        val resolver = DefaultsRuleResolver { reg, rule ->
            assertTrue(reg === registry)
            seen += rule.head.single().name
            if (rule.head.single().name != "Server") null
            else EffectiveDefaultsEntry(ScopeKey.Record(server.qname), null, rule.head, rule.loc, rule.endLoc, emptyList(), rule.loc, rule.endLoc)
        }
        // A plain integer in the rules list, which is not a block.
        val bad = int(1)
        val rule = named("Server")
        val result = run(config("service", "name" set str("n"), "retries" set int(1), "main" set block("host" set str("h"), "port" set int(1)),
            "rules" set list(rule, named("Nope"), bad)), rules = resolver)
        // The integer never reaches the resolver; only the two blocks do.
        assertEquals(listOf("Server", "Nope"), seen)
        // The one error sits at the integer's span, so the null returned for `Nope` produced no
        // error of its own.
        val error = result.errors.single()
        assertEquals(bad.loc to bad.endLoc, error.loc to error.endLoc)
        assertTrue("expected a defaults rule" in error.message)
        val entries = (props(result.definition!!.record)["rules"]!!.value as EffectiveList).elements
        // Only the Server rule survives as a list element.
        assertEquals(listOf(rule.loc), entries.map { it.loc })
    }

    /** A resolver over fixed per-position tables. */
    private class Prefabs(
        val top: Map<String, PrefabResolution> = emptyMap(),
        val value: Map<String, PrefabResolution> = emptyMap(),
        val activation: Map<String, PrefabResolution> = emptyMap(),
    ) : PrefabResolver {
        /**
         * Each lookup is a plain map read: an unknown name gives null, and the `current`
         * environment is ignored.
         */
        override fun resolveTopLevel(name: String) = top[name]
        override fun topLevelNames() = top.keys.toList()
        override fun resolveValue(name: String, current: DefaultsEnvironment) = value[name]
        override fun valueNames() = value.keys.toList()
        override fun resolveActivation(name: String, current: DefaultsEnvironment) = activation[name]
        override fun activationNames() = activation.keys.toList()
    }

    @Test
    fun prefabsResolveAtTopLevelValueAndActivationPositions() {
        // The top-level prefab's defaults also activate the extension; the activation prefab takes its place.
        val webEnv = DefaultsEnvironment.of(mapOf(service to mapOf("retries" to intDefault(4, 10, prefab = "web"))), emptyList(),
            perTargetExtensions = mapOf(service to mapOf(monitoring to mapOf("level" to intDefault(1, 50, prefab = "web")))))
        val bigEnv = DefaultsEnvironment.of(mapOf(server to mapOf("host" to strDefault("big", 20, prefab = "big"))), emptyList())
        val monEnv = DefaultsEnvironment.of(mapOf(monitoring to mapOf("level" to intDefault(9, 30, prefab = "mon"))), emptyList())
        val diskEnv = DefaultsEnvironment.of(mapOf(disk to mapOf("size" to intDefault(64, 40, prefab = "ssd"))), emptyList())
        // `web` resolves to the template at top level, `big` and `ssd` to the Server and Disk
        // records at value positions, and `mon` to the extension at activation positions.
        val prefabs = Prefabs(
            top = mapOf("web" to PrefabResolution.Found(service, webEnv, "web")),
            value = mapOf("big" to PrefabResolution.Found(server, bigEnv, "big"), "ssd" to PrefabResolution.Found(disk, diskEnv, "ssd")),
            activation = mapOf("mon" to PrefabResolution.Found(monitoring, monEnv, "mon")),
        )
        // The root `web` is not a template root name and resolves only through the prefab; `main`
        // writes just `port`, `part` writes nothing, and an empty `mon` block activates the
        // extension.
        val result = run(config("web", "name" set str("n"), "main" set named("big", "port" set int(1)),
            "part" set named("ssd"), "mon" set block()), prefabs = prefabs)
        assertEquals(emptyList(), result.errors)
        val definition = result.definition!!
        // The definition takes the prefab target's root name, not the written `web`.
        assertEquals("service", definition.rootName)
        val p = props(definition.record)
        assertEquals(Provenance.Prefab("web", ScopeKey.Template("service"), "d.xdcl", 10, 15, "user"), p["retries"]!!.provenance)
        // `host` was not written, so it comes from the `big` prefab's environment.
        assertEquals(PrimitiveValue.Str("big"), (props(p["main"]!!.value)["host"]!!.value as EffectivePrimitive).value)
        // The union property takes its branch from the `ssd` prefab, which targets Disk.
        assertEquals(PrimitiveValue.Int(64), (props(p["part"]!!.value)["size"]!!.value as EffectivePrimitive).value)
        val ext = definition.record.activeExtensions.single()
        assertEquals("monitoring", ext.rootName)
        assertEquals("mon", (props(ext.record)["level"]!!.provenance as Provenance.Prefab).name)
    }

    @Test
    fun prefabMissesAndWrongKindsAreReported() {
        // One poisoned resolution with two contributors in separate documents, shared by the
        // top-level and value tables.
        val poisoned = PrefabResolution.Poisoned(listOf(PoisonContributor("p1", "p.xdcl", 5, 6), PoisonContributor("p2", "q.xdcl", 8, 9)), "two bodies")
        // Most entries sit at a position their target cannot fill, so each config below should
        // yield exactly one diagnostic.
        val prefabs = Prefabs(
            top = mapOf("web" to PrefabResolution.WrongKind("record", "Server"), "bad" to poisoned, "srv" to PrefabResolution.Found(server, DefaultsEnvironment.EMPTY, "srv")),
            value = mapOf("mon2" to PrefabResolution.Found(monitoring, DefaultsEnvironment.EMPTY, "mon2"), "bad" to poisoned),
            activation = mapOf("watch" to PrefabResolution.WrongKind("record", "Server"),
                "mon" to PrefabResolution.Found(monitoring, DefaultsEnvironment.EMPTY, "mon"), "srv" to PrefabResolution.Found(server, DefaultsEnvironment.EMPTY, "srv")),
        )
        fun errorsOf(file: ConfigFile) = run(file, prefabs = prefabs).errors

        // `wbe` is in no table, and the only top-level name, `web`, is offered as a suggestion.
        val miss = errorsOf(config("wbe")).single()
        assertEquals("'wbe' is not a valid template; did you mean 'web'?", miss.message)
        assertEquals(DiagnosticData.Suggestions(listOf("web")), miss.data)
        val kind = errorsOf(config("web")).single()
        assertEquals("C-PREFAB-KIND-MISMATCH", kind.code)
        assertTrue("targets record 'Server' — usable at a Server-typed property, not as a top-level body" in kind.message, kind.message)
        // A found prefab of the wrong kind is reported the same way.
        assertEquals(kind.message.replace("'web'", "'srv'"), errorsOf(config("srv")).single().message)
        // A poisoned top-level prefab lists its contributors as `(name)` and its detail in
        // parentheses.
        val conflict = errorsOf(config("bad")).single()
        assertEquals("C-PREFAB-CONFLICT", conflict.code)
        assertTrue("conflicting prefab 'bad': (p1) and (p2) (two bodies)" in conflict.message, conflict.message)
        assertEquals(listOf("p.xdcl", "q.xdcl"), conflict.related.map { it.documentName })

        // `main` is kept out of `base` so that each case below can put a different value there.
        val base = arrayOf("name" set str("n"), "retries" set int(1))
        val main = "main" set block("host" set str("h"), "port" set int(1))
        // `mon2` is found in the value table, but its target is the extension.
        val wrongTarget = named("mon2")
        val e1 = errorsOf(config("service", *base, "main" set wrongTarget)).single()
        // The error sits at the offending value, not at the property.
        assertEquals(wrongTarget.loc, e1.loc)
        assertTrue("targets extension 'Monitoring' — usable at an activation position" in e1.message && "not as a Server-typed value" in e1.message, e1.message)
        // A name absent from every table falls back to a plain type mismatch.
        val e2 = errorsOf(config("service", *base, "main" set named("nope"))).single()
        assertEquals("expected Server; got 'nope {...}'", e2.message)
        val e3 = errorsOf(config("service", *base, "main" set named("bad"))).single()
        assertEquals("C-PREFAB-CONFLICT", e3.code)
        // Inside the union, the message names the whole branch list instead of one record.
        val inUnion = errorsOf(config("service", *base, main, "part" set named("mon2"))).single()
        assertTrue("not as a branch of union [Server, Disk]" in inUnion.message, inUnion.message)

        val watch = "watch" set block()
        val e4 = errorsOf(config("service", *base, main, watch)).single()
        // At an activation position the error sits at the property name, since the name itself is
        // the prefab.
        assertEquals(watch.name.loc, e4.loc)
        assertTrue("not as an extension activation" in e4.message, e4.message)
        assertEquals(e4.message.replace("'watch'", "'srv'"), errorsOf(config("service", *base, main, "srv" set block())).single().message)
        // `monitoring` is activated directly and also through the `mon` prefab in the same body.
        val again = errorsOf(config("service", *base, main, "monitoring" set block("level" set int(1)), "mon" set block())).single()
        assertEquals("prefab 'mon' activates extension 'monitoring', which is already activated directly", again.message)
    }
}
