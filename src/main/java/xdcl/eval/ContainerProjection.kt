package xdcl.eval

// Projects folded container contributions onto effective values: composed
// lists and maps are wrapped in `EffectiveComposedList` / `EffectiveComposedMap`
// with per-element provenance, while a lone plain seed is built directly.

/** Projects one container contribution to its effective value. A poisoned
 *  fold falls back to an empty list/map at the contribution's span. */
fun EffectiveContainerContribution.project(): EffectiveValue {
    // A standalone contribution is always attributed to the config layer.
    return when (val c = contribution) {
        is ContainerContribution.OfList ->
            buildListValue(listOf(c.descriptor), listOf(CompositionOrigin.Config), c.type, loc, endLoc)
                ?: EffectiveList(emptyList(), c.type, loc, endLoc)
        is ContainerContribution.OfMap ->
            buildMapValue(
                listOf(c.descriptor), listOf(CompositionOrigin.Config), emptyList(), emptyList(),
                c.type, loc, endLoc,
            )
                ?: EffectiveMap(emptyList(), c.type, loc, endLoc)
    }
}

/** Builds a `reaches` query for `foldList`/`foldMap` out of a cell's
 *  `cellReachableBelow` table. A `null` table falls back to plain index
 *  order. Level `cellSize` stands for the config layer. */
fun containerReaches(cellReachableBelow: List<List<Int>>?, hasConfig: Boolean): (Int, Int) -> Boolean {
    if (cellReachableBelow == null) return indexOrderReaches
    // Levels 0 until `cellSize` index the table, and `cellSize` itself is the config layer.
    // Without `hasConfig`, `removerLevel` must stay below `cellSize`.
    val cellSize = cellReachableBelow.size
    return { removerLevel, originLevel ->
        when {
            // Nothing reaches the config layer, not even itself.
            originLevel == cellSize -> false
            // The config layer reaches every contributor.
            hasConfig && removerLevel == cellSize -> true
            else -> cellReachableBelow[removerLevel].contains(originLevel)
        }
    }
}

/**
 * An exhaustive `when` with no `else`, so adding a `ListFoldOp` value will not compile until it is
 * mapped here.
 */
private fun listFoldOpToCompositionOp(op: ListFoldOp): CompositionOp = when (op) {
    ListFoldOp.PREPEND -> CompositionOp.PREPEND
    ListFoldOp.SEED -> CompositionOp.SEED
    ListFoldOp.APPEND -> CompositionOp.APPEND
}

/** Returns the last descriptor when it comes from the config layer and is a
 *  `SeedOp.RESET`, otherwise `null`. */
private fun configResetDescriptor(descriptors: List<ListDescriptor>, origins: List<CompositionOrigin>): ListDescriptor? {
    // Only the very last descriptor is considered; a reset earlier in the list does not count.
    val descriptor = descriptors.lastOrNull() ?: return null
    return if (origins.lastOrNull() == CompositionOrigin.Config && descriptor.seed == SeedOp.RESET) descriptor else null
}

private fun configResetMapDescriptor(descriptors: List<MapDescriptor>, origins: List<CompositionOrigin>): MapDescriptor? {
    val descriptor = descriptors.lastOrNull() ?: return null
    return if (origins.lastOrNull() == CompositionOrigin.Config && descriptor.seed == SeedOp.RESET) descriptor else null
}

/** Builds the `EffectiveValue` for a list container from its
 *  `ListDescriptor` set, or `null` when the fold is poisoned. `reaches`
 *  defaults to plain index order. */
fun buildListValue(
    descriptors: List<ListDescriptor>,
    origins: List<CompositionOrigin>,
    type: ResolvedList,
    hostLoc: Int,
    hostEndLoc: Int,
    reaches: (Int, Int) -> Boolean = indexOrderReaches,
): EffectiveValue? {
    // A lone plain seed is already the full result; build it without folding.
    if (descriptors.size == 1 && isLoneSeed(descriptors[0])) {
        // Skips `foldList` and `reaches` entirely. The result is a plain `EffectiveList` with no
        // provenance or removals.
        return EffectiveList(descriptors[0].seedElements, type, hostLoc, hostEndLoc)
    }

    val fold = foldList(descriptors, reaches)
    // A `null` lets callers choose their own fallback: an empty container, a config-layer reset,
    // or a poisoned entry.
    if (fold.poisoned) return null

    val elements = fold.elements.map {
        // `origins` must run parallel to `descriptors`, since fold indices are used directly as
        // positions in it.
        CompositionElement(it.value, ElementProvenance(origins[it.originIndex], listFoldOpToCompositionOp(it.op)))
    }
    // The removed value is recorded against the remover's origin first, then the origin that added
    // it.
    val removed = fold.removed.map { RemovedElement(it.value, origins[it.removedByIndex], origins[it.addedByIndex]) }
    val windowClip = windowClipFor(fold.window, origins)

    return EffectiveComposedList(elements, removed, type, hostLoc, hostEndLoc, windowClip)
}

