/*
 * Token categories; TokenList packs each kind's ordinal into an 8-bit field.
 */
package xdcl.text

enum class TextTokenKind {
    Keyword,
    PrimitiveType,
    BoolLiteral,
    StringLiteral,
    IntLiteral,
    FloatLiteral,
    SymbolLiteral,
    Identifier,
    LineComment,
    DocComment,
    Operator,
    Punctuation,
}
