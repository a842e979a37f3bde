/*
 * Turns schema source into a SchemaFile syntax tree or into a single syntax error. Parser.parse
 * lexes the whole source first, then runs SchemaParser, a recursive-descent reader whose methods
 * all move one shared token cursor. parseFile reads the package, the imports and the declarations;
 * parseDecl dispatches on the leading word after any @ modifiers; parseType, parseRefined and
 * parsePrimary build union, refined, list, map and named types; parsePredicate and parseLiteral
 * read refinements and values. Failures go through failTok or fail, which never return, and parse
 * turns the resulting ParseException into ParseResult.Invalid. Lexical errors sit in the token
 * list as Invalid tokens and surface only when cur() reaches them.
 */
package xdcl.schema

import xdcl.schema.SchemaTokenKind.Amp
import xdcl.schema.SchemaTokenKind.Assign
import xdcl.schema.SchemaTokenKind.At
import xdcl.schema.SchemaTokenKind.Colon
import xdcl.schema.SchemaTokenKind.Comma
import xdcl.schema.SchemaTokenKind.Doc
import xdcl.schema.SchemaTokenKind.Dot
import xdcl.schema.SchemaTokenKind.DotDot
import xdcl.schema.SchemaTokenKind.End
import xdcl.schema.SchemaTokenKind.EqEq
import xdcl.schema.SchemaTokenKind.FloatNumber
import xdcl.schema.SchemaTokenKind.Ge
import xdcl.schema.SchemaTokenKind.Gt
import xdcl.schema.SchemaTokenKind.IntNumber
import xdcl.schema.SchemaTokenKind.Invalid
import xdcl.schema.SchemaTokenKind.LBrace
import xdcl.schema.SchemaTokenKind.LBracket
import xdcl.schema.SchemaTokenKind.LParen
import xdcl.schema.SchemaTokenKind.Le
import xdcl.schema.SchemaTokenKind.Lt
import xdcl.schema.SchemaTokenKind.Name
import xdcl.schema.SchemaTokenKind.NotEq
import xdcl.schema.SchemaTokenKind.Pipe
import xdcl.schema.SchemaTokenKind.Question
import xdcl.schema.SchemaTokenKind.RBrace
import xdcl.schema.SchemaTokenKind.RBracket
import xdcl.schema.SchemaTokenKind.RParen
import xdcl.schema.SchemaTokenKind.Text
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.Decl
import xdcl.schema.ast.DocComment
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.Identifier
import xdcl.schema.ast.ImportDecl
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.MapType
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveKind
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.QualifiedName
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.RootBlock
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionBranch
import xdcl.schema.ast.UnionType
import xdcl.text.ParseError
import xdcl.text.ParseException
import xdcl.text.SourceMap
import xdcl.text.TokenCursor
import xdcl.text.TokenList

/** Parses schema documents (see the README for the syntax). */
object Parser {
    /** Parses [source]; the first syntax error ends the parse and is the one [ParseResult.Invalid] error. */
    fun parse(documentName: String, source: String): ParseResult {
        // The source map is built before parsing, so both outcomes carry it.
        val sourceMap = SourceMap.build(source)
        return try {
            // The whole source is lexed before parsing begins; a lexical error becomes an Invalid
            // token and is reported only if the parser reaches it.
            ParseResult.Valid(SchemaParser(source, SchemaLexer.lex(source)).parseFile(), sourceMap)
        } catch (e: ParseException) {
            // The caught exception carries the span and message of the one error that stopped the
            // parse.
            ParseResult.Invalid(listOf(ParseError(e.loc, e.endLoc, e.message)), sourceMap)
        }
    }
}

/** Recursive-descent parser over the tokens of [SchemaLexer]; `///` docs are read only before union branches. */
private class SchemaParser(source: String, tokens: TokenList) : TokenCursor(source, tokens) {
    /**
     * The order is fixed: an optional package, then imports, then declarations until End. A
     * package or import that comes later is caught by parseDecl with its own message.
     */
    fun parseFile(): SchemaFile {
        var packageName: QualifiedName? = null
        if (atWord("package")) {
            advance()
            packageName = parseQualifiedName("a package name after 'package'")
        }
        val imports = ArrayList<ImportDecl>()
        while (atWord("import")) {
            val keyword = advance()
            val name = parseQualifiedName("a package name after 'import'")
            imports.add(ImportDecl(name, locOf(keyword), name.endLoc))
        }
        val decls = ArrayList<Decl>()
        while (kindOf(cur()) != End) decls.add(parseDecl())
        // The file spans the whole source, including leading and trailing whitespace.
        return SchemaFile(packageName, imports, decls, 0, source.length)
    }

