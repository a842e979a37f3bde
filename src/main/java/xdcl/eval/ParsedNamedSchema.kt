/*
 * Pairs a parsed schema file with its document name and source map, built from a named schema by
 * the companion's parse function.
 */
package xdcl.eval

import xdcl.schema.ParseResult
import xdcl.schema.Parser
import xdcl.schema.ast.SchemaFile
import xdcl.text.SourceMap

/** A named schema that parsed successfully. */
data class ParsedNamedSchema(
    val documentName: String,
    val file: SchemaFile,
    val sourceMap: SourceMap,
) {
    companion object {
        /**
         * Passes the document name on to the parser; an Invalid result becomes null, so its
         * details are not kept here.
         */
        fun parse(schema: NamedSchema): ParsedNamedSchema? =
            when (val result = Parser.parse(schema.documentName, schema.source)) {
                is ParseResult.Valid -> ParsedNamedSchema(schema.documentName, result.file, result.sourceMap)
                is ParseResult.Invalid -> null
            }
    }
}
