package xdcl.eval.internal

import xdcl.eval.DiagnosticData
import xdcl.eval.ExtensibleScope
import xdcl.eval.NamedSchema
import xdcl.eval.ParsedNamedSchema
import xdcl.eval.PrimitiveKind
import xdcl.eval.QName
import xdcl.eval.RegistryBuildResult
import xdcl.eval.RegistryWarning
import xdcl.eval.ResolvedBoolLiteral
import xdcl.eval.ResolvedComparison
import xdcl.eval.ResolvedComparisonOp
import xdcl.eval.ResolvedDefaultRule
import xdcl.eval.ResolvedExtension
import xdcl.eval.ResolvedFloatLiteral
import xdcl.eval.ResolvedIntLiteral
import xdcl.eval.ResolvedList
import xdcl.eval.ResolvedLiteral
import xdcl.eval.ResolvedMap
import xdcl.eval.ResolvedMatches
import xdcl.eval.ResolvedPredicate
import xdcl.eval.ResolvedPredicateSubject
import xdcl.eval.ResolvedPrimitive
import xdcl.eval.ResolvedProperty
import xdcl.eval.ResolvedRangeMembership
import xdcl.eval.ResolvedRecord
import xdcl.eval.ResolvedRefinement
import xdcl.eval.ResolvedSetMembership
import xdcl.eval.ResolvedStringLiteral
import xdcl.eval.ResolvedSymbolLiteral
import xdcl.eval.ResolvedTemplate
import xdcl.eval.ResolvedTrait
import xdcl.eval.ResolvedType
import xdcl.eval.ResolvedUnion
import xdcl.eval.SchemaRegistry
import xdcl.eval.EvalError
import xdcl.eval.containsDefaultRule
import xdcl.eval.renderTypeName
import xdcl.eval.declaredProperties
import xdcl.eval.kindLabel
import xdcl.schema.ParseResult
import xdcl.schema.Parser
import xdcl.schema.ast.packageParts
import xdcl.schema.ast.BoolLiteral
import xdcl.schema.ast.ComparisonOp
import xdcl.schema.ast.ComparisonPredicate
import xdcl.schema.ast.ExtensionDecl
import xdcl.schema.ast.FloatLiteral
import xdcl.schema.ast.IntLiteral
import xdcl.schema.ast.ListType
import xdcl.schema.ast.LiteralValue
import xdcl.schema.ast.MapType
import xdcl.schema.ast.MatchesPredicate
import xdcl.schema.ast.Predicate
import xdcl.schema.ast.PredicateSubject
import xdcl.schema.ast.PrimitiveType
import xdcl.schema.ast.PropertyDecl
import xdcl.schema.ast.RangeMembershipPredicate
import xdcl.schema.ast.RecordDecl
import xdcl.schema.ast.RefinedType
import xdcl.schema.ast.SchemaFile
import xdcl.schema.ast.SetMembershipPredicate
import xdcl.schema.ast.StringLiteral
import xdcl.schema.ast.SymbolLiteral
import xdcl.schema.ast.TemplateDecl
import xdcl.schema.ast.TraitDecl
import xdcl.schema.ast.TypeAliasDecl
import xdcl.schema.ast.TypeExpr
import xdcl.schema.ast.TypeRef
import xdcl.schema.ast.UnionType
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/**
 * Builds a [SchemaRegistry] from one or more parsed schema files. Two-phase
 * design: [parseAll] produces per-file ASTs + imports (parse errors
 * short-circuit); [build] runs symbol collection, record-stub allocation,
 * trait-set resolution, alias resolution, property typing, and precomputed
 * extension applicability.
 *
 * Errors short-circuit immediately, so [firstError] will always be non-null in
 * the failure path.
 */