    // ---- declarations ----

    private fun parseDecl(): Decl {
        // A declaration starts at its first @ modifier when it has one.
        val startLoc = locOf(cur())
        val traits = ArrayList<TypeRef>()
        val targets = ArrayList<TypeRef>()
        // These hold the [start, end] spans of the first @trait and of the first @(… extension);
        // they are used only to place error messages.
        var traitModifier: IntArray? = null
        var targetModifier: IntArray? = null
        while (kindOf(cur()) == At) {
            val at = advance()
            if (kindOf(cur()) == LParen) {
                advance()
                // `@(A & B extension)` adds A and B as targets. The do-while requires at least one
                // target, and repeated @(…) groups add to the same list.
                do targets.add(parseTypeRef("an extension target")) while (accept(Amp))
                if (!atWord("extension")) failTok(cur(), "expected '&' or 'extension' in '@(… extension)', found ${describe(cur())}")
                advance()
                val close = expect(RParen, "after 'extension'")
                // Only the first group's span is kept, so a misplaced-target error points at that
                // group.
                if (targetModifier == null) targetModifier = intArrayOf(locOf(at), endOf(close))
            } else {
                val trait = parseTypeRef("a trait name after '@'")
                traits.add(trait)
                if (traitModifier == null) traitModifier = intArrayOf(locOf(at), trait.endLoc)
            }
        }
        val keyword = cur()
        // Only a Name token can be a keyword; any other token matches no branch below and is
        // reported by the else branch.
        val word = if (kindOf(keyword) == Name) tokenText(keyword) else ""
        // The modifier checks run before the keyword dispatch, so `@(X extension) record R { … }`
        // fails on the modifier before its body is read.
        if (word != "extension" && targetModifier != null) {
            fail(targetModifier[0], targetModifier[1], "'@(… extension)' is only allowed before 'extension'")
        }
        // A trait or type alias preceded by @traits fails here, with the error placed on the first
        // @trait.
        if ((word == "trait" || word == "type") && traitModifier != null) {
            fail(traitModifier[0], traitModifier[1], "a ${if (word == "trait") "trait" else "type alias"} cannot carry traits")
        }
        when (word) {
            "record", "trait" -> {
                advance()
                val name = expectName("a $word name after '$word'")
                val properties = parsePropertyBlock("$word name")
                return if (word == "record") {
                    // Only records keep the traits list; TraitDecl takes none, and the check above
                    // ensures none were given.
                    RecordDecl(name, properties, traits, startLoc, previousEnd())
                } else {
                    TraitDecl(name, properties, startLoc, previousEnd())
                }
            }
            "template", "extension" -> {
                advance()
                val name = expectName("a $word name after '$word'")
                expect(LBrace, "after $word name")
                // The body holds one named root block, as in `template Service { service { … } }`;
                // the root's span runs from its name to the end of its property block.
                val rootName = expectName("the root block name")
                val properties = parsePropertyBlock("root block name")
                val root = RootBlock(rootName, properties, rootName.loc, previousEnd())
                val close = cur()
                // A second root block, or anything else that is not '}', fails here.
                if (kindOf(close) != RBrace) {
                    failTok(close, "expected '}' after the root block (a $word has exactly one), found ${describe(close)}")
                }
                advance()
                return if (word == "template") {
                    TemplateDecl(name, traits, root, startLoc, endOf(close))
                } else {
                    ExtensionDecl(name, targets, traits, root, startLoc, endOf(close))
                }
            }
            "type" -> {
                advance()
                val name = expectName("a type alias name after 'type'")
                expect(Assign, "after type alias name")
                val type = parseType()
                // A type alias ends where its type ends; no terminator follows it.
                return TypeAliasDecl(name, type, startLoc, type.endLoc)
            }
            "package" -> failTok(keyword, "'package' must come first in the file")
            "import" -> failTok(keyword, "imports must come before declarations")
            else -> failTok(
                keyword,
                "expected 'record', 'trait', 'template', 'extension' or 'type', found ${describe(keyword)}",
            )
        }
    }