/** Same as `buildListValue` above, for a map container. Every retained
 *  key's path is checked against `poisons` (exact-path match); a match is
 *  emitted as a `PoisonedMapEntry` instead of a built entry. */
fun buildMapValue(
    descriptors: List<MapDescriptor>,
    origins: List<CompositionOrigin>,
    poisons: List<LeafPoison>,
    prefix: List<PoisonPathStep>,
    type: ResolvedMap,
    hostLoc: Int,
    hostEndLoc: Int,
    reaches: (Int, Int) -> Boolean = indexOrderReaches,
): EffectiveValue? {
    // The shortcut is only taken without poisons, because it skips the per-key `poisonAt` check
    // below.
    if (poisons.isEmpty() && descriptors.size == 1 && isLoneSeed(descriptors[0])) {
        // Needs a non-empty `origins`; the lone seed's entries all take `origins[0]`.
        return EffectiveMap(plainMapEntries(descriptors[0], type, origins[0]), type, hostLoc, hostEndLoc)
    }
    val fold = foldMap(descriptors, reaches)
    if (fold.poisoned) return null

    val entries = fold.entries.map { entry ->
        val entryPath = prefix + PoisonPathStep.Key(entry.key)
        val poison = poisonAt(poisons, entryPath)
        if (poison != null) {
            PoisonedMapEntry(
                entry.key,
                poison.poison.contributors,
                poison.poison.detail,
                escapes = poison.poison.escapes,
            )
        } else {
            // `entryPath` becomes the nested prefix, so deeper keys and leaves extend this entry's
            // path.
            buildCleanMapEntry(entry, origins, type, poisons, entryPath, reaches)
        }
    }
    val removed = fold.removed.map { RemovedEntry(it.key, origins[it.removedByIndex], origins[it.addedByIndex]) }
    val windowClip = windowClipFor(fold.window, origins)

    return EffectiveComposedMap(entries, removed, type, hostLoc, hostEndLoc, windowClip)
}

/** Builds a container's `WindowClip` from a fold's `FoldWindow`; `null`
 *  when neither a floor nor a lock is set. */
private fun windowClipFor(window: FoldWindow, origins: List<CompositionOrigin>): WindowClip? {
    // A negative index means unset. For example, `floorIndex` 2 takes `origins[2]`, and -1 gives
    // `null`.
    val floorOrigin = if (window.floorIndex >= 0) origins[window.floorIndex] else null
    val lockOrigin = if (window.lockIndex >= 0) origins[window.lockIndex] else null
    if (floorOrigin == null && lockOrigin == null) return null
    return WindowClip(floorOrigin, window.flooredCount, lockOrigin, window.clippedCount)
}

/** Exact-path poison lookup. */
private fun poisonAt(poisons: List<LeafPoison>, path: List<PoisonPathStep>): LeafPoison? {
    if (poisons.isEmpty()) return null
    val target = path.poisonPathKey()
    // If several poisons share a path, the first in list order wins.
    return poisons.firstOrNull { it.path.poisonPathKey() == target }
}

/** Builds one retained map entry, dispatching on the value's `MapValueFold`
 *  kind. `prefix` is this entry's own path.
 *
 *  When a nested list/map fold is poisoned, a trailing config-layer reset
 *  descriptor is rebuilt on its own; if there is none, the entry becomes a
 *  `PoisonedMapEntry`. */
