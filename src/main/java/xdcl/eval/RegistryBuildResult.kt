/*
 * Models the outcome of building a registry: either a built SchemaRegistry or a list of
 * EvalErrors. Both cases expose schema source maps keyed by string.
 */
package xdcl.eval

import xdcl.text.SourceMap

sealed interface RegistryBuildResult {
    val schemaSourceMaps: Map<String, SourceMap>

    data class Built(val registry: SchemaRegistry) : RegistryBuildResult {
        // Has no backing field, so each read calls registry.schemaSourceMaps() again.
        override val schemaSourceMaps: Map<String, SourceMap>
            get() = registry.schemaSourceMaps()
    }

    data class Errors(
        val errors: List<EvalError>,
        override val schemaSourceMaps: Map<String, SourceMap>,
    ) : RegistryBuildResult
}