    /** `{ properties }`; the `{` is expected after [what]. */
    private fun parsePropertyBlock(what: String): List<PropertyDecl> {
        expect(LBrace, "after $what")
        val properties = ArrayList<PropertyDecl>()
        // End of input inside the block fails in parseProperty with "expected a property name or
        // '}'".
        while (kindOf(cur()) != RBrace) properties.add(parseProperty())
        advance()
        return properties
    }

    private fun parseProperty(): PropertyDecl {
        val name = expectName("a property name or '}'")
        // `port?: Int` marks the property optional; the '?' sits between the name and the colon.
        val optional = accept(Question)
        expect(Colon, "after property name")
        val type = parseType()
        // A default can only be a literal, as in `replicas: Int = 1`; the property's span then
        // ends at the literal.
        val default = if (accept(Assign)) parseLiteral("after '='") else null
        return PropertyDecl(name, type, optional, default, name.loc, default?.endLoc ?: type.endLoc)
    }

    // ---- types ----

    /** A type: a union of refined or plain types; a leading `|` makes it a union even with one branch. */
    private fun parseType(): TypeExpr {
        // Docs must be taken before anything calls cur(), which skips and drops them. Docs before
        // and after a leading '|' both go to the first branch.
        val docs = takeDocs()
        // leading holds the token index of a leading '|', or -1 when there is none.
        val leading = if (kindOf(cur()) == Pipe) advance() else -1
        docs.addAll(takeDocs())
        val first = parseRefined()
        // With no leading '|' and no '|' ahead, the plain type is returned and the docs collected
        // above are dropped.
        if (leading < 0 && !pipeAhead()) return first
        val branches = arrayListOf(UnionBranch(first, docs, first.loc, first.endLoc))
        // pipeAhead looks past docs without consuming them, so takeDocs can attach them to the
        // branch that follows the '|'. Docs written between two branches therefore document the
        // later branch.
        while (pipeAhead()) {
            val branchDocs = takeDocs()
            expect(Pipe, "between union branches")
            branchDocs.addAll(takeDocs())
            val type = parseRefined()
            branches.add(UnionBranch(type, branchDocs, type.loc, type.endLoc))
        }
        // A union starts at its leading '|' when there is one, otherwise at its first branch.
        return UnionType(branches, if (leading >= 0) locOf(leading) else first.loc, branches.last().endLoc)
    }

    /** A primary type with any `[predicate]` refinements after it. */
    private fun parseRefined(): TypeExpr {
        var type = parsePrimary()
        // This uses peek() rather than cur(), so a `///` doc before '[' ends the refinements.
        // `Int[> 0][< 10]` nests as RefinedType(RefinedType(Int, > 0), < 10).
        while (kindOf(peek()) == LBracket) {
            advance()
            val predicate = parsePredicate()
            val close = expect(RBracket, "to close the refinement")
            type = RefinedType(type, predicate, type.loc, endOf(close))
        }
        return type
    }

    private fun parsePrimary(): TypeExpr {
        val start = cur()
        return when (kindOf(start)) {
            LBracket -> {
                advance()
                // The element is a full type, so a list element can itself be a union or a refined
                // type; a ':' after it makes a map, as in `[String: Int]`.
                val element = parseType()
                if (accept(Colon)) {
                    val value = parseType()
                    val close = expect(RBracket, "to close the map type")
                    MapType(element, value, locOf(start), endOf(close))
                } else {
                    val close = cur()
                    if (kindOf(close) != RBracket) {
                        failTok(close, "expected ']' or ':' after the element type, found ${describe(close)}")
                    }
                    advance()
                    ListType(element, locOf(start), endOf(close))
                }
            }
            Name -> {
                val name = parseQualifiedName("a type")
                // Only a single-part name equal to a PrimitiveKind constant's name becomes a
                // primitive; a qualified name is always a reference.
                val primitive = PRIMITIVES[name.parts.singleOrNull()?.name]
                if (primitive != null) PrimitiveType(primitive, name.loc, name.endLoc) else TypeRef(name, name.loc, name.endLoc)
            }
            else -> failTok(start, "expected a type, found ${describe(start)}")
        }
    }

