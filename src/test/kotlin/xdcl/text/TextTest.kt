/*
 * Checks SourceMap's conversion between offsets and line/column positions, the location prefix
 * used in messages, how line comments are merged into a token list by offset, and which "//"
 * sequences the comment scanner treats as line comments.
 */
package xdcl.text

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TextTest {
    @Test
    fun sourceMapResolvesOffsetsToLinesAndColumnsAndBack() {
        val map = SourceMap.build("ab\ncd\n\nx")
        assertEquals(
            listOf(1 to 1, 1 to 3, 2 to 1, 2 to 2, 3 to 1, 4 to 1, 4 to 2),
            listOf(0, 2, 3, 4, 6, 7, 8).map { map.resolve(it).let { l -> l.line to l.column } },
        )
        // Every offset from 0 through 8 survives a round trip through resolve and offsetOf.
        for (loc in 0..8) assertEquals(loc, map.resolve(loc).let { map.offsetOf(it.line, it.column) })
        assertFailsWith<IllegalArgumentException> { map.resolve(-1) }
        assertFailsWith<IllegalArgumentException> { map.resolve(9) }
        // Columns below 1 count as 1 and clamp to the next line start; lines out of range clamp to the text.
        assertEquals(listOf(3, 6, 8, 0, 8), listOf(map.offsetOf(2, 0), map.offsetOf(2, 10), map.offsetOf(4, 10), map.offsetOf(0, 5), map.offsetOf(9, 1)))
        assertEquals("a.xdcl:2:3", locationPrefix("a.xdcl", map.resolve(5)))
        // A missing location prints question marks in place of line and column.
        assertEquals("a.xdcl:?:?", locationPrefix("a.xdcl", null))
    }

    @Test
    fun textTokensMergeLineCommentsIntoTheTokenChainByOffset() {
        // The tokens are triples of kind, offset and length. The entry with null kind and zero
        // length does not appear in the expected output.
        val source = "// lead\nx = 1 // mid\ny // tail"
        val tokens = listOf(
            Triple(TextTokenKind.Identifier, source.indexOf('x'), 1),
            Triple(TextTokenKind.IntLiteral, source.indexOf('1'), 1),
            Triple(null, source.indexOf('y') - 1, 0),
            Triple(TextTokenKind.Identifier, source.indexOf('y'), 1),
        )
        // The three lambdas pull kind, offset and length out of each element, so the function
        // accepts any token type.
        val merged = buildTextTokens(source, tokens, { it.first }, { it.second }, { it.third })
        fun comment(text: String) = TextToken(TextTokenKind.LineComment, source.indexOf(text), text.length)
        assertEquals(
            listOf(
                comment("// lead"), TextToken(TextTokenKind.Identifier, tokens[0].second, 1), TextToken(TextTokenKind.IntLiteral, tokens[1].second, 1),
                comment("// mid"), TextToken(TextTokenKind.Identifier, tokens[3].second, 1), comment("// tail"),
            ),
            merged,
        )
    }

    @Test
    fun lineCommentsSkipStringsRawStringsAndDocComments() {
        val source = listOf(
            "\"s // no\" /// doc",
            "r\"raw\\\" // c1",
            "char\"q\\\" // no",
            "\"open // no",
            "x // c2",
        ).joinToString("\n")
        assertEquals(
            listOf("// c1", "// c2").map { TextToken(TextTokenKind.LineComment, source.indexOf(it), it.length) },
            scanLineComments(source),
        )
    }
}