private fun buildCleanMapEntry(
    entry: MapFoldEntry,
    origins: List<CompositionOrigin>,
    type: ResolvedMap,
    poisons: List<LeafPoison>,
    prefix: List<PoisonPathStep>,
    reaches: (Int, Int) -> Boolean,
): MapCompositionEntry = when (val v = entry.value) {
    is MapValueFold.ScalarValue -> {
        scalarCleanEntry(entry.key, v.value, v.originIndex, v.mentions, origins)
    }
    is MapValueFold.ListValue -> {
        val nestedOrigins = v.originIndices.map { origins[it] }
        // Nested origins are the outer origins picked by `originIndices`. For example,
        // `originIndices` [0, 3] gives nested origins [origins[0], origins[3]].
        val nestedReaches = projectReaches(reaches, v.originIndices, consultsReaches(v.descriptors))
        val listType = type.value as ResolvedList
        // The reset fallback is a single descriptor, so it is built with the default `reaches` and
        // not `nestedReaches`.
        val built = buildListValue(v.descriptors, nestedOrigins, listType, entry.key.loc, entry.key.endLoc, nestedReaches)
            ?: // Fall back to a trailing config-layer reset built on its own.
            configResetDescriptor(v.descriptors, nestedOrigins)?.let { descriptor ->
                buildListValue(listOf(descriptor), listOf(CompositionOrigin.Config), listType, entry.key.loc, entry.key.endLoc)
            }
                ?: return nestedContainerPoison(
                    entry.key, v.fold.restrictCollision, v.descriptors.map { it.seed }, nestedOrigins,
                )
        // Only a composed result carries per-element provenance. A plain result (lone seed or
        // reset fallback) gets a `SEED` provenance from the first nested origin.
        val provenance = if (built is EffectiveComposition) {
            null
        } else {
            ElementProvenance(nestedOrigins[0], CompositionOp.SEED)
        }
        CleanMapEntry(entry.key, built, provenance)
    }
    is MapValueFold.MapValue -> {
        val nestedOrigins = v.originIndices.map { origins[it] }
        val nestedReaches = projectReaches(reaches, v.originIndices, consultsReachesMap(v.descriptors))
        val mapType = type.value as ResolvedMap
        // Unlike the reset fallback below, the main build passes `poisons` and `prefix`, so nested
        // keys are still checked. The fallback checks none.
        val built = buildMapValue(v.descriptors, nestedOrigins, poisons, prefix, mapType, entry.key.loc, entry.key.endLoc, nestedReaches)
            ?: // Same config-layer reset fallback as the list branch above.
            configResetMapDescriptor(v.descriptors, nestedOrigins)?.let { descriptor ->
                buildMapValue(listOf(descriptor), listOf(CompositionOrigin.Config), emptyList(), emptyList(), mapType, entry.key.loc, entry.key.endLoc)
            }
                ?: return nestedContainerPoison(
                    entry.key, v.fold.restrictCollision, v.descriptors.map { it.seed }, nestedOrigins,
                )
        val provenance = if (built is EffectiveComposition) {
            null
        } else {
            ElementProvenance(nestedOrigins[0], CompositionOp.SEED)
        }
        CleanMapEntry(entry.key, built, provenance)
    }
    is MapValueFold.RecordMerge -> {
        CleanMapEntry(
            entry.key,
            buildRecordMerge(v, origins, entry.key, poisons, prefix, reaches),
            ElementProvenance(origins[v.originIndex], CompositionOp.PUT),
        )
    }
}

/** Poisoned map entry for a nested list/map value whose fold could not be
 *  projected: a restrict collision or a window inversion. */
private fun nestedContainerPoison(
    key: EffectiveValue,
    restrictCollision: Boolean,
    seals: List<SeedOp?>,
    origins: List<CompositionOrigin>,
): PoisonedMapEntry {
    // The poison kind is passed by name alongside the contributors and detail.
    val (contributors, detail, kind) = nestedPoisonParts(restrictCollision, seals, origins)
    return PoisonedMapEntry(key, contributors, detail, kind = kind)
}

/** Contributors (sealed, non-config descriptors, sorted and deduplicated),
 *  detail message and poison kind for a nested container poison. */
private fun nestedPoisonParts(
    restrictCollision: Boolean,
    seals: List<SeedOp?>,
    origins: List<CompositionOrigin>,
): Triple<List<PoisonContributor>, String, PoisonKind> {
    // Config-layer descriptors and those with a `null` seed are left out, so the contributor list
    // can be empty.
    val sealedIndices = seals.indices.filter { seals[it] != null && origins[it] != CompositionOrigin.Config }
    val contributors = sealedIndices
        .map { origins[it] }
        .sortedWith { a, b -> compareContributorOrigin(a, b) }
        .map { PoisonContributor(nestedPoisonOriginLabel(it), contributorDocumentName(it), contributorLoc(it), contributorEndLoc(it)) }
        .distinct()
    return if (restrictCollision) {
        Triple(contributors, NESTED_RESTRICT_COLLISION_DETAIL, PoisonKind.StructuralRestrictCollision)
    } else {
        Triple(contributors, NESTED_WINDOW_INVERSION_DETAIL, PoisonKind.StructuralWindowInversion)
    }
}

