/*
 * Runs the library end to end on an inline schema and configuration. It builds a schema registry
 * from SCHEMA, evaluates a hand-built syntax tree of CONFIG against it and prints the effective
 * definition, then binds `Server` records to a ServerFacade and fires a reaction for them. A
 * schema error stops the run before evaluation, and an evaluation with no definition prints its
 * errors and stops. parseConfig builds the tree directly, finding each node's offsets by searching
 * the CONFIG text, so those offsets match the source map built from the same string.
 */
package xdcl.example

import java.util.Optional
import org.gradle.api.xdcl.ConfigurationNode
import org.gradle.api.xdcl.Facade
import org.gradle.api.xdcl.Reaction
import org.gradle.api.xdcl.ReactionScope
import xdcl.data.ast.AnonymousBlock
import xdcl.data.ast.ConfigFile
import xdcl.data.ast.Identifier
import xdcl.data.ast.IntValue
import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.data.ast.StringValue
import xdcl.data.ast.Value
import xdcl.eval.EffectiveDefinitionDumper
import xdcl.eval.EvalErrorFormatter
import xdcl.eval.Evaluator
import xdcl.eval.NamedSchema
import xdcl.eval.QName
import xdcl.eval.RegistryBuildResult
import xdcl.eval.SchemaRegistry
import xdcl.gradle.reaction.FacadeBinder
import xdcl.gradle.reaction.ReactionDispatcher
import xdcl.gradle.reaction.ReactionRegistry
import xdcl.text.SourceMap

/** A caller of the library: builds a registry, evaluates a configuration, dumps it and fires a reaction. */

private val SCHEMA = """
    type Port = Int[in 1..65535]
    type Host = String[length > 0]

    trait HasPort { port: Port }

    @HasPort
    record Server {
      host: Host
      replicas: Int = 1
    }

    template Service {
      service {
        name: String
        main: Server
      }
    }
""".trimIndent()

/**
 * parseConfig finds every node's offsets by searching this text, so each name and literal it looks
 * for must appear here, in this order.
 */
private val CONFIG = """
    service {
        name = "api"
        main = {
            host = "localhost"
            port = 8080
        }
    }
""".trimIndent()

/** The host's facade for a `Server` record. */
interface ServerFacade : Facade {
    val host: String
    val port: Int
}

fun main() {
    val built = SchemaRegistry.build(listOf(NamedSchema("service.xdcl", SCHEMA)))
    // A schema error ends the run before any configuration is evaluated; the schema source maps
    // let the formatter point into SCHEMA.
    if (built is RegistryBuildResult.Errors) {
        println(EvalErrorFormatter.formatSchemaErrors(built.errors, built.schemaSourceMaps))
        return
    }
    val registry = (built as RegistryBuildResult.Built).registry
    val sourceMap = SourceMap.build(CONFIG)
    val result = Evaluator.evaluate(registry, parseConfig(), sourceMap)
    // With no definition, the errors are printed and main returns; println returns Unit, so the
    // elvis both prints and exits.
    val definition = result.definition ?: return println(EvalErrorFormatter.format(result.errors, sourceMap))
    print(EffectiveDefinitionDumper.dump(definition))
    // result.errors is printed here as well, after the dump of a definition that was produced.
    println(EvalErrorFormatter.format(result.errors, sourceMap))

    // The host's part: a facade binder and one reaction.
    val binder = object : FacadeBinder {
        // Only QNames whose last part is `Server` get a facade class; every other record gets
        // null.
        override fun facadeClassFor(qname: QName) = if (qname.last == "Server") ServerFacade::class.java else null
        // facadeClass is not consulted: this always builds a ServerFacade, reading host and port
        // from the node when the facade is created.
        override fun project(facadeClass: Class<out Facade>, node: ConfigurationNode): Facade = object : ServerFacade {
            override val host = node.field("host").asString()
            override val port = node.field("port").asInt()
        }
    }
    val reactions = ReactionRegistry()
    // Registered with String as the context class, so it applies to the String "build" passed
    // below, since reactionsByFacadeFor keeps registrations whose
    // contextClass.isInstance(context).
    reactions.register(ServerFacade::class.java, String::class.java, object : Reaction<ServerFacade, String> {
        override fun on(data: ServerFacade, context: String, scope: ReactionScope) =
            println("reaction fired in $context: server ${data.host}:${data.port}")
    })
    // The lambda only prints the qname it receives.
    ReactionDispatcher(reactions, binder) { qname, _ -> println("no reaction for $qname") }.dispatch("build", definition)
}

/** Stands in for the caller's configuration parser: the [CONFIG] tree, with offsets found in its text. */
private fun parseConfig(): ConfigFile {
    // Finds the first occurrence of name at or after from; the identifier's end offset is
    // exclusive.
    fun ident(name: String, from: Int): Identifier = CONFIG.indexOf(name, from).let { Identifier(name, it, it + name.length) }
    // The property name is the last occurrence of it at or before the value's start. For host, the
    // value's span starts at the quote of "localhost", so the "host" inside that literal lies past
    // value.loc and is not matched.
    fun assign(name: String, value: Value) = ident(name, CONFIG.lastIndexOf(name, value.loc)).let {
        PropertyAssignment(it, value, it.loc, value.endLoc)
    }
    // The span includes both quotes, hence + 2: "api" has 3 characters, so its span is 5.
    fun string(text: String) = CONFIG.indexOf("\"$text\"").let { StringValue(text, it, it + text.length + 2) }
    // A block ends just past the first '}' after its last property, so the end is exclusive.
    fun end(properties: List<PropertyAssignment>) = CONFIG.indexOf('}', properties.last().endLoc) + 1
    val port = CONFIG.indexOf("8080").let { IntValue(8080, it, it + 4) }
    val serverProperties = listOf(assign("host", string("localhost")), assign("port", port))
    // The inner block starts at the first '{' after "main".
    val server = AnonymousBlock(serverProperties, CONFIG.indexOf('{', CONFIG.indexOf("main")), end(serverProperties))
    val serviceProperties = listOf(assign("name", string("api")), assign("main", server))
    val head = ident("service", 0)
    // The named block starts at its head identifier, not at its '{'.
    val service = NamedBlock(listOf(head), serviceProperties, head.loc, end(serviceProperties))
    return ConfigFile(items = listOf(service), startOffset = 0, endOffset = CONFIG.length)
}
