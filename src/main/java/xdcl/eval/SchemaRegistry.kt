package xdcl.eval

import xdcl.data.ast.NamedBlock
import xdcl.data.ast.PropertyAssignment
import xdcl.eval.internal.RegistryBuilder
import xdcl.eval.internal.formatLocation
import xdcl.eval.internal.oxfordList
import xdcl.eval.internal.sortedByDeclarationSite
import xdcl.text.SourceMap

/**
 * The schema registry: immutable lookup indexes over the resolved templates, records, extensions, traits and type
 * aliases of a schema set, plus the diagnostic messages derived from them.
 */
class SchemaRegistry(
  /** Templates keyed by root property name. */
  private val templatesByRootName: Map<String, ResolvedTemplate>,
  /** Records keyed by (possibly multi-segment) QName. */
  private val recordsByQName: Map<QName, ResolvedRecord>,
  /**
   * Extensions applicable to a given scope.
   *
   * Keyed by [ExtensibleScope], so one map covers both template scopes and record scopes.
   */
  private val applicableExtensions: Map<ExtensibleScope, List<ResolvedExtension>>,
  /**
   * Extension lookup by root name.
   */
  private val extensionsByRootName: Map<String, List<ResolvedExtension>>,
  /**
   * Colliding extensions for each scope, as `rootName -> [colliding extensions]`.
   *
   * [unknownPropertyMessage] derives the user-facing collision wording from these entries.
   */
  private val collidingByScope: Map<ExtensibleScope, Map<String, List<ResolvedExtension>>>,
  /**
   * Accumulated registry warnings.
   */
  private val warnings: List<RegistryWarning>,
  /**
   * Source maps for schema files, used to produce line/column locations in diagnostic messages.
   */
  private val schemaSourceMaps: Map<String, SourceMap>,
  /**
   * Traits keyed by fully-qualified name.
   */
  private val traitsByQName: Map<QName, ResolvedTrait>,
  /**
   * Reverse index: for each trait, the scopes (roots and types) that list it.
   */
  private val scopesByTrait: Map<ResolvedTrait, List<ExtensibleScope>>,
  /**
   * Resolved type aliases keyed by fully-qualified name.
   */
  private val typeAliasesByQName: Map<QName, ResolvedType>,
) {
  /**
   * Per-scope acceptable key space: the union of the scope's declared property names and the root names of extensions
   * applicable to the scope. Derived once at construction; consumed by record-branch scoring and configuration-key
   * acceptance checks.
   */
  private val acceptableKeysByScope: Map<ExtensibleScope, Set<String>> =
    (templatesByRootName.values + recordsByQName.values + extensionsByRootName.values.flatten()).associateWith { scope ->
      val declared = scope.declaredProperties
      // Scopes with no applicable extensions contribute only their declared property names.
      val exts = applicableExtensions[scope] ?: emptyList()
      buildSet {
        declared.forEach { add(it.name) }
        exts.forEach { add(it.rootName) }
      }
    }

  /**
   * Precomputed self-referential record QNames.
   *
   * Built once at construction from the [recordsByQName] reference graph. A record is self-referential when it
   * reaches itself through list-element, map-key, map-value or union-branch references.
   */
  private val selfReferentialRecordQNames: Set<QName> = run {
    // The whole reference graph is built first so every walk can read the edges of any record.
    val adjacency: MutableMap<QName, LinkedHashSet<QName>> = HashMap(recordsByQName.size)
    for ((qname, record) in recordsByQName) {
      val refs = LinkedHashSet<QName>()
      for (prop in record.properties) collectRecordRefs(prop.type, refs)
      adjacency[qname] = refs
    }
    // DFS from each record's direct references; a record is kept when the walk pops the start record again.
    recordsByQName.keys.filterTo(HashSet()) { start ->
      val seen = HashSet<QName>()
      // Each walk is seeded with the start's direct references rather than the start itself, so a
      // record only counts when some path leads back to it; a direct self-reference is found on
      // the first pop.
      val stack = ArrayDeque(adjacency[start] ?: emptySet<QName>())
      var reachesSelf = false
      while (stack.isNotEmpty()) {
        val n = stack.removeLast()
        // This is tested before the seen set because the start is never added to it.
        if (n == start) { reachesSelf = true; break }
        // The seen set ends walks through cycles that skip the start. QNames with no adjacency
        // entry act as leaves.
        if (seen.add(n)) stack.addAll(adjacency[n] ?: emptySet())
      }
      reachesSelf
    }
  }

  /**
   * Walks one [ResolvedType] subtree and records every embedded [ResolvedRecord] QName into [out].
   *
   * Containers (list/map/union) recursively walk their members; every other type is treated as a terminal.
   */
  private fun collectRecordRefs(type: ResolvedType, out: MutableSet<QName>) {
    when (type) {
      is ResolvedRecord -> out.add(type.qname)
      is ResolvedList -> collectRecordRefs(type.element, out)
      is ResolvedMap -> { collectRecordRefs(type.key, out); collectRecordRefs(type.value, out) }
      is ResolvedUnion -> type.branches.forEach { collectRecordRefs(it, out) }
      is ResolvedPrimitive, is ResolvedRefinement, is ResolvedTemplate,
      is ResolvedExtension, ResolvedDefaultRule -> Unit
    }
  }

  /**
   * Whether [record] participates in a recursive reference cycle (see [selfReferentialRecordQNames]).
   * A direct self-reference counts.
   */
  fun isSelfReferentialRecord(record: ResolvedRecord): Boolean = record.qname in selfReferentialRecordQNames

  /**
   * Resolve a template in the schema by root name.
   */
  fun resolveTemplate(rootName: String): ResolvedTemplate? = templatesByRootName[rootName]

  /**
   * Returns the property assignment in [body] whose declared root-template property is a list with
   * [ResolvedDefaultRule] as element type, or null.
   *
   * Returns null when [body] has no simple name, the root does not resolve to a template, or no property matches.
   */
  fun defaultRuleProperty(body: NamedBlock): PropertyAssignment? = ruleProperty(body) { type ->
    type is ResolvedList && type.element == ResolvedDefaultRule
  }

  /**
   * Returns the property assignment in [body] whose declared root-template property is a map with
   * [ResolvedDefaultRule] as value type, or null.
   *
   * Returns null when [body] has no simple name, the root does not resolve to a template, or no property matches.
   */
  fun prefabRuleProperty(body: NamedBlock): PropertyAssignment? = ruleProperty(body) { type ->
    type is ResolvedMap && type.value == ResolvedDefaultRule
  }

  /**
   * Shared rule resolution: for each property of [body], looks up the first root property of [body]'s template with
   * the same name and returns the assignment when that property's type satisfies [matches].
   */
  private inline fun ruleProperty(
    body: NamedBlock,
    matches: (ResolvedType) -> Boolean,
  ): PropertyAssignment? {
    // An anonymous block or one whose root names no template cannot carry rule properties.
    val rootName = body.simpleName?.name ?: return null
    val template = resolveTemplate(rootName) ?: return null
    // Body properties are tried in body order, so the first matching assignment wins and later
    // matches are ignored.
    for (prop in body.properties) {
      // Assignments that match no root property of the template are skipped rather than ending the
      // search.
      val declared = template.rootProperties.firstOrNull { it.name == prop.name.name } ?: continue
      if (matches(declared.type)) return prop
    }
    return null
  }

  /**
   * Resolve a [ResolvedRecord] by its fully-qualified name.
   */
  fun resolveRecord(qname: QName): ResolvedRecord? = recordsByQName[qname]

  /**
   * Returns every root template name known to the registry, sorted.
   */
  fun knownTemplateRootNames(): List<String> = templatesByRootName.keys.sorted()

  /**
   * Returns all known templates, sorted by simple name.
   */
  fun allTemplates(): List<ResolvedTemplate> = templatesByRootName.values.sortedBy { it.qname.last }

  /**
   * Returns all known extensions, sorted by simple name and de-duplicated.
   */
  fun allExtensions(): List<ResolvedExtension> = extensionsByRootName.values.flatten().distinct().sortedBy { it.qname.last }

  /**
   * Returns all known traits, sorted by simple name.
   */
  fun allTraits(): List<ResolvedTrait> = traitsByQName.values.sortedBy { it.qname.last }

  /**
   * Returns all known records, sorted by simple name.
   */
  fun allRecords(): List<ResolvedRecord> = recordsByQName.values.sortedBy { it.qname.last }

  /**
   * Returns all known type aliases, keyed by fully-qualified name.
   */
  fun typeAliases(): Map<QName, ResolvedType> = typeAliasesByQName

  /**
   * Returns the extensions applicable to [scope], or an empty list.
   */
  fun extensionsFor(scope: ExtensibleScope): List<ResolvedExtension> = applicableExtensions[scope] ?: emptyList()

  // ── Union branch selection ───────────────────────────────────────────────────

  /**
   * Selects the record branch of [union] that accepts every key in [configKeys] and has the highest score
   * (see [recordBranchScore]). Returns null when no record branch accepts the keys or when the best score is tied.
   */
  fun selectUniqueBestRecordBranch(union: ResolvedUnion, configKeys: Set<String>): ResolvedRecord? {
    var best: ResolvedRecord? = null
    // Starting below zero lets the first accepting branch win even when configKeys is empty and
    // its score is 0.
    var bestScore = -1
    // Every branch that passes the containsAll check scores exactly configKeys.size, so a second
    // accepting branch always ties. For example, keys {a, b} accepted by two record branches give
    // 2 and 2, and the result is null.
    var tied = false
    for (i in union.branches.indices) {
      val branch = union.branches[i]
      if (branch !is ResolvedRecord) continue
      // A record branch with no key space is skipped instead of being treated as accepting
      // nothing.
      val keys = acceptableKeysByScope[branch] ?: continue
      if (!keys.containsAll(configKeys)) continue
      val score = configKeys.count { it in keys }
      if (score > bestScore) {
        best = branch
        bestScore = score
        // A strictly higher score clears any earlier tie, because that tie was between lower
        // scores.
        tied = false
      } else if (score == bestScore) {
        tied = true
      }
    }
    return if (tied) null else best
  }

  /**
   * Returns true when [record]'s acceptable key space contains every key in [configKeys]; false when it does not or
   * the record has no acceptable key space.
   */
  fun recordBranchAcceptsKeys(configKeys: Set<String>, record: ResolvedRecord): Boolean {
    // A record without a key space rejects every key set, including an empty one.
    val keys = acceptableKeysByScope[record] ?: return false
    return keys.containsAll(configKeys)
  }

  /**
   * Counts how many keys in [configKeys] appear in [record]'s acceptable key space (declared properties plus
   * applicable extension root names).
   */
  fun recordBranchScore(configKeys: Set<String>, record: ResolvedRecord): Int {
    // A record without a key space scores 0, the same as one that matches no keys.
    val keys = acceptableKeysByScope[record] ?: return 0
    return configKeys.count { it in keys }
  }

  /**
   * Returns the extensions declared with [rootName], or an empty list.
   */
  fun findExtensionsByRootName(rootName: String): List<ResolvedExtension> = extensionsByRootName[rootName].orEmpty()

  /**
   * Return templates whose simple name is [name].
   */
  fun templatesWithSimpleName(name: String): List<ResolvedTemplate> = templatesBySimpleName[name].orEmpty()

  /**
   * Return extensions whose simple name is [name].
   */
  fun extensionsWithSimpleName(name: String): List<ResolvedExtension> = extensionsBySimpleName[name].orEmpty()

  /**
   * Traits keyed by simple name, built lazily and memoized.
   */
  private val traitsBySimpleName: Map<String, List<ResolvedTrait>> by lazy {
    // The lazy property is built on first use and then reused; groupBy keeps the order of the
    // source values within each list.
    traitsByQName.values.groupBy { it.qname.last }
  }

  /**
   * Records keyed by simple name, built lazily and memoized.
   */
  private val recordsBySimpleName: Map<String, List<ResolvedRecord>> by lazy {
    recordsByQName.values.groupBy { it.qname.last }
  }

  /**
   * Templates keyed by simple name, built lazily and memoized.
   */
  private val templatesBySimpleName: Map<String, List<ResolvedTemplate>> by lazy {
    templatesByRootName.values.groupBy { it.qname.last }
  }

  /**
   * Extensions keyed by simple name, built lazily and memoized.
   */
  private val extensionsBySimpleName: Map<String, List<ResolvedExtension>> by lazy {
    // An extension listed under several root names appears once per listing here, because, unlike
    // allExtensions, these lists are not de-duplicated.
    extensionsByRootName.values.flatten().groupBy { it.qname.last }
  }

  /**
   * Return all traits with the given simple name (e.g. `RowDef` -> `T.RowDef`, `U.RowDef`).
   */
  fun traitsWithSimpleName(name: String): List<ResolvedTrait> = traitsBySimpleName[name].orEmpty()

  /**
   * Return all scopes (roots and types) that have [trait] in their `traits` list.
   */
  fun scopesWithTrait(trait: ResolvedTrait): List<ExtensibleScope> = scopesByTrait[trait].orEmpty()

  /**
   * Return records whose simple name matches [name]. The result is not de-duplicated.
   */
  fun recordsWithSimpleName(name: String): List<ResolvedRecord> = recordsBySimpleName[name].orEmpty()

  /**
   * Return the sorted list of trait and record simple names.
   */
  fun knownForTypeNames(): List<String> =
    (traitsBySimpleName.keys + recordsBySimpleName.keys).distinct().sorted()

  /**
   * The sorted, de-duplicated set of template root names and simple names, extension root names and simple names,
   * and trait and record simple names.
   */
  fun knownRuleHeadNames(): List<String> =
    (templatesByRootName.keys + templatesBySimpleName.keys + extensionsByRootName.keys +
        extensionsBySimpleName.keys + traitsBySimpleName.keys + recordsBySimpleName.keys).distinct().sorted()

  /**
   * Like [knownRuleHeadNames] but with trait names excluded.
   */
  fun knownConcreteRuleHeadNames(): List<String> =
    (templatesByRootName.keys + templatesBySimpleName.keys + extensionsByRootName.keys +
        extensionsBySimpleName.keys + recordsBySimpleName.keys).distinct().sorted()

  /**
   * The sorted set of extension root names.
   */
  fun knownExtensionRootNames(): List<String> = extensionsByRootName.keys.sorted()

  /**
   * Return the extensions that collide on [rootName] at [scope], or null when there is no collision.
   */
  fun findCollidingExtensions(scope: ExtensibleScope, rootName: String): List<ResolvedExtension>? =
    collidingByScope[scope]?.get(rootName)

  /**
   * Return accumulated warnings.
   */
  fun warnings(): List<RegistryWarning> = warnings

  /**
   * Returns the source maps for schema files.
   */
  fun schemaSourceMaps(): Map<String, SourceMap> = schemaSourceMaps

  /**
   * Builds the diagnostic for an unknown property [name] on [recordType]: a collision message, the applicability
   * failure of each extension with that root name, or a plain message with did-you-mean suggestions.
   */
  fun unknownPropertyMessage(
    name: String,
    recordType: ResolvedType,
    extraCandidates: List<String> = emptyList(),
  ): String {
    // Only extensible scopes have declared properties and extensions to explain, so other types
    // get the bare message with no suggestions.
    if (recordType !is ExtensibleScope) return "unknown property '$name'"
    val colliding = findCollidingExtensions(recordType, name)
    // Collision wording takes precedence: a colliding root name is reported as a collision, never
    // as an applicability failure.
    if (colliding != null) return collisionMessage(name, colliding)
    val candidates = findExtensionsByRootName(name)
    if (candidates.isEmpty()) {
      // With no suggestions the suffix is empty and the message stays bare.
      val suffix = DidYouMean.formatSuffix(unknownPropertySuggestions(name, recordType, extraCandidates)) ?: ""
      return "unknown property '$name'$suffix"
    }
    // Every extension with this root name gets its own reason, joined by "; ", because none of
    // them applies here.
    val reasons = candidates.joinToString("; ") { ext -> applicabilityFailureReason(ext, recordType) }
    return "unknown property '$name'; $reasons"
  }

  /**
   * Did-you-mean suggestions for an unknown property [name] on [recordType], drawn from its declared properties,
   * applicable extension root names and [extraCandidates]. Empty when the name collides or names an extension.
   */
  fun unknownPropertySuggestions(
    name: String,
    recordType: ResolvedType,
    extraCandidates: List<String> = emptyList(),
  ): List<String> {
    if (recordType !is ExtensibleScope) return emptyList()
    // These two early returns mirror the branches of unknownPropertyMessage, so suggestions are
    // produced only in the plain-message case.
    if (findCollidingExtensions(recordType, name) != null) return emptyList()
    if (findExtensionsByRootName(name).isNotEmpty()) return emptyList()
    val declaredProperties = recordType.declaredProperties.map { it.name }
    val applicableNames = extensionsFor(recordType).map { it.rootName }
    return DidYouMean.suggestNames(name, declaredProperties + applicableNames + extraCandidates)
  }

  /**
   * Returns null when [ext] is applicable to [scope], otherwise the reason it is not.
   */
  fun extensionApplicabilityError(ext: ResolvedExtension, scope: ExtensibleScope): String? =
    if (ext in extensionsFor(scope)) null else applicabilityFailureReason(ext, scope)

  private fun collisionMessage(rootName: String, colliding: List<ResolvedExtension>): String {
    // Sorting by declaration site keeps the message order stable regardless of the order of the
    // collision list.
    val sorted = colliding.sortedByDeclarationSite()
    // Exactly two extensions read "both declare this root name"; three or more read "all declare".
    val quantifier = if (sorted.size == 2) "both" else "all"
    val parts = sorted.map { "'${it.qname.last}' (at ${it.formatLocation(schemaSourceMaps)})" }
    return "extension '$rootName' is invalid: ${oxfordList(parts)} $quantifier declare this root name"
  }

  /**
   * Explains why [ext] does not apply to [scope]: missing traits, a template target mismatch, or both.
   */
  fun applicabilityFailureReason(ext: ResolvedExtension, scope: ExtensibleScope): String {
    // Traits the extension targets that the scope does not declare; an empty result means the
    // trait condition holds.
    val missingTraits = ext.targetTraits - scope.traits
    val targetTemplates = ext.targetScopes.filterIsInstance<ResolvedTemplate>()
    // An extension with no target scopes is unrestricted, so only its traits can make it
    // inapplicable.
    val scopeMatches = ext.targetScopes.isEmpty() || scope in ext.targetScopes ||
      (scope is ResolvedTemplate && scope in targetTemplates)
    val extName = ext.qname.last
    return when {
      // The combined case comes first so a scope failing both conditions gets one message naming
      // both.
      missingTraits.isNotEmpty() && !scopeMatches -> {
        val traitWord = if (missingTraits.size == 1) "trait" else "traits"
        "extension '$extName' is only applicable to template ${formatNameSet(targetTemplates.map { it.qname.last })}" +
          " and requires $traitWord ${formatNameSet(missingTraits.map { it.qname.last })}"
      }
      missingTraits.isNotEmpty() -> {
        val traitWord = if (missingTraits.size == 1) "trait" else "traits"
        "extension '$extName' requires $traitWord ${formatNameSet(missingTraits.map { it.qname.last })} which " +
          "${scope.kindLabel} '${scope.qname.last}' does not declare"
      }
      // The template list here can be empty when the extension targets only non-template scopes.
      !scopeMatches ->
        "extension '$extName' is only applicable to template ${formatNameSet(targetTemplates.map { it.qname.last })}"
      else -> "extension '$extName' should be applicable"
    }
  }

  /**
   * For example, ["A", "B"] becomes "'A', 'B'", and an empty collection becomes an empty string.
   */
  private fun formatNameSet(names: Collection<String>): String = names.joinToString(", ") { "'$it'" }

  /**
   * Both builders return a RegistryBuildResult rather than a bare registry.
   */
  companion object {
    /** Builds a registry from typed schemas. */
    fun build(schemas: List<NamedSchema>): RegistryBuildResult = RegistryBuilder(schemas = schemas).build()

    /** Builds a registry from parsed schema files. */
    fun buildFromParsed(schemas: List<ParsedNamedSchema>): RegistryBuildResult =
      RegistryBuilder(preParsed = schemas).build()
  }
}