/** Orders contributors by label, then document name, then location. */
internal fun compareContributorOrigin(a: CompositionOrigin, b: CompositionOrigin): Int =
    compareValuesBy(a, b, { nestedPoisonOriginLabel(it) }, { contributorDocumentName(it) }, { contributorLoc(it) })

private fun contributorDocumentName(origin: CompositionOrigin): String = when (origin) {
    // The config layer has no document or span, so it uses "" and -1 here.
    CompositionOrigin.Config -> ""
    is CompositionOrigin.Contribution -> origin.documentName
}

private fun contributorLoc(origin: CompositionOrigin): Int = when (origin) {
    CompositionOrigin.Config -> -1
    is CompositionOrigin.Contribution -> origin.loc
}

private fun contributorEndLoc(origin: CompositionOrigin): Int = when (origin) {
    CompositionOrigin.Config -> -1
    is CompositionOrigin.Contribution -> origin.endLoc
}

/**
 * A contribution's label equals its document name, so "config" sorts alphabetically among document
 * names.
 */
private fun nestedPoisonOriginLabel(origin: CompositionOrigin): String = when (origin) {
    CompositionOrigin.Config -> "config"
    is CompositionOrigin.Contribution -> origin.documentName
}

private val NESTED_WINDOW_INVERSION_DETAIL =
    "a reset sits above a restrict in this key's own value"

private val NESTED_RESTRICT_COLLISION_DETAIL =
    "a restrict sits above another restrict with a different value in this " +
        "key's own value — drop one of the two restricts, or make their values agree"

/** Projects a record merge's final property set. Poisoned leaf paths become
 *  `EffectivePoison` properties; all other leaves go through
 *  `buildRecordLeafProperty`. */
private fun buildRecordMerge(
    v: MapValueFold.RecordMerge,
    origins: List<CompositionOrigin>,
    key: EffectiveValue,
    poisons: List<LeafPoison>,
    prefix: List<PoisonPathStep>,
    reaches: (Int, Int) -> Boolean,
): EffectiveRecord {
    // Throws `ClassCastException` if the merged type is not a record. The `getValue` below throws
    // if a leaf name is missing from the record type.
    val recordType = v.type as ResolvedRecord
    val byName = recordType.properties.associateBy { it.name }
    val props = v.leaves.map { (name, fold) ->
        val leafType = byName.getValue(name).type
        val leafPath = prefix + PoisonPathStep.Leaf(name)
        val poison = poisonAt(poisons, leafPath)
        if (poison != null) {
            // A poisoned leaf has span (-1, -1), so it is ignored by `recordMergeHostRange`.
            val leaf = EffectivePoison(
                poison.poison.contributors,
                poison.poison.detail,
                leafType,
                -1,
                -1,
                escapes = poison.poison.escapes,
            )
            EffectiveProperty(name, leafType, leaf, Provenance.Composed, -1, -1)
        } else {
            buildRecordLeafProperty(name, leafType, fold, origins, poisons, leafPath, reaches)
        }
    }
    // The record's own name range stays (-1, -1), and only the host range is filled.
    val (loc, endLoc) = recordMergeHostRange(props, key)
    return EffectiveRecord(props, emptyList(), recordType, -1, -1, loc, endLoc)
}

/** The host range of a merged record: the smallest `loc` and largest
 *  `endLoc` over properties that have a location, or the key's own span
 *  when none has one. */
private fun recordMergeHostRange(props: List<EffectiveProperty>, key: EffectiveValue): Pair<Int, Int> {
    // -1 marks a property with no location. For example, spans (10,20), (5,12) and (-1,-1) give
    // (5, 20).
    val real = props.filter { it.loc != -1 }
    // For a `syntheticKey` this is (-1, -1) as well.
    if (real.isEmpty()) return key.loc to key.endLoc
    return real.minOf { it.loc } to real.maxOf { it.endLoc }
}

/** Converts one merged leaf's `MapValueFold` into an `EffectiveProperty`.
 *  A nested list/map fold that cannot be projected becomes a
 *  property-scoped `EffectivePoison`. */