internal class RegistryBuilder(
    private val schemas: List<NamedSchema> = emptyList(),
    private val preParsed: List<ParsedNamedSchema> = emptyList(),
) {
    // Maps documentName → SourceMap (for location resolution in error messages).
    private val sourceMaps = mutableMapOf<String, SourceMap>()

    // First error encountered; the build terminates as soon as it's set.
    // Subsequent setError() calls are no-ops, ensuring fail-fast behavior.
    private var firstError: EvalError? = null

    // Record stubs allocated after symbol collection (before property/trait resolution).
    private val recordStubs = mutableMapOf<QName, ResolvedRecord>()

    // Trait stubs allocated after symbol collection (before property resolution).
    private val traitStubs = mutableMapOf<QName, ResolvedTrait>()

    // Resolved type aliases (memoized by resolveAliasByQName).
    private val resolvedAliases = mutableMapOf<QName, ResolvedType>()

    // Set of alias QNames currently being resolved; detects circular aliases.
    private val resolvingAliases = mutableSetOf<QName>()

    // Unresolved type alias declarations with context; resolved by resolveAllAliases()
    // once all stubs are allocated so forward references work.
    private val aliasDecls = mutableMapOf<QName, DeclEntry<TypeAliasDecl>>()

    // Set of QNames of all declared templates; used to classify unresolved refs as "template" errors.
    private val templateQNames = mutableSetOf<QName>()

    // Resolved template shapes (populated by resolveTemplate); queried by
    // resolveExtensionTargetRef to wire @(TemplateName extension) into
    // ResolvedExtension.targetScopes.
    private val resolvedTemplates = mutableMapOf<QName, ResolvedTemplate>()

    // Per-resolved-extension set of declared single-template targets (the
    // `@(TemplateName extension)` modifier form). Populated by resolveExtension.
    // Used by precomputeApplicableExtensions and populateExtensionTargetScopes
    // to union direct-template targets with trait-derived matches.
    private val directTargetScopesByExtension =
        mutableMapOf<ResolvedExtension, MutableSet<ExtensibleScope>>()

    fun build(): RegistryBuildResult {
        // Phase A: parse.
        // parseAll returns null when any Invalid result arrives (setError was called);
        // the null-coalescing (?:) propagates the error immediately via return.
        val parsed = (parseAll() ?: return errorResult()) + adoptParsed(preParsed)
        val warnings = mutableListOf<RegistryWarning>()

        // Phase B: import checks, symbol collection.
        collectDuplicateImportWarnings(parsed, warnings)
        // errorResult carries only the first error and the source maps, so duplicate-import
        // warnings gathered above are dropped on failure.
        if (!validateImports(parsed)) return errorResult()

        val recordDecls = mutableMapOf<QName, DeclEntry<RecordDecl>>()
        val traitDecls = mutableMapOf<QName, DeclEntry<TraitDecl>>()
        val templateDecls = mutableListOf<DeclEntry<TemplateDecl>>()
        val extensionDecls = mutableListOf<DeclEntry<ExtensionDecl>>()
        if (!collectSymbols(parsed, recordDecls, traitDecls, templateDecls, extensionDecls))
            return errorResult()

        // Phase C: allocate stubs, resolve type aliases (fills resolvedAliases so
        // resolveTypeRef can return the cached result), fill trait and record properties.
        for ((qname, _) in recordDecls) recordStubs[qname] = ResolvedRecord(qname)
        for ((qname, _) in traitDecls) traitStubs[qname] = ResolvedTrait(qname)

        if (!resolveAllAliases()) return errorResult()

        // Traits are filled first because mergeOwnAndTraitProperties reads trait.properties when
        // records merge. Records filled first would merge empty trait lists.
        if (!fillTraitProperties(traitDecls)) return errorResult()
        if (!fillRecordProperties(recordDecls)) return errorResult()

        // Phase D: resolve templates + extensions.
        val templates = templateDecls.map { entry ->
            val resolved = resolveTemplate(entry) ?: return errorResult()
            resolved.also { resolvedTemplates[it.qname] = it }
        }
        // map is inline, so this return leaves build itself, not just the lambda.
        val extensions = extensionDecls.map { entry -> resolveExtension(entry) ?: return errorResult() }

        // Phase E: build trait inverted index and precompute extension applicability.
        // extensibleScopes is the union of templates, record stubs with traits, and extensions with
        // traits — all types that implement Extensible.
        val extensibleScopes: List<ExtensibleScope> =
            templates +
                recordStubs.values.filter { it.traits.isNotEmpty() } +
                extensions.filter { it.traits.isNotEmpty() }

        val traitToScopes = buildTraitToScopes(extensibleScopes)
        // targetScopes must be populated before precomputeApplicableExtensions uses it.
        populateExtensionTargetScopes(traitToScopes, extensions)
        val rawApplicable = precomputeApplicableExtensions(traitToScopes, extensibleScopes, extensions)

        // Phase F: property collision errors first, then per-scope rootName
        // collision warnings.
        if (!checkExtensionPropertyConflicts(extensibleScopes, rawApplicable)) return errorResult()
        val applicableExtensions = mutableMapOf<ExtensibleScope, List<ResolvedExtension>>()
        val collidingByScope = mutableMapOf<ExtensibleScope, Map<String, List<ResolvedExtension>>>()
        for (scope in extensibleScopes) {
            // Scopes with no applicable extension get no entry in applicableExtensions or
            // collidingByScope.
            val exts = rawApplicable[scope] ?: continue
            val byRoot = exts.groupBy { it.rootName }
            // Every extension sharing a root name is dropped, not just the later ones. If A and B
            // both declare root "x" in one scope, neither applies there and one warning names
            // both.
            val colliding = byRoot.filter { it.value.size > 1 }
            for ((rootName, collidingExts) in colliding) {
                warnings.add(buildCollisionWarning(rootName, collidingExts, scope))
            }
            applicableExtensions[scope] = exts.filter { it.rootName !in colliding }
            if (colliding.isNotEmpty()) collidingByScope[scope] = colliding
        }

        // Grouped over all extensions regardless of scope. Templates can use associateBy because
        // collectSymbols already rejects a root name used by two templates.
        val extensionsByRootName = extensions.groupBy { it.rootName }
        val templatesByRootName = templates.associateBy { it.rootName }

        return RegistryBuildResult.Built(
            SchemaRegistry(
                templatesByRootName = templatesByRootName,
                recordsByQName = recordStubs.toMap(),
                applicableExtensions = applicableExtensions,
                extensionsByRootName = extensionsByRootName,
                collidingByScope = collidingByScope,
                warnings = warnings,
                schemaSourceMaps = sourceMaps.toMap(),
                traitsByQName = traitStubs.toMap(),
                scopesByTrait = traitToScopes,
                typeAliasesByQName = resolvedAliases.toMap(),
            )
        )
    }

    // -------------------------------------------------------------------------
    // Error helper
    // -------------------------------------------------------------------------

    private fun setError(error: EvalError) {
        // The first error wins. Later calls are ignored, so each failing phase returns right after
        // setting its error.
        if (firstError == null) firstError = error
    }

    private fun errorResult(): RegistryBuildResult.Errors =
        RegistryBuildResult.Errors(
            listOf(checkNotNull(firstError) { "errorResult() with no firstError" }),
            sourceMaps.toMap(),
        )

    // -------------------------------------------------------------------------
    // Phase A — parse
    // -------------------------------------------------------------------------

    /**
     * Phase A: parse all source files and build the [ParsedSchema] list.
     * Returns null when any parse error forces an early [EvalError] return.
     */
    private fun parseAll(): List<ParsedSchema>? {
        val out = ArrayList<ParsedSchema>(schemas.size)
        for (schema in schemas) {
            // A map is stored even for an invalid parse, so the error location can be resolved.
            // Schemas after the first invalid one are never parsed.
            val pr = Parser.parse(schema.documentName, schema.source)
            // Pre-populate sourceMaps so error location resolution works even when parsing fails.
            sourceMaps[schema.documentName] = pr.sourceMap
            when (pr) {
                is ParseResult.Invalid -> {
                    // Set error and return null — the short-circuit happens in the caller via ?:
                    val first = pr.errors.first()
                    setError(EvalError(first.loc, schema.documentName, first.message, first.endLoc))
                    return null
                }
                is ParseResult.Valid -> out.add(
                    buildParsedSchema(schema.documentName, pr.file, pr.sourceMap)
                )
            }
        }
        return out
    }

    /**
     * Adopts pre-parsed [ParsedNamedSchema] inputs into the same [ParsedSchema] shape
     * Phase A produces for source strings, so the later phases and symbol resolution
     * are unchanged.
     */
    private fun adoptParsed(input: List<ParsedNamedSchema>): List<ParsedSchema> =
        input.map { buildParsedSchema(it.documentName, it.file, it.sourceMap) }

    /**
     * Derives the [ParsedSchema] components from an already-parsed [file] + [sourceMap].
     * Shared by Phase A (source strings) and [adoptParsed] (pre-parsed), so both paths
     * yield identical downstream component shapes.
     */
    private fun buildParsedSchema(
        documentName: String,
        file: SchemaFile,
        sourceMap: SourceMap,
    ): ParsedSchema {
        // Maps are keyed by document name, so a later schema with the same name replaces an
        // earlier one's map.
        sourceMaps[documentName] = sourceMap
        val importsWithLoc = file.imports.map { decl ->
            ImportInfo(decl.name.parts.map { it.name }, decl.loc, decl.endLoc)
        }
        return ParsedSchema(
            documentName = documentName,
            file = file,
            sourceMap = sourceMap,
            pkg = file.packageParts,
            imports = importsWithLoc,
        )
    }

    /**
     * Emits a [RegistryWarning] for each duplicate import of the same package within a single
     * document. Location is placed on the repeated occurrence.
     */
    private fun collectDuplicateImportWarnings(
        parsed: List<ParsedSchema>,
        warnings: MutableList<RegistryWarning>,
    ) {
        for (ps in parsed) {
            // Track the first-occurrence loc of each imported package.
            val seen = HashMap<List<String>, Int>() // pkg → first loc
            for (imp in ps.imports) {
                val prevLoc = seen[imp.pkg]
                if (prevLoc != null) {
                    val prevPos = ps.sourceMap.resolve(prevLoc)
                    val firstLoc = locationPrefix(ps.documentName, prevPos)
                    warnings.add(
                        RegistryWarning(
                            imp.loc,
                            ps.documentName,
                            "duplicate import of package '${imp.pkg.joinToString(".")}'; " +
                                "first imported at $firstLoc",
                            imp.endLoc,
                        )
                    )
                } else {
                    // Only the first occurrence is stored, so a third import of a package also
                    // points back to the first.
                    seen[imp.pkg] = imp.loc
                }
            }
        }
    }

    /**
     * Validates that every imported package is declared by some file in this build.
     *
     * Returns false after calling [setError] if an undefined import is found.
     */
    private fun validateImports(parsed: List<ParsedSchema>): Boolean {
        // Collect the package paths that the files declare.
        val declaredPackages = parsed.mapTo(HashSet<List<String>>()) { it.pkg }

        for (ps in parsed) {
            for (imp in ps.imports) {
                if (imp.pkg !in declaredPackages) {
                    setError(
                        EvalError(
                            imp.loc,
                            ps.documentName,
                            "imported package '${imp.pkg.joinToString(".")}' is not defined",
                            imp.endLoc,
                        )
                    )
                    return false
                }
            }
        }
        return true
    }

    // -------------------------------------------------------------------------
    // Symbol collection
    // -------------------------------------------------------------------------

    /**
     * Symbol collection: walks all parsed top-level declarations, builds a duplicate-name index,
     * and populates the build-phase collections ([recordDecls], [traitDecls], [templateDecls],
     * [extensionDecls]). Returns false and calls [setError] on the first duplicate.
     */
    private fun collectSymbols(
        parsed: List<ParsedSchema>,
        recordDecls: MutableMap<QName, DeclEntry<RecordDecl>>,
        traitDecls: MutableMap<QName, DeclEntry<TraitDecl>>,
        templateDecls: MutableList<DeclEntry<TemplateDecl>>,
        extensionDecls: MutableList<DeclEntry<ExtensionDecl>>,
    ): Boolean {
        // QName → (loc, documentName) for the first declaration, used to build cross-file error messages.
        val seenNames = HashMap<QName, Pair<Int, String>>()
        // Root name → the template that declares it: a configuration picks its template by root name.
        val seenRoots = HashMap<String, QName>()

        for (ps in parsed) {
            val documentName = ps.documentName
            val pkg = ps.pkg
            // distinct() keeps a package imported twice from matching the same name twice in
            // lookupQNameWithContext and reporting it as ambiguous.
            val importsPkg = ps.imports.map { it.pkg }.distinct()
            val ctx = ResolutionContext(documentName, pkg, importsPkg)

            for (decl in ps.file.decls) {
                val name = decl.name.name
                // All declaration kinds share one namespace per package, so a record and a trait
                // both named X in package a are duplicates.
                val qname = QName(pkg + name)

                // Check for duplicate qualified names across all files.
                seenNames[qname]?.let { (prevLoc, prevDoc) ->
                    val prevSm = checkNotNull(sourceMaps[prevDoc]) { "missing source map for $prevDoc" }
                    val prevPos = prevSm.resolve(prevLoc)
                    setError(
                        EvalError(
                            decl.loc,
                            ps.documentName,
                            "duplicate declaration of '$qname'; first declared at ${locationPrefix(prevDoc, prevPos)}",
                            decl.endLoc,
                        )
                    )
                    return false
                }
                seenNames[qname] = Pair(decl.loc, ps.documentName)

                when (decl) {
                    is TemplateDecl -> {
                        // put returns the previous template for this root name. Root names are
                        // keyed without package, so two templates in different packages still
                        // conflict.
                        seenRoots.put(decl.root.rootName.name, qname)?.let { prev ->
                            setError(EvalError(decl.root.rootName.loc, documentName,
                                "duplicate template root name '${decl.root.rootName.name}'; already the root of template '$prev'", decl.root.rootName.endLoc))
                            return false
                        }
                        templateDecls.add(DeclEntry(decl, ctx))
                        // templateQNames lets references find templates before they are resolved.
                        // resolvedTemplates is filled only in Phase D.
                        templateQNames.add(qname)
                    }
                    is RecordDecl -> recordDecls[qname] = DeclEntry(decl, ctx)
                    is TraitDecl -> traitDecls[qname] = DeclEntry(decl, ctx)
                    is TypeAliasDecl -> aliasDecls[qname] = DeclEntry(decl, ctx)
                    is ExtensionDecl -> extensionDecls.add(DeclEntry(decl, ctx))
                }
            }
        }

        return true
    }

    /**
     * Resolves every declared type alias eagerly via [resolveAliasByQName]. Running all aliases
     * before trait/property resolution ensures forward references work: by the time
     * [resolveTypeRef] first encounters an alias QName, it is already cached in [resolvedAliases]
     * and [resolveAliasByQName] returns the cached result in O(1).
     *
     * Returns false on the first resolution error.
     */
    private fun resolveAllAliases(): Boolean {
        for ((qname, _) in aliasDecls) {
            resolveAliasByQName(qname) ?: return false
        }
        return true
    }

    /**
     * Resolves a type alias, memoizing the result in [resolvedAliases]. The [resolvingAliases]
     * reentrance guard reports a cycle instead of recursing forever. Throws if [qname] is not
     * a declared alias.
     */
    private fun resolveAliasByQName(qname: QName): ResolvedType? {
        // The memo returns the same instance on every later lookup, so all use sites of an alias
        // share one resolved object.
        resolvedAliases[qname]?.let { return it }
        // The guard sees qname again only when its own resolution led back to it. mutableSetOf
        // keeps insertion order, so the path follows the resolution chain: for A = B and B = A it
        // reads "A → B → A". Starting from C = A it reads "C → A → B → A". The error anchors at
        // the alias that closed the cycle.
        if (qname in resolvingAliases) {
            val entry = checkNotNull(aliasDecls[qname]) { "missing alias decl for $qname" }
            val cyclePath = (resolvingAliases.toList() + qname)
                .joinToString(" → ") { it.toString() }
            setError(
                EvalError(
                    entry.decl.loc,
                    entry.ctx.documentName,
                    "type alias '$qname' has a cycle: $cyclePath",
                    entry.decl.endLoc,
                )
            )
            return null
        }
        val entry = checkNotNull(aliasDecls[qname]) { "resolveAliasByQName called for unknown $qname" }
        resolvingAliases.add(qname)
        // The finally removes qname from the guard even on a null result or an exception, so a
        // failed alias cannot later report a cycle that does not exist.
        val result = try {
            resolveType(entry.decl.type, entry.ctx)
        } finally {
            resolvingAliases.remove(qname)
        } ?: return null
        // Refinement alias: the anonymous refinement takes the alias's qname.
        // Union alias: the result is wrapped in a ResolvedUnion named by the alias, keeping the
        // branches and branch docs of a resolved union, or the single resolved type otherwise.
        val aliasType: ResolvedType = if (entry.decl.type is UnionType || result is ResolvedUnion) {
            val resolved = result as? ResolvedUnion
            // Pass branchDocs through so branch doc comments propagate to use sites.
            ResolvedUnion(qname, resolved?.branches ?: listOf(result), resolved?.branchDocs ?: emptyList())
        } else {
            // Only refinements take the alias name, so messages name the nearest alias: B = A
            // where A is a refinement reports 'B'. Records, primitives, lists and maps pass
            // through unchanged, so an alias of them is invisible after resolution.
            if (result is ResolvedRefinement) result.copy(aliasName = qname) else result
        }
        resolvedAliases[qname] = aliasType
        return aliasType
    }

    /**
     * Fills [ResolvedRecord] stubs with resolved properties and trait sets. Must run
     * after [fillTraitProperties] because property merging reads trait.properties.
     */
    private fun fillRecordProperties(recordDecls: Map<QName, DeclEntry<RecordDecl>>): Boolean {
        for ((qname, entry) in recordDecls) {
            val stub = checkNotNull(recordStubs[qname]) { "missing stub for $qname" }
            val properties =
                resolvePropertyList(entry.decl.properties, entry.ctx, "record", qname.last) ?: return false
            // Resolve trait set.
            val resolvedTraits =
                resolveTraitRefs(entry.decl.traits, entry.ctx) ?: return false
            // Records merge own properties with trait properties; errors anchor at the
            // record declaration.
            val merged = mergeOwnAndTraitProperties(
                ownProperties = properties,
                resolvedTraits = resolvedTraits,
                ownerSite = "record '${qname.last}'",
                ownerLoc = entry.decl.loc,
                ownerEndLoc = entry.decl.endLoc,
                ctx = entry.ctx,
            ) ?: return false
            // Apply the carrier check AFTER the trait merge so we inspect the merged property
            // list — a trait-sourced carrier on a record is just as illegal as a directly-declared one.
            if (!checkNoDefaultRuleCarrier(merged, "record", qname.last, entry.decl.loc, entry.decl.endLoc, entry.ctx)) {
                return false
            }
            // Stubs are mutated in place rather than replaced, so references handed out before
            // this point see the filled properties and traits.
            stub.properties = merged
            stub.traits = resolvedTraits.toSet()
        }
        return true
    }

    /**
     * Merges a record's / template's / extension's OWN declared properties with the resolved
     * property set of each applied trait. [ownerSite] is a short human label used in the
     * duplicate-name error (e.g. `"record 'Person'"`, `"template 'Docker'"`, `"extension 'Ext'"`).
     *
     * Returns the merged property list (own properties first, then trait-sourced properties
     * in trait order), or null after setting an error for the first duplicate property name.
     */
    private fun mergeOwnAndTraitProperties(
        ownProperties: List<ResolvedProperty>,
        resolvedTraits: List<ResolvedTrait>,
        ownerSite: String,
        ownerLoc: Int,
        ownerEndLoc: Int,
        ctx: ResolutionContext,
    ): List<ResolvedProperty>? {
        val result = ArrayList<ResolvedProperty>(ownProperties.size)
        // Track each property name alongside the site label of its source (own declaration
        // or the trait that supplied it) for the duplicate error message.
        val origin = HashMap<String, String>()
        // Own names are already unique (resolvePropertyList rejects duplicates), so collisions
        // arise only against a trait. Two traits sharing a property name also fail here.
        for (p in ownProperties) {
            result.add(p)
            origin[p.name] = ownerSite
        }
        for (t in resolvedTraits) {
            val traitSite = "trait '${t.qname.last}'"
            for (p in t.properties) {
                val previouslyAt = origin[p.name]
                if (previouslyAt != null) {
                    // The error anchors at the owner declaration and names both sources, e.g.
                    //   "property 'port' declared in both record 'Person' and trait 'HasPort'".
                    setError(
                        EvalError(
                            ownerLoc,
                            ctx.documentName,
                            "property '${p.name}' declared in both $previouslyAt and $traitSite",
                            ownerEndLoc,
                        )
                    )
                    return null
                }
                // The trait's own ResolvedProperty instance is added, so owners carrying one trait
                // share the same property objects.
                result.add(p)
                origin[p.name] = traitSite
            }
        }
        return result
    }

    /**
     * Emits an error if any property in [merged] has a type containing the `default` reserved
     * dispatch token. Only templates may carry such properties; records and extensions are
     * rejected. [ownerKind] and [ownerName] are the display pieces of the owner, e.g.
     * `record 'Person'` or `extension 'MyExt'`.
     *
     * Error anchor = the owner declaration's `loc` to `endLoc`.
     */
    private fun checkNoDefaultRuleCarrier(
        merged: List<ResolvedProperty>,
        ownerKind: String,
        ownerName: String,
        ownerLoc: Int,
        ownerEndLoc: Int,
        ctx: ResolutionContext,
    ): Boolean {
        for (p in merged) {
            if (!p.type.containsDefaultRule()) continue
            // resolvePropertyList admits default only as a list element or a String-keyed map
            // value, so a carrier here is a list ("defaults") or such a map ("prefabs").
            val slotNoun = if (p.type is ResolvedList) "defaults" else "prefabs"
            setError(EvalError(
                ownerLoc,
                ctx.documentName,
                "'${renderTypeName(p.type)}'-typed property '${p.name}' is not allowed on " +
                    "$ownerKind '$ownerName'; a $slotNoun slot may only be declared on a " +
                    "template (directly or via a trait it carries)",
                ownerEndLoc,
            ))
            return false
        }
        return true
    }

    /**
     * Fills [ResolvedTrait] stubs with resolved properties. Traits do not carry a traits field,
     * so no trait list resolution is needed.
     */
    private fun fillTraitProperties(traitDecls: Map<QName, DeclEntry<TraitDecl>>): Boolean {
        for ((qname, entry) in traitDecls) {
            val stub = checkNotNull(traitStubs[qname]) { "missing stub for $qname" }
            val properties =
                resolvePropertyList(entry.decl.properties, entry.ctx, "trait", qname.last) ?: return false
            stub.properties = properties
        }
        return true
    }

    private fun resolveTemplate(entry: DeclEntry<TemplateDecl>): ResolvedTemplate? {
        val decl = entry.decl
        val ctx = entry.ctx
        val ownProperties =
            resolvePropertyList(decl.root.properties, ctx, "template", decl.name.name) ?: return null
        val resolvedTraits = resolveTraitRefs(decl.traits, ctx) ?: return null
        val merged = mergeOwnAndTraitProperties(
            ownProperties = ownProperties,
            resolvedTraits = resolvedTraits,
            ownerSite = "template '${decl.name.name}'",
            ownerLoc = decl.loc,
            ownerEndLoc = decl.endLoc,
            ctx = ctx,
        ) ?: return null
        return ResolvedTemplate(
            qname = QName(ctx.pkg + decl.name.name),
            rootName = decl.root.rootName.name,
            rootProperties = merged,
            traits = resolvedTraits.toSet(),
        )
    }

    private fun resolveExtension(entry: DeclEntry<ExtensionDecl>): ResolvedExtension? {
        val decl = entry.decl
        val ctx = entry.ctx
        // Resolve targets. Each @(... extension) ref resolves to either a
        // trait (standard trait-applicability) or a single template (direct-template form).
        val targetTraits = mutableSetOf<ResolvedTrait>()
        val directTargetScopes = mutableSetOf<ExtensibleScope>()
        // Trait stubs are checked before templates, and names are unique across kinds, so a ref
        // cannot match both.
        for (targetRef in decl.targetTraits) {
            when (val target = resolveExtensionTargetRef(targetRef, ctx)) {
                is ExtensionTarget.OnTrait -> targetTraits.add(target.trait)
                is ExtensionTarget.OnTemplate -> directTargetScopes.add(target.template)
                null -> return null
            }
        }
        // Resolve body trait refs.
        val resolvedBodyTraits = resolveTraitRefs(decl.traits, ctx) ?: return null
        val ownProperties =
            resolvePropertyList(decl.root.properties, ctx, "extension", decl.name.name) ?: return null
        // Extensions merge own properties with body-trait properties too.
        val mergedProperties = mergeOwnAndTraitProperties(
            ownProperties = ownProperties,
            resolvedTraits = resolvedBodyTraits,
            ownerSite = "extension '${decl.name.name}'",
            ownerLoc = decl.loc,
            ownerEndLoc = decl.endLoc,
            ctx = ctx,
        ) ?: return null
        // Apply the carrier check AFTER the trait merge so a trait-sourced carrier on an
        // extension is caught.
        if (!checkNoDefaultRuleCarrier(
                mergedProperties, "extension", decl.name.name, decl.loc, decl.endLoc, ctx)) {
            return null
        }
        val ext = ResolvedExtension(
            qname = QName(ctx.pkg + decl.name.name),
            rootName = decl.root.rootName.name,
            rootProperties = mergedProperties,
            traits = resolvedBodyTraits.toSet(),
            targetTraits = targetTraits,
            declaredAt = decl.loc,
            declaredIn = ctx.documentName,
            declaredNameAt = decl.name.loc,
        )
        // Record direct-template targets so they fold into targetScopes
        // (and thus apply to this template).
        directTargetScopesByExtension[ext] = directTargetScopes
        return ext
    }

    /**
     * Resolves a single @(... extension) target ref and returns whether it names a
     * trait or a template. Records and other declarations are not valid targets and
     * cause errors.
     */
    private fun resolveExtensionTargetRef(expr: TypeRef, ctx: ResolutionContext): ExtensionTarget? {
        val qname = lookupQNameWithContext(expr, ctx) ?: return null
        traitStubs[qname]?.let { return ExtensionTarget.OnTrait(it) }
        resolvedTemplates[qname]?.let { return ExtensionTarget.OnTemplate(it) }

        if (qname in recordStubs || qname in aliasDecls) {
            setError(
                EvalError(
                    expr.loc,
                    ctx.documentName,
                    "'${qname.last}' is not a trait or template",
                    expr.endLoc,
                )
            )
            return null
        }

        // R-UNRESOLVED-REFERENCE: the QName names no trait, template, record or alias.
        setError(EvalError(expr.loc, ctx.documentName, "unresolved reference '${qname.last}'", expr.endLoc,
            "R-UNRESOLVED-REFERENCE", data = DiagnosticData.UnresolvedReference(qname.last)))
        return null
    }

    // -------------------------------------------------------------------------
    // Applicability index + extension bucket pre-computation
    // -------------------------------------------------------------------------

    /**
     * Precomputes which extensions apply to which scopes using the trait inverted index.
     * Iterates over extensions (not scopes × extensions) so the work is O(|extensions| × avg_rarest_trait_count).
     *
     * For each extension: picks the rarest of its target traits' applicable-scope lists as the
     * candidate set (smallest linear scan), then checks the full target-trait set with O(1) contains.
     *
     * For unconstrained extensions (no targetTraits), every scope is a candidate.
     */
    private fun precomputeApplicableExtensions(
        traitToScopes: Map<ResolvedTrait, List<ExtensibleScope>>,
        extensibleScopes: List<ExtensibleScope>,
        extensions: List<ResolvedExtension>,
    ): Map<ExtensibleScope, List<ResolvedExtension>> {
        val applicableByScope = mutableMapOf<ExtensibleScope, MutableList<ResolvedExtension>>()

        for (ext in extensions) {
            // Scopes explicitly targeted by ext via the
            // `@(TemplateName extension)` modifier. Empty for plain @Trait extensions.
            val directTargets = directTargetScopesByExtension[ext].orEmpty()
            // Unconstrained extension (no target traits, no direct-template targets):
            // applies to every extensible scope.
            val candidates = if (ext.targetTraits.isEmpty() && directTargets.isEmpty()) {
                // With no target traits and no direct targets, targetScopes is empty, so
                // isApplicable returns true for every scope here.
                extensibleScopes
            } else {
                val set = linkedSetOf<ExtensibleScope>()
                if (ext.targetTraits.isNotEmpty()) {
                    // Pick the trait with the smallest indexed scope list as the candidate set.
                    val rareTrait = ext.targetTraits.minByOrNull { traitToScopes[it]?.size ?: 0 }
                    if (rareTrait != null) {
                        set.addAll(traitToScopes[rareTrait] ?: emptyList())
                    }
                }
                // Direct template targets still go through the full trait check, so an extension
                // naming both a trait and a template applies to that template only if it carries
                // every target trait.
                set.addAll(directTargets)
                // Candidates is a superset of the applicable scopes; isApplicable's check
                // below tightens this to exact applicability.
                set
            }
            // Validate candidates against the full applicability rule (candidate scope traits must be
            // a superset of ALL target traits). For the unconstrained case the scopes themselves
            // are the candidates and the superset check is trivially true.
            for (scope in candidates) {
                if (isApplicable(ext, scope)) {
                    applicableByScope.getOrPut(scope) { mutableListOf() }.add(ext)
                }
            }
        }

        return applicableByScope
    }

    /**
     * Returns true if [ext] is applicable to [scope]: every target trait must be present in
     * the scope's trait set (superset check); when the extension's `targetScopes` is
     * non-empty, the scope must additionally appear in that set.
     */
    private fun isApplicable(ext: ResolvedExtension, scope: ExtensibleScope): Boolean {
        // Every target trait must be present, while targetScopes holds scopes carrying any one of
        // them. The loop enforces "all"; the set only narrows candidates.
        for (trait in ext.targetTraitArray) if (trait !in scope.traits) return false
        // An empty targetScopes means unconstrained. It is empty only when there are no target
        // traits and no direct targets, or when no scope carries any target trait; in that second
        // case the trait loop has already failed.
        return ext.targetScopes.isEmpty() || scope in ext.targetScopes
    }

    /**
     * Builds the trait inverted index from the collected extensible scopes.
     * Only traits that appear in at least one scope's trait set are indexed.
     */
    private fun buildTraitToScopes(
        extensibleScopes: List<ExtensibleScope>,
    ): Map<ResolvedTrait, List<ExtensibleScope>> {
        // Each trait's scope list keeps extensibleScopes order: templates, then records, then
        // extensions.
        val traitToScopes = HashMap<ResolvedTrait, MutableList<ExtensibleScope>>()
        for (scope in extensibleScopes) {
            for (trait in scope.traits) {
                traitToScopes.getOrPut(trait) { mutableListOf() }.add(scope)
            }
        }
        return traitToScopes
    }

    /**
     * Populates each extension's `targetScopes` from the direct-template targets recorded
     * during resolveExtension plus the scopes carrying any of its target traits (via
     * traitToScopes).
     */
    private fun populateExtensionTargetScopes(
        traitToScopes: Map<ResolvedTrait, List<ExtensibleScope>>,
        extensions: List<ResolvedExtension>,
    ) {
        for (ext in extensions) {
            val direct = directTargetScopesByExtension[ext].orEmpty()
            // Without target traits, only the direct template targets count. If those are empty
            // too, the extension stays unconstrained.
            ext.targetScopes = if (ext.targetTraits.isEmpty()) {
                direct.toSet()
            } else {
                val set = linkedSetOf<ExtensibleScope>()
                set.addAll(direct)
                for (trait in ext.targetTraits) {
                    traitToScopes[trait]?.let { set.addAll(it) }
                }
                set
            }
        }
    }

    /**
     * Checks whether any extension root name conflicts with a declared property name on the
     * applicable scope. Property declarations are own properties plus trait-provided properties
     * per [declaredProperties]. Returns false after calling [setError] on the first conflict.
     */
    private fun checkExtensionPropertyConflicts(
        extensibleScopes: List<ExtensibleScope>,
        applicableByScope: Map<ExtensibleScope, List<ResolvedExtension>>,
    ): Boolean {
        for (scope in extensibleScopes) {
            val applicable = applicableByScope[scope] ?: continue
            // The error anchors only at the extension's start offset and carries no end offset.
            val propNames = scope.declaredProperties.mapTo(HashSet<String>()) { it.name }
            for (ext in applicable) {
                if (ext.rootName in propNames) {
                    setError(
                        EvalError(
                            ext.declaredAt,
                            ext.declaredIn,
                            "extension '${ext.qname.last}' rootName '${ext.rootName}' conflicts with property '${ext.rootName}' on ${scope.kindLabel} '${scope.qname.last}'",
                        )
                    )
                    return false
                }
            }
        }
        return true
    }

    /** Resolves each trait ref in order; returns null after the first failure. */
    private fun resolveTraitRefs(refs: List<TypeRef>, ctx: ResolutionContext): List<ResolvedTrait>? {
        val out = ArrayList<ResolvedTrait>(refs.size)
        for (ref in refs) {
            out.add(resolveTraitRef(ref, ctx) ?: return null)
        }
        return out
    }

    /** Resolves a ref that must name a trait; any other declaration is an error. */
    private fun resolveTraitRef(expr: TypeRef, ctx: ResolutionContext): ResolvedTrait? {
        val qname = lookupQNameWithContext(expr, ctx) ?: return null
        traitStubs[qname]?.let { return it }
        setError(
            EvalError(
                expr.loc,
                ctx.documentName,
                "'${qname.last}' is not a trait",
                expr.endLoc,
            )
        )
        return null
    }

    // -------------------------------------------------------------------------
    // Shared property-resolution helper
    // -------------------------------------------------------------------------

    /**
     * Resolves a list of [PropertyDecl] nodes into [ResolvedProperty] values.
     *
     * Also checks for duplicate property names within the list; returns null after calling
     * [setError] on the first duplicate found. [ownerKind] and [ownerName] are embedded in
     * the error message (e.g. "record", "Address").
     */
    private fun resolvePropertyList(
        propertyDecls: List<PropertyDecl>,
        ctx: ResolutionContext,
        ownerKind: String,
        ownerName: String,
    ): List<ResolvedProperty>? {
        // Duplicate property name check — done here (not in the caller) so every container
        // (record, trait, template, extension) gets the check via this single call site.
        val seen = mutableMapOf<String, Int>() // name → loc of first occurrence
        for (propDecl in propertyDecls) {
            val name = propDecl.name.name
            // Duplicate names are checked over the whole list before any type is resolved, so a
            // duplicate is reported ahead of type errors in the same list.
            seen[name]?.let { prevLoc ->
                val sm = checkNotNull(sourceMaps[ctx.documentName]) { "missing source map for ${ctx.documentName}" }
                val prevPos = sm.resolve(prevLoc)
                setError(
                    EvalError(
                        propDecl.loc,
                        ctx.documentName,
                        "duplicate property '$name' in $ownerKind '$ownerName'; " +
                            "first declared at ${locationPrefix(ctx.documentName, prevPos)}",
                        propDecl.endLoc,
                    )
                )
                return null
            }
            seen[name] = propDecl.loc
        }

        val out = ArrayList<ResolvedProperty>(propertyDecls.size)
        for (propDecl in propertyDecls) {
            val resolvedType = resolveType(propDecl.type, ctx)
                ?: return null
            // `default` may only appear as the direct element of a `ResolvedList` or as the
            // direct value of a `ResolvedMap` with key `ResolvedPrimitive(String)`. Any other
            // placement is an error, checked AFTER the declared type is fully resolved so
            // failures attach to the declaration site.
            val isDefaultRuleList = resolvedType is ResolvedList &&
                resolvedType.element === ResolvedDefaultRule
            val isDefaultRuleStringMap = resolvedType is ResolvedMap &&
                resolvedType.value === ResolvedDefaultRule &&
                (resolvedType.key as? ResolvedPrimitive)?.kind == PrimitiveKind.String
            if (resolvedType.containsDefaultRule() && !isDefaultRuleList && !isDefaultRuleStringMap) {
                setError(EvalError(
                    propDecl.type.loc,
                    ctx.documentName,
                    "'default' may only be used as the element type of a list ('[default]') or the value type " +
                        "of a String-keyed map ('[String: default]'); found '${renderTypeName(resolvedType)}'",
                    propDecl.type.endLoc,
                ))
                return null
            }
            val defaultValue = propDecl.default
            // The kind check runs first, so a String literal on an Int property fails here.
            // Refinement bounds are tested only on kind-compatible defaults.
            if (defaultValue != null && !defaultMatchesType(defaultValue, resolvedType)) {
                setError(
                    EvalError(
                        defaultValue.loc,
                        ctx.documentName,
                        "default value of type ${defaultValue.primitiveKind.name} does not match declared type ${renderTypeName(resolvedType)}",
                        defaultValue.endLoc,
                    )
                )
                return null
            }
            // kindMatches (true above) only proves kind-membership of the leaf. Bind the default
            // to the resolved refinement tree and reject it if it violates a kind-compatible
            // refinement.
            if (defaultValue != null && DefaultLiteral.bind(defaultValue, resolvedType) == null) {
                val topRefinement = DefaultLiteral.firstKindCompatibleRefinement(defaultValue, resolvedType)
                if (topRefinement != null) {
                    // Attach suggestions to the default-value violation.
                    val effective = DefaultLiteral.effective(defaultValue)
                    val suggestions = RefinementChecker.suggestionNames(effective, topRefinement.predicate)
                    setError(
                        EvalError(
                            defaultValue.loc,
                            ctx.documentName,
                            RefinementChecker.violationMessage(effective, topRefinement, "default value"),
                            defaultValue.endLoc,
                            if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                            data = suggestions.takeIf { it.isNotEmpty() }?.let { DiagnosticData.Suggestions(it) },
                        )
                    )
                    return null
                }
            }
            out.add(
                ResolvedProperty(
                    name = propDecl.name.name,
                    type = resolvedType,
                    optional = propDecl.optional,
                    default = propDecl.default,
                    declaredAt = propDecl.loc,
                    declaredIn = ctx.documentName,
                )
            )
        }
        return out
    }

    /**
     * Checks whether the kind of the [literal] value is compatible with [type].
     * Delegates to [DefaultLiteral.kindMatches].
     */
    private fun defaultMatchesType(literal: LiteralValue, type: ResolvedType): Boolean {
        return DefaultLiteral.kindMatches(literal, type)
    }

    // -------------------------------------------------------------------------
    // Shared symbol-resolution helpers
    // -------------------------------------------------------------------------

    /**
     * Resolves a [TypeExpr] node to a [ResolvedType]. Dispatches to sub-resolvers for each
     * variant.
     */
    private fun resolveType(expr: TypeExpr, ctx: ResolutionContext): ResolvedType? = when (expr) {
        is PrimitiveType -> ResolvedPrimitive(expr.kind.resolved)
        is ListType -> {
            val element = resolveType(expr.element, ctx) ?: return null
            ResolvedList(element)
        }
        is MapType -> {
            val key = resolveType(expr.key, ctx) ?: return null
            val value = resolveType(expr.value, ctx) ?: return null
            ResolvedMap(key, value)
        }
        is UnionType -> resolveUnionType(expr, ctx)
        is TypeRef -> resolveTypeRef(expr, ctx)
        is RefinedType -> resolveRefinedType(expr, ctx)
    }

    /**
     * Resolves a [RefinedType] AST node (e.g. `String[length > 0]`) to a [ResolvedRefinement].
     * The base must be a primitive; refinements of refinements are rejected.
     * The refinement's qname is set to an anonymous placeholder
     * `QName(listOf("<anonymous>"))` — an alias gives it its own name in [resolveAliasByQName].
     */
    private fun resolveRefinedType(expr: RefinedType, ctx: ResolutionContext): ResolvedRefinement? {
        // The base is resolved first, so an unresolved base is reported ahead of any predicate
        // error. An alias of a primitive is a valid base; an alias of a refinement is not.
        val base = resolveType(expr.base, ctx) ?: return null
        val primitive =
            base as? ResolvedPrimitive
                ?: if (base is ResolvedRefinement) {
                    setError(
                        EvalError(
                            expr.base.loc,
                            ctx.documentName,
                            "refinement of a refinement type is not supported (base type '${renderTypeName(base)}' is itself a refinement)",
                            expr.base.endLoc,
                        )
                    )
                    return null
                } else {
                    setError(
                        EvalError(
                            expr.base.loc,
                            ctx.documentName,
                            "refinement base must be a primitive type (got '${renderTypeName(base)}')",
                            expr.base.endLoc,
                        )
                    )
                    return null
                }
        val pred = resolvePredicate(expr.predicate, primitive, ctx) ?: return null
        // A refinement written inline on a property keeps the name "<anonymous>" in violation
        // messages. Only an alias renames it.
        return ResolvedRefinement(QName(listOf("<anonymous>")), primitive, pred)
    }

    /**
     * Resolves a [Predicate] AST node to a [ResolvedPredicate] in the context of [base].
     * Each clause is validated against the base kind.
     */
    private fun resolvePredicate(ast: Predicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedPredicate? {
        return when (ast) {
            is ComparisonPredicate -> resolveComparisonPredicate(ast, base, ctx)

            is RangeMembershipPredicate -> resolveRangeMembershipPredicate(ast, base, ctx)

            is SetMembershipPredicate -> resolveSetMembershipPredicate(ast, base, ctx)

            is MatchesPredicate -> resolveMatchesPredicate(ast, base, ctx)
        }
    }

    /** Resolves a [ComparisonPredicate] clause — validates subject and literal kind against [base]. */
    private fun resolveComparisonPredicate(ast: ComparisonPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedComparison? {
        val expectedKind =
            expectedSubjectKind(ast.subject, base, ast.loc, ast.endLoc, ctx) ?: return null
        // For String[length > 0] the expected kind is Int and 0 passes. Int[it > 1.5] fails
        // because Int and Float never mix.
        val litKind = ast.value.primitiveKind
        if (litKind != expectedKind) {
            setError(
                EvalError(
                    ast.value.loc,
                    ctx.documentName,
                    "comparison literal type mismatch: expected ${expectedKind.name}, got ${litKind.name}",
                    ast.value.endLoc,
                )
            )
            return null
        }
        return ResolvedComparison(ast.subject.toResolved(), ast.op.toResolved(), ast.value.toResolved())
    }

    /** Resolves a [RangeMembershipPredicate] clause — validates bounds against base kind. */
    private fun resolveRangeMembershipPredicate(ast: RangeMembershipPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedRangeMembership? {
        val expectedKind =
            expectedSubjectKind(ast.subject, base, ast.loc, ast.endLoc, ctx) ?: return null
        // Ranges apply only to numbers: String[length in 1..10] is accepted, while a range on a
        // String, Bool or Symbol value is rejected.
        if (expectedKind != PrimitiveKind.Int && expectedKind != PrimitiveKind.Float) {
            setError(
                EvalError(
                    ast.loc,
                    ctx.documentName,
                    "range membership requires Int or Float subject (got ${expectedKind.name})",
                    ast.endLoc,
                )
            )
            return null
        }
        if (ast.lo.primitiveKind != expectedKind || ast.hi.primitiveKind != expectedKind) {
            setError(
                EvalError(
                    ast.loc,
                    ctx.documentName,
                    "range bounds must be ${expectedKind.name} literals",
                    ast.endLoc,
                )
            )
            return null
        }
        // Inverted int range detection; float inversion is not checked.
        val loInt: Long? = (ast.lo as? IntLiteral)?.value
        val hiInt: Long? = (ast.hi as? IntLiteral)?.value
        // 10..1 is rejected, and 5..5 is accepted and admits only 5. A reversed Float range such
        // as 2.0..1.0 passes and no value can satisfy it.
        if (loInt != null && hiInt != null && loInt > hiInt) {
            setError(
                EvalError(
                    ast.loc,
                    ctx.documentName,
                    "range lower bound ($loInt) must not exceed upper bound ($hiInt)",
                    ast.endLoc,
                )
            )
            return null
        }
        return ResolvedRangeMembership(ast.subject.toResolved(), ast.lo.toResolved(), ast.hi.toResolved())
    }

    /** Resolves a [SetMembershipPredicate] clause — validates each value kind against base kind. */
    private fun resolveSetMembershipPredicate(ast: SetMembershipPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedSetMembership? {
        // Set values are always checked against the base kind because the clause has no subject.
        // An empty set passes here and admits no value.
        for (v in ast.values) {
            if (v.primitiveKind != base.kind) {
                setError(
                    EvalError(
                        v.loc,
                        ctx.documentName,
                        "set value type mismatch: expected ${base.kind.name}, got ${v.primitiveKind.name}",
                        v.endLoc,
                    )
                )
                return null
            }
        }
        return ResolvedSetMembership(ast.values.map { it.toResolved() })
    }

    /** Resolves a [MatchesPredicate] clause — validates String base and regex compilability. */
    private fun resolveMatchesPredicate(ast: MatchesPredicate, base: ResolvedPrimitive, ctx: ResolutionContext): ResolvedMatches? {
        if (base.kind != PrimitiveKind.String) {
            setError(
                EvalError(
                    ast.loc,
                    ctx.documentName,
                    "'matches' is only valid on String values (base is ${base.kind.name})",
                    ast.endLoc,
                )
            )
            return null
        }
        try {
            // The pattern is compiled only to surface syntax errors. The Regex is discarded, and
            // ResolvedMatches keeps the pattern text.
            Regex(ast.pattern.value)
        } catch (e: Throwable) {
            // An invalid pattern makes the Regex constructor throw.
            setError(
                EvalError(
                    ast.pattern.loc,
                    ctx.documentName,
                    "invalid regex pattern: ${regexErrorDescription(e)}",
                    ast.pattern.endLoc,
                )
            )
            return null
        }
        return ResolvedMatches(ast.pattern.value)
    }

    /**
     * Validates that [subject] is valid against [base] and returns the expected result
     * [PrimitiveKind] for the subject. Returns null (after calling [setError]) when invalid.
     *
     * - `Value`: expected kind = base kind (any base).
     * - `Length`: valid only when base is String; expected kind = Int.
     */
    private fun expectedSubjectKind(
        subject: PredicateSubject,
        base: ResolvedPrimitive,
        loc: Int,
        endLoc: Int,
        ctx: ResolutionContext,
    ): PrimitiveKind? = when (subject) {
        PredicateSubject.Value -> base.kind
        PredicateSubject.Length -> {
            if (base.kind != PrimitiveKind.String) {
                setError(
                    EvalError(
                        loc,
                        ctx.documentName,
                        "'length' is only valid on String values (base is ${base.kind.name})",
                        endLoc,
                    )
                )
                null
            } else {
                PrimitiveKind.Int
            }
        }
    }

    private fun PredicateSubject.toResolved(): ResolvedPredicateSubject = when (this) {
        PredicateSubject.Value -> ResolvedPredicateSubject.Value
        PredicateSubject.Length -> ResolvedPredicateSubject.Length
    }

    private fun ComparisonOp.toResolved(): ResolvedComparisonOp = when (this) {
        ComparisonOp.EQ -> ResolvedComparisonOp.EQ
        ComparisonOp.NEQ -> ResolvedComparisonOp.NEQ
        ComparisonOp.LT -> ResolvedComparisonOp.LT
        ComparisonOp.LE -> ResolvedComparisonOp.LE
        ComparisonOp.GT -> ResolvedComparisonOp.GT
        ComparisonOp.GE -> ResolvedComparisonOp.GE
    }

    private fun LiteralValue.toResolved(): ResolvedLiteral = when (this) {
        is BoolLiteral -> ResolvedBoolLiteral(value)
        is IntLiteral -> ResolvedIntLiteral(value)
        is FloatLiteral -> ResolvedFloatLiteral(value)
        is StringLiteral -> ResolvedStringLiteral(value)
        is SymbolLiteral -> ResolvedSymbolLiteral(value)
    }

    /**
     * Resolves an anonymous [UnionType] into a [ResolvedUnion].
     * Every branch must be resolvable in the enclosing scope; nested unions (including
     * unions reached through an alias) are flattened, and branch order is preserved as written.
     *
     * Ground-primitive collision: any two branches that ground to the same underlying
     * primitive ([PrimitiveKind]) are rejected by [checkGroundPrimitiveDistinctness].
     *
     * Doc-comment propagation: branch docs live in the parallel `branchDocs` slot of
     * [ResolvedUnion], so:
     *   - If the resolved branch is itself a [ResolvedUnion] (flatten case), the inner union's
     *     `branchDocs` are copied verbatim.
     *   - Otherwise the written branch's own docs are carried.
     * When no branch has docs, the result carries an empty `branchDocs` list.
     */
    private fun resolveUnionType(expr: UnionType, ctx: ResolutionContext): ResolvedType? {
        val anonymousQName = QName(listOf("<anonymous>"))

        // Resolve branches with flattening.
        val branches = mutableListOf<ResolvedType>()
        val branchDocs = mutableListOf<List<String>>()
        // Parallel provenance (index into the written [expr.branches], and a display name for its
        // role) used only by the ground-primitive-distinctness diagnostic. When an alias/extends
        // branch is flattened, the source-written branch it expands from is blamed.
        val branchOrigins = mutableListOf<Int>()
        val branchVia = mutableListOf<String?>()
        // branches, branchDocs, branchOrigins and branchVia grow together, so index k means the
        // same member in all four.
        for ((i, branch) in expr.branches.withIndex()) {
            val resolved = resolveType(branch.type, ctx) ?: return null
            if (resolved is ResolvedUnion) {
                // Flatten nested union, carrying its member docs along unchanged.
                // When the inner union has no branchDocs, pad with empty-doc entries so
                // the parallel lists stay aligned.
                branches.addAll(resolved.branches)
                if (resolved.branchDocs.isNotEmpty()) {
                    branchDocs.addAll(resolved.branchDocs)
                } else {
                    // An inner union of 3 undocumented branches adds 3 empty entries, so docs stay
                    // aligned with branches.
                    for (unused in resolved.branches) branchDocs.add(emptyList())
                }
                // Provenance: every resolved member of an aliased/extended branch is "via" that name.
                val via = (branch.type as? TypeRef)?.name?.parts?.last()?.name ?: renderTypeName(resolved)
                for (unused in resolved.branches) {
                    branchOrigins.add(i)
                    branchVia.add(via)
                }
            } else {
                branches.add(resolved)
                branchDocs.add(branch.docs)
                // viaNameFor yields the written type-ref name for refs resolving to a primitive,
                // and null otherwise.
                branchOrigins.add(i); branchVia.add(viaNameFor(branch.type, resolved))
            }
        }

        if (!checkGroundPrimitiveDistinctness(expr, ctx, branches, branchOrigins, branchVia)) return null

        // If every branch has empty docs, an empty list is stored rather than a list of empty
        // lists.
        val docs = if (branchDocs.any { it.isNotEmpty() }) branchDocs else emptyList()
        return ResolvedUnion(anonymousQName, branches, docs)
    }

    /**
     * No two branches of a union may ground to the same underlying primitive [PrimitiveKind].
     * Reports an error naming both colliding branches and the primitive ground, anchored at
     * the source location of the later colliding branch. The index [j] is over the flattened
     * branch list; [branchOrigins]/[branchVia] map back to the source-written [expr] for the
     * location and to a display name for the offending member.
     * Returns false (and sets the error) at the first collision.
     */
    private fun checkGroundPrimitiveDistinctness(
        expr: UnionType,
        ctx: ResolutionContext,
        branches: List<ResolvedType>,
        branchOrigins: List<Int>,
        branchVia: List<String?>,
    ): Boolean {
        // first occurrence of each ground primitive among branches [0..j)
        val seen = HashMap<PrimitiveKind, Int>()
        for (j in branches.indices) {
            val ground = groundPrimitiveKind(branches[j]) ?: continue
            // put returns the earlier index i for the same ground kind. For Int | Port where Port
            // = Int[...], both ground to Int and the error anchors at the written Port branch.
            // Records, lists and maps ground to nothing and never collide.
            val i = seen.put(ground, j) ?: continue
            val written = expr.branches[branchOrigins[j]]
            setError(
                EvalError(
                    written.loc,
                    ctx.documentName,
                    "union branch ${describeBranch(branches, branchVia, j)} collides with branch " +
                        "${describeBranch(branches, branchVia, i)}: both ground to ${ground.name}; " +
                        "a union may have at most one branch per primitive type",
                    written.endLoc,
                ),
            )
            return false
        }
        return true
    }

    /**
     * The primitive kind a branch grounds to: the kind of a [ResolvedPrimitive], or the base
     * kind of a [ResolvedRefinement]; null for any other branch.
     */
    private fun groundPrimitiveKind(resolved: ResolvedType): PrimitiveKind? =
        when (resolved) {
            is ResolvedPrimitive -> resolved.kind
            is ResolvedRefinement -> resolved.base.kind
            else -> null
        }

    /**
     * Display name for the `via '<name>'` clause in the branch description: the written
     * type-ref name when the branch resolves to a plain primitive; null otherwise.
     * The null tells [describeBranch] to omit the via clause entirely.
     */
    private fun viaNameFor(written: TypeExpr, resolved: ResolvedType): String? =
        when {
            // The via name is given only when a written ref resolves to a bare primitive.
            written is TypeRef && resolved is ResolvedPrimitive -> written.name.parts.last().name
            else -> null
        }

    /**
     * Format one union branch for the [checkGroundPrimitiveDistinctness] diagnostic message:
     * `'type'` or `'type' (via 'name')`. The via clause is omitted where [branchVia] is null.
     */
    private fun describeBranch(
        branches: List<ResolvedType>,
        branchVia: List<String?>,
        k: Int,
    ): String {
        val type = renderTypeName(branches[k])
        val via = branchVia[k]
        return if (via == null) "'$type'" else "'$type' (via '$via')"
    }

    /**
     * Resolves a type reference ([TypeRef]) to a [ResolvedType].
     *
     * 1. A single-segment `default` resolves to [ResolvedDefaultRule].
     * 2. Otherwise resolve the QName via [lookupQNameWithContext].
     * 3. Check records, aliases (with reentrance guard), traits (error), and templates (error).
     * 4. Unknown QName → "unresolved reference 'qname'".
     */
    private fun resolveTypeRef(expr: TypeRef, ctx: ResolutionContext): ResolvedType? {
        // A single-segment `default` in a type position resolves to the ResolvedDefaultRule
        // singleton before the user-declared-symbol lookup.
        if (expr.name.parts.size == 1 && expr.name.parts[0].name == "default") return ResolvedDefaultRule
        val qname = lookupQNameWithContext(expr, ctx) ?: return null
        return when {
            // This returns the stub, which may not have its properties or traits yet.
            qname in recordStubs -> recordStubs[qname]!!
            qname in aliasDecls -> resolveAliasByQName(qname)
            qname in traitStubs -> {
                setError(
                    EvalError(
                        expr.loc,
                        ctx.documentName,
                        "'${qname.last}' is a trait and cannot be used as a property type",
                        expr.endLoc,
                    )
                )
                null
            }
            // templateQNames is used because templates are not yet resolved while properties are.
            qname in templateQNames -> {
                setError(
                    EvalError(
                        expr.loc,
                        ctx.documentName,
                        "'${qname.last}' is a template and cannot be used as a property type",
                        expr.endLoc,
                    )
                )
                null
            }
            else -> {
                // R-UNRESOLVED-REFERENCE: lookupQNameWithContext already tried all resolution steps.
                setError(EvalError(expr.loc, ctx.documentName, "unresolved reference '${qname.last}'", expr.endLoc,
                    "R-UNRESOLVED-REFERENCE", data = DiagnosticData.UnresolvedReference(qname.last)))
                null
            }
        }
    }

    /**
     * Full symbol resolution: dotted names use full match only; single-segment names try the
     * current package first, then the file's imported packages. Reports an error when
     * two or more imports match (ambiguity).
     */
    private fun lookupQNameWithContext(expr: TypeRef, ctx: ResolutionContext): QName? {
        val parts = expr.name.parts.map { it.name }
        // Dotted names must be fully qualified. In package a, b.X does not find a.b.X and imports
        // are not searched.
        if (parts.size > 1) {
            // Dotted form: full-name lookup only (no import search).
            val qname = QName(parts)
            if (qname.existsAsAnyKind()) return qname
            val fullDotted = parts.joinToString(".")
            setError(EvalError(expr.loc, ctx.documentName, "unresolved reference '$fullDotted'", expr.endLoc,
                "R-UNRESOLVED-REFERENCE", data = DiagnosticData.UnresolvedReference(fullDotted)))
            return null
        }
        // Single-segment: a name in the current package shadows imported ones;
        // otherwise search the imported packages.
        val simpleName = parts[0]
        val currentPkgQName = QName(ctx.pkg + simpleName)
        // A name in the current package wins even when an imported package also defines it, so no
        // ambiguity is reported.
        if (currentPkgQName.existsAsAnyKind()) return currentPkgQName
        val matches = mutableListOf<QName>()
        for (pkg in ctx.imports) {
            val importQName = QName(pkg + simpleName)
            // Imports are already distinct, so each package adds at most one match.
            if (importQName.existsAsAnyKind()) matches.add(importQName)
        }
        when (matches.size) {
            0 -> {
                setError(EvalError(expr.loc, ctx.documentName, "unresolved reference '$simpleName'", expr.endLoc,
                    "R-UNRESOLVED-REFERENCE", data = DiagnosticData.UnresolvedReference(simpleName)))
                return null
            }
            1 -> return matches[0]
            else -> {
                // For example: ambiguous reference 'X'; defined in 'a', 'b'.
                val pkgStrs = matches.joinToString(", ") { qn -> "'${qn.parts.dropLast(1).joinToString(".")}'" }
                setError(EvalError(expr.loc, ctx.documentName, "ambiguous reference '$simpleName'; defined in $pkgStrs", expr.endLoc))
                return null
            }
        }
    }

    /** True if [this] QName corresponds to any declared type of any kind. */
    private fun QName.existsAsAnyKind(): Boolean =
        this in recordStubs || this in traitStubs || this in aliasDecls || this in templateQNames

    /**
     * Builds a [RegistryWarning] for an extension rootName collision. The warning is anchored
     * at the first declaration site; "all" or "both" is chosen based on group size.
     */
    private fun buildCollisionWarning(
        rootName: String,
        exts: List<ResolvedExtension>,
        scope: ExtensibleScope,
    ): RegistryWarning {
        // Anchor warning at the first declaration site.
        val sorted = exts.sortedByDeclarationSite()
        val anchor = sorted.first()
        // A group of 2 reads "both", 3 or more "all". The listed locations leave out the anchor,
        // whose position the warning itself carries.
        val quantifier = if (sorted.size == 2) "both" else "all"
        val nameList = oxfordList(sorted.map { "'${it.qname.last}'" })
        val locs = sorted.drop(1).joinToString(", ") { it.formatLocation(sourceMaps) }
        return RegistryWarning(
            anchor.declaredAt,
            anchor.declaredIn,
            "in ${scope.kindLabel} '${scope.qname.last}': extensions $nameList (declared at $locs) $quantifier declare root name '$rootName'; $quantifier will be unusable in this scope until renamed",
        )
    }

    // -------------------------------------------------------------------------
    // Private types
    // -------------------------------------------------------------------------

    /** Outcome of resolving an `@(...)` extension target ref: a trait or a single template. */
    private sealed interface ExtensionTarget {
        data class OnTrait(val trait: ResolvedTrait) : ExtensionTarget
        data class OnTemplate(val template: ResolvedTemplate) : ExtensionTarget
    }

    /**
     * Pairs a parsed declaration (type parameter [T]) with the resolution context for its
     * containing document.
     */
    private data class DeclEntry<T>(val decl: T, val ctx: ResolutionContext)

    /** Import clause extracted from a parsed file's imports list. */
    private data class ImportInfo(
        /** Package path of the imported package, e.g. `["b"]` for `import b` or `["a", "b"]` for `import a.b`. */
        val pkg: List<String>,
        /** Source offset of the import clause's start. */
        val loc: Int,
        /** Source offset of the import clause's end. */
        val endLoc: Int,
    )

    /** Per-file parse result after Phase A. */
    private data class ParsedSchema(
        val documentName: String,
        val file: SchemaFile,
        val sourceMap: SourceMap,
        /** Package path of this file's package declaration, e.g. `["a", "b"]` for `package a.b`. */
        val pkg: List<String>,
        /** Import clauses from this file, in declaration order. */
        val imports: List<ImportInfo>,
    )

    /**
     * Pre-resolved context for symbol resolution in a single file.
     * Computed once per file during symbol collection.
     */
    private data class ResolutionContext(
        val documentName: String,
        /** Package path of this file's package declaration. */
        val pkg: List<String>,
        /** List of imported package paths — each is a full package path, not just the first segment. */
        val imports: List<List<String>>,
    )
}

/**
 * The first line of a regex compile error's [Throwable.message], cut before the trailing
 * " near index" context, or "unknown error" when there is no message.
 */
internal fun regexErrorDescription(e: Throwable): String =
    (e.message?.lineSequence()?.firstOrNull() ?: "unknown error").substringBefore(" near index")