    private fun parseTypeRef(what: String): TypeRef {
        val name = parseQualifiedName(what)
        return TypeRef(name, name.loc, name.endLoc)
    }

    // ---- predicates ----

    private fun parsePredicate(): Predicate {
        val startLoc = locOf(cur())
        val length = atWord("length")
        if (length) advance()
        // `length` makes the value's length the subject: `String[length > 0]` compares the length,
        // while `Int[> 0]` compares the value.
        val subject = if (length) PredicateSubject.Length else PredicateSubject.Value
        val token = cur()
        // Comparison tokens map through COMPARISONS; any other kind gives null, and parsing falls
        // through to 'in' and 'matches'.
        val op = COMPARISONS[kindOf(token)]
        if (op != null) {
            advance()
            val value = parseLiteral("after '${tokenText(token)}'")
            return ComparisonPredicate(subject, op, value, startLoc, value.endLoc)
        }
        if (atWord("in")) {
            advance()
            // `in [a, b]` is a set; otherwise `in lo..hi` is a range, as in `in 1..65535`.
            if (kindOf(cur()) == LBracket) {
                // A set predicate has no subject, so `length in [ … ]` is rejected; length takes
                // only ranges.
                if (length) failTok(cur(), "expected a range 'lo..hi' after 'length in', found '['")
                advance()
                val values = arrayListOf(parseLiteral("in the set"))
                while (accept(Comma)) values.add(parseLiteral("after ','"))
                val close = expect(RBracket, "to close the set")
                return SetMembershipPredicate(values, startLoc, endOf(close))
            }
            val lo = parseLiteral("after 'in'")
            expect(DotDot, "after the range's lower bound")
            val hi = parseLiteral("after '..'")
            return RangeMembershipPredicate(subject, lo, hi, startLoc, hi.endLoc)
        }
        // 'matches' accepts only a string token, not any literal, and is not allowed after
        // 'length'.
        if (!length && atWord("matches")) {
            advance()
            val pattern = cur()
            if (kindOf(pattern) != Text) failTok(pattern, "expected a string after 'matches', found ${describe(pattern)}")
            advance()
            val literal = StringLiteral(payloadOf(pattern) as String, locOf(pattern), endOf(pattern))
            return MatchesPredicate(literal, startLoc, literal.endLoc)
        }
        // Both failTok calls throw, so the function never falls off its end.
        if (length) failTok(token, "expected a comparison operator or 'in' after 'length', found ${describe(token)}")
        failTok(token, "expected a predicate (a comparison, 'length', 'in' or 'matches'), found ${describe(token)}")
    }

    // ---- literals and names ----

    /** A literal; [where] completes the message "expected a literal …". */
    private fun parseLiteral(where: String): LiteralValue {
        // Each branch below yields a node or null; null, including a name other than true or
        // false, falls to the failTok after the elvis.
        val token = cur()
        val loc = locOf(token)
        val end = endOf(token)
        val literal = when (kindOf(token)) {
            // Number payloads arrive already signed from the lexer, so `-5` is a single IntNumber
            // token.
            IntNumber -> IntLiteral(payloadOf(token) as Long, loc, end)
            FloatNumber -> FloatLiteral(payloadOf(token) as Double, loc, end)
            Text -> StringLiteral(payloadOf(token) as String, loc, end)
            Name -> when (tokenText(token)) {
                "true" -> BoolLiteral(true, loc, end)
                "false" -> BoolLiteral(false, loc, end)
                else -> null
            }
            Colon -> {
                // A symbol is `:` directly followed by a name.
                val name = token + 1
                // token + 1 reads the raw next token, docs included. The name must start exactly
                // where ':' ends, so `:debug` is a symbol and `: debug` fails.
                if (kindOf(name) != Name || locOf(name) != end) failTok(token, "expected a symbol name directly after ':'")
                // This advance consumes the ':'; the shared advance below then consumes the name.
                advance()
                SymbolLiteral(tokenText(name), loc, endOf(name))
            }
            else -> null
        } ?: failTok(token, "expected a literal $where, found ${describe(token)}")
        advance()
        return literal
    }