private fun buildRecordLeafProperty(
    name: String,
    leafType: ResolvedType,
    fold: MapValueFold,
    origins: List<CompositionOrigin>,
    poisons: List<LeafPoison>,
    prefix: List<PoisonPathStep>,
    reaches: (Int, Int) -> Boolean,
): EffectiveProperty = when (fold) {
    is MapValueFold.ScalarValue -> {
        val origin = origins[fold.originIndex]
        // The name range is only kept when the winner comes from the config layer.
        val (nameLoc, nameEndLoc) = mergedLeafNameRange(origin, fold.value)
        EffectiveProperty(
            name,
            leafType,
            fold.value,
            recordLeafProvenance(origin),
            nameLoc,
            nameEndLoc,
        )
    }
    is MapValueFold.ListValue -> {
        val nestedOrigins = fold.originIndices.map { origins[it] }
        val nestedReaches = projectReaches(reaches, fold.originIndices, consultsReaches(fold.descriptors))
        val leafListType = leafType as ResolvedList
        // The `as` cast above smart-casts `leafType`, so it can be passed as a `ResolvedList`
        // here.
        val built = buildListValue(fold.descriptors, nestedOrigins, leafType, -1, -1, nestedReaches)
            ?: // Same config-layer reset fallback as in `buildCleanMapEntry`.
            configResetDescriptor(fold.descriptors, nestedOrigins)?.let { descriptor ->
                buildListValue(listOf(descriptor), listOf(CompositionOrigin.Config), leafListType, -1, -1)
            }
                ?: return nestedLeafPoisonProperty(
                    name, leafType, fold.fold.restrictCollision, fold.descriptors.map { it.seed }, nestedOrigins,
                )
        EffectiveProperty(
            name,
            leafType,
            built,
            if (built is EffectiveComposition) Provenance.Composed else recordLeafProvenance(nestedOrigins[0]),
            -1,
            -1,
        )
    }
    is MapValueFold.MapValue -> {
        val nestedOrigins = fold.originIndices.map { origins[it] }
        val nestedReaches = projectReaches(reaches, fold.originIndices, consultsReachesMap(fold.descriptors))
        val leafMapType = leafType as ResolvedMap
        // `prefix` is already this leaf's path, so nested keys are checked under the leaf.
        val built = buildMapValue(fold.descriptors, nestedOrigins, poisons, prefix, leafType, -1, -1, nestedReaches)
            ?: // Same config-layer reset fallback as the list branch above.
            configResetMapDescriptor(fold.descriptors, nestedOrigins)?.let { descriptor ->
                buildMapValue(listOf(descriptor), listOf(CompositionOrigin.Config), emptyList(), emptyList(), leafMapType, -1, -1)
            }
                ?: return nestedLeafPoisonProperty(
                    name, leafType, fold.fold.restrictCollision, fold.descriptors.map { it.seed }, nestedOrigins,
                )
        EffectiveProperty(
            name,
            leafType,
            built,
            if (built is EffectiveComposition) Provenance.Composed else recordLeafProvenance(nestedOrigins[0]),
            -1,
            -1,
        )
    }
    is MapValueFold.RecordMerge -> {
        EffectiveProperty(
            name,
            leafType,
            buildRecordMerge(fold, origins, syntheticKey(leafType), poisons, prefix, reaches),
            recordLeafProvenance(origins[fold.originIndex]),
            -1,
            -1,
        )
    }
}

/** Leaf counterpart of `nestedContainerPoison` above. */
private fun nestedLeafPoisonProperty(
    name: String,
    leafType: ResolvedType,
    restrictCollision: Boolean,
    seals: List<SeedOp?>,
    origins: List<CompositionOrigin>,
): EffectiveProperty {
    val (contributors, detail, kind) = nestedPoisonParts(restrictCollision, seals, origins)
    return EffectiveProperty(
        name,
        leafType,
        EffectivePoison(contributors, detail, leafType, -1, -1, kind = kind),
        Provenance.Composed,
        -1,
        -1,
    )
}

/** Placeholder key for a nested record merge that has no map key of its
 *  own; its span is `(-1, -1)`. */
private fun syntheticKey(type: ResolvedType): EffectiveValue = EffectiveList(emptyList(), type, -1, -1)

/** The value's own span when it comes from the config layer, `-1`/`-1`
 *  otherwise. */
private fun mergedLeafNameRange(origin: CompositionOrigin, value: EffectiveValue): Pair<Int, Int> = if (origin == CompositionOrigin.Config) {
    // Contribution-layer winners drop their span, which also keeps them out of the record's host
    // range.
    value.loc to value.endLoc
} else {
    -1 to -1
}

/** Provenance of a record leaf: `Config` for the config layer, a
 *  `UserDefault` for a scoped contribution, `Composed` otherwise. */