    private fun parseQualifiedName(what: String): QualifiedName {
        val parts = arrayListOf(expectName(what))
        // Because this uses peek(), a doc token between parts ends the name; `a.b.C` collects
        // three parts.
        while (kindOf(peek()) == Dot) {
            advance()
            parts.add(expectName("a name after '.'"))
        }
        return QualifiedName(parts, parts.first().loc, parts.last().endLoc)
    }

    /**
     * Every name read goes through here, so its message reads "expected <what>, found …".
     */
    private fun expectName(what: String): Identifier {
        val token = cur()
        if (kindOf(token) != Name) failTok(token, "expected $what, found ${describe(token)}")
        advance()
        return Identifier(tokenText(token), locOf(token), endOf(token))
    }

    // ---- token helpers ----

    private fun kindOf(i: Int): SchemaTokenKind = KINDS[tokens.kindOrdinal(i)]

    /** The next significant token: skips `///` docs and fails on a lexical error. */
    private fun cur(): Int {
        // Docs skipped here are lost, so callers that want them call takeDocs before any cur().
        while (kindOf(peek()) == Doc) advance()
        val token = peek()
        // An Invalid token becomes the parse failure, carrying the lexer's message.
        if (kindOf(token) == Invalid) failTok(token, payloadOf(token) as String)
        return token
    }

    private fun atWord(word: String): Boolean {
        val token = cur()
        return kindOf(token) == Name && tokenText(token) == word
    }

    /**
     * On a mismatch nothing is consumed; on a match exactly one token is consumed.
     */
    private fun accept(kind: SchemaTokenKind): Boolean {
        if (kindOf(cur()) != kind) return false
        advance()
        return true
    }

    /** Consumes a token of [kind], or fails with "expected '…' [where], found …". */
    private fun expect(kind: SchemaTokenKind, where: String): Int {
        val token = cur()
        if (kindOf(token) != kind) failTok(token, "expected '${kind.text}' $where, found ${describe(token)}")
        // Returns the consumed token's index, which callers pass to endOf or locOf for spans.
        return advance()
    }

    /** Consumes the `///` doc runs at the cursor. */
    private fun takeDocs(): MutableList<DocComment> {
        val docs = ArrayList<DocComment>()
        // Each Doc token already holds a whole coalesced run of `///` lines, as the lexer
        // produces.
        while (kindOf(peek()) == Doc) docs.add(payloadOf(advance()) as String)
        return docs
    }

    /** Whether the next token after any `///` docs is `|`; consumes nothing. */
    private fun pipeAhead(): Boolean {
        var i = peek()
        // Steps raw indices; the list always ends with End, so the loop stops.
        while (kindOf(i) == Doc) i++
        return kindOf(i) == Pipe
    }

    /**
     * String tokens are described generically rather than by their contents.
     */
    private fun describe(token: Int): String = when (kindOf(token)) {
        End -> "end of input"
        Text -> "a string"
        else -> "'${tokenText(token)}'"
    }

    companion object {
        /**
         * TokenList stores ordinals, and KINDS maps them back by position in
         * SchemaTokenKind.entries, the same order the lexer used.
         */
        private val KINDS = SchemaTokenKind.entries
        /**
         * Keyed by constant name, which parsePrimary matches against single-part type names.
         */
        private val PRIMITIVES = PrimitiveKind.entries.associateBy { it.name }
        /**
         * Only these six kinds start a comparison predicate; the lexer tells the two-character
         * operators apart from the one-character ones.
         */
        private val COMPARISONS = mapOf(
            EqEq to ComparisonOp.EQ,
            NotEq to ComparisonOp.NEQ,
            Lt to ComparisonOp.LT,
            Le to ComparisonOp.LE,
            Gt to ComparisonOp.GT,
            Ge to ComparisonOp.GE,
        )
    }
}