private fun recordLeafProvenance(origin: CompositionOrigin): Provenance = when (origin) {
    CompositionOrigin.Config -> Provenance.Config
    is CompositionOrigin.Contribution -> {
        val scope = origin.scope
        // An unscoped contribution has no user-default identity, so it is reported as `Composed`.
        if (scope != null) {
            Provenance.UserDefault(scope, origin.documentName, origin.loc, origin.endLoc, origin.stratum)
        } else {
            Provenance.Composed
        }
    }
}

/** Builds a scalar map entry: the winner's provenance is `SEED` or `PUT`
 *  depending on its mention, and the other mentions are split into those
 *  whose value agrees with the winner and those it overrides. */
private fun scalarCleanEntry(
    key: EffectiveValue,
    winnerValue: EffectiveValue,
    winnerIndex: Int,
    mentions: List<ScalarMention>,
    origins: List<CompositionOrigin>,
): CleanMapEntry {
    // Throws `NoSuchElementException` unless `mentions` includes the winner's own origin.
    val winnerMention = mentions.first { it.originIndex == winnerIndex }
    val op = if (winnerMention.fromSeed) CompositionOp.SEED else CompositionOp.PUT
    val others = mentions.filter { it.originIndex != winnerIndex }
    // Mentions equal to the winner count as agreeing, and all others are overridden by it.
    val (agreeing, differing) = others.partition { valueEquals(it.value, winnerValue) }
    val overrides = differing.map { origins[it.originIndex] }
    val agrees = agreeing.map { origins[it.originIndex] }
    return CleanMapEntry(
        key,
        winnerValue,
        ElementProvenance(origins[winnerIndex], op),
        overrides = overrides,
        agrees = agrees,
    )
}

/** Projects a lone seed descriptor's entries into plain `EffectiveMapEntry`s. */
private fun plainMapEntries(
    descriptor: MapDescriptor,
    type: ResolvedMap,
    origin: CompositionOrigin,
): List<EffectiveMapEntry> = descriptor.seedEntries.map { (k, v) ->
    EffectiveMapEntry(k, plainContributionValue(v, type.value, origin), k.loc, entryEnd(k, v))
}

/** End of a map entry: the later of the key's and the value's end. */
private fun entryEnd(key: EffectiveValue, value: MapValueContribution): Int {
    return maxOf(key.endLoc, value.endLoc)
}

/** Builds the plain value of a single contribution, recursing into union
 *  branches, nested containers and nested records. */
private fun plainContributionValue(
    c: MapValueContribution,
    valueType: ResolvedType,
    origin: CompositionOrigin,
): EffectiveValue = when (c) {
    is MapValueContribution.Scalar -> c.value
    is MapValueContribution.UnionValue -> plainContributionValue(c.inner, c.branch, origin)
    is MapValueContribution.NestedList -> {
        // The plain path keeps this contribution's origin. A poisoned fold degrades to an empty
        // list at the contribution's span.
        buildListValue(listOf(c.descriptor), listOf(origin), valueType as ResolvedList, c.loc, c.endLoc)
            ?: EffectiveList(emptyList(), valueType, c.loc, c.endLoc)
    }
    is MapValueContribution.NestedMap -> {
        buildMapValue(listOf(c.descriptor), listOf(origin), emptyList(), emptyList(), valueType as ResolvedMap, c.loc, c.endLoc)
            ?: EffectiveMap(emptyList(), valueType, c.loc, c.endLoc)
    }
    is MapValueContribution.NestedRecord -> plainRecordValue(c, valueType as ResolvedRecord, origin)
}

/** Builds a nested record's plain `EffectiveRecord` from its leaves, each
 *  keeping its own name range. */
private fun plainRecordValue(
    c: MapValueContribution.NestedRecord,
    recordType: ResolvedRecord,
    origin: CompositionOrigin,
): EffectiveRecord {
    val byName = recordType.properties.associateBy { it.name }
    val props = c.leaves.map { leaf ->
        val leafType = byName.getValue(leaf.name).type
        EffectiveProperty(
            leaf.name,
            leafType,
            plainContributionValue(leaf.contribution, leafType, origin),
            recordLeafProvenance(origin),
            leaf.nameLoc,
            leaf.nameEndLoc,
        )
    }
    // The record's own name range is (-1, -1), and its host span is the contribution's.
    return EffectiveRecord(props, emptyList(), recordType, -1, -1, c.loc, c.endLoc)
}
