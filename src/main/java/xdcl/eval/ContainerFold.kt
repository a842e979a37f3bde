package xdcl.eval

/**
 * The containers — list and map merge folds, their resolution over the origin relation, and
 * nested folding.
 *
 * By default the [reaches] predicate is index order: a descriptor seeds / removes the descriptors
 * before it. A caller may pass a derived reachability relation instead; nothing else here changes.
 *
 * These are pure functions of the descriptors and the [reaches] predicate.
 */

/** Index-order reachability: a remover reaches every origin with a lower index. */
val indexOrderReaches: (Int, Int) -> Boolean = { removerIndex, originIndex ->
    originIndex < removerIndex
}

/**
 * Build an origin predicate from optional explicit reachability.
 * `null` → index order; otherwise an origin is reached when it is listed under the remover.
 */
fun reachesOf(reachableBelow: List<List<Int>>?): (Int, Int) -> Boolean =
    if (reachableBelow == null) indexOrderReaches
    else { remover, origin -> origin in reachableBelow[remover] }

/**
 * Project the parent's origin predicate into a nested container's own frame. A nested
 * container's descriptor indices and its contributions' origin indices are both local to the
 * containing cell's contribution sequence, while the enclosing container's predicate speaks the
 * parent's frame. Remapping both indices through [originIndices] (nested-index → parent-index for
 * each nested contribution) lets the parent's relation answer for the nested frame.
 *
 * Skipped (returns [indexOrderReaches]) unless [needed] says some nested descriptor actually
 * consults reachability.
 */
fun projectReaches(
    outer: (Int, Int) -> Boolean,
    originIndices: List<Int>,
    needed: Boolean,
): (Int, Int) -> Boolean =
    if (!needed) indexOrderReaches
    else { nestedRemover, nestedOrigin -> outer(originIndices[nestedRemover], originIndices[nestedOrigin]) }

fun hasRemoves(descs: List<ListDescriptor>): Boolean = descs.any { it.remove.isNotEmpty() }
fun hasSeals(descs: List<ListDescriptor>): Boolean =
    descs.any { it.seed == SeedOp.RESET || it.seed == SeedOp.RESTRICT }

fun hasSealsMap(descs: List<MapDescriptor>): Boolean =
    descs.any { it.seed == SeedOp.RESET || it.seed == SeedOp.RESTRICT }

/** Whether a list fold's outcome depends on the `reaches` frame at all — gates nested projection. */
fun consultsReaches(descriptors: List<ListDescriptor>): Boolean =
    hasRemoves(descriptors) || hasSeals(descriptors)

/** Map-frame twin of [consultsReaches] — values merged per key can themselves be lists/maps/records. */
fun consultsReachesMap(descriptors: List<MapDescriptor>): Boolean = descriptors.any { d ->
    d.removeKeys.isNotEmpty() ||
        d.seed == SeedOp.RESET || d.seed == SeedOp.RESTRICT ||
        d.seedEntries.any { consultsReachesInValue(it.second) } ||
        d.put.any { consultsReachesInValue(it.second) }
}

/**
 * Scalars never consult reaches; unions consult it only through their inner value.
 */
private fun consultsReachesInValue(c: MapValueContribution): Boolean = when (c) {
    is MapValueContribution.Scalar, is MapValueContribution.UnionValue -> c is MapValueContribution.UnionValue && consultsReachesInValue(c.inner)
    is MapValueContribution.NestedList -> c.descriptor.remove.isNotEmpty() || c.descriptor.seed == SeedOp.RESET || c.descriptor.seed == SeedOp.RESTRICT
    is MapValueContribution.NestedMap -> consultsReachesMap(listOf(c.descriptor))
    is MapValueContribution.NestedRecord -> c.leaves.any { consultsReachesInValue(it.contribution) }
}

/**
 * Phase A of the seal algebra: derive the window and settle the verdict over the origin frame.
 * The floor is the greatest `reset` that reaches an index; the lock is the least `restrict` an
 * index reaches. A `reset` reaching a `restrict` is a window inversion; a `restrict` reaching
 * another `restrict` whose payload disagrees is a restrict collision.
 *
 * [seedAt] gives an index's seal op (null = none); [payloadsAgree] is the payload comparison,
 * supplied per container kind.
 */
fun sealWindowOf(
    size: Int,
    seedAt: (Int) -> SeedOp?,
    payloadsAgree: (Int, Int) -> Boolean,
    reaches: (remover: Int, origin: Int) -> Boolean,
): SealWindow {
    // The lists are allocated only when a seal occurs, so the common unsealed path allocates
    // nothing.
    var resets: ArrayList<Int>? = null
    var restricts: ArrayList<Int>? = null
    for (i in 0 until size) when (seedAt(i)) {
        SeedOp.RESET -> (resets ?: ArrayList<Int>(2).also { resets = it }).add(i)
        SeedOp.RESTRICT -> (restricts ?: ArrayList<Int>(2).also { restricts = it }).add(i)
        else -> {}
    }
    val rs = resets
    val ts = restricts
    // With no seals at all, reaches is never called.
    if (rs == null && ts == null) return SealWindow.OPEN
    // The collision: two restricts that cannot both bound each other's window. Checked before
    // anything else: no fold runs against a window that does not exist.
    if (ts != null) for (a in ts.indices) for (b in ts.indices) {
        // A restrict is never compared with itself.
        if (a == b) continue
        val upper = ts[a]
        val lower = ts[b]
        // When one restrict reaches another, their payloads must agree; otherwise they collide.
        if (reaches(upper, lower) && !payloadsAgree(lower, upper)) return SealWindow(
            null,
            FoldWindow.OPEN,
            SealVerdict.RESTRICT_COLLISION,
            lower,
            upper
        )
    }
    // Window inversion: a reset reaching a restrict means the window rolls over itself.
    if (rs != null && ts != null) for (r in rs) for (t in ts)
        // Returning here means the window floor would sit above its lock, so no window is
        // computed.
        if (reaches(r, t)) return SealWindow(
            null,
            FoldWindow.OPEN,
            SealVerdict.WINDOW_INVERSION,
            t,
            r
        )
    // The floor is the greatest reaching reset; the lock the least reached restrict.
    var excluded: BooleanArray? = null
    var floorIndex = -1
    var flooredCount = 0
    var lockIndex = -1
    var clippedCount = 0
    for (i in 0 until size) {
        // Every reaching reset is considered, not just the first.
        var floored = false
        // floorIndex and lockIndex are taken across the whole frame, not per index.
        resets?.forEach { r -> if (reaches(r, i)) { floored = true; if (r > floorIndex) floorIndex = r } }
        // Keep the least restrict this index reaches.
        var clipped = false
        restricts?.forEach { t -> if (reaches(i, t)) { clipped = true; if (lockIndex < 0 || t < lockIndex) lockIndex = t } }
        // An index is excluded when some reset reaches it or it reaches some restrict. Under index
        // order, with a reset at 2 of 5, indices 0 and 1 are excluded (floorIndex 2, flooredCount
        // 2). With a restrict at 2, indices 3 and 4 are excluded (lockIndex 2, clippedCount 2).
        // The seal's own index stays admitted, because reaches(i, i) is false.
        if (floored) flooredCount++
        if (clipped) clippedCount++
        if (floored || clipped) (excluded ?: BooleanArray(size).also { excluded = it })[i] = true
    }
    // Nothing was sealed off: the window stays open.
    if (excluded == null) return SealWindow.OPEN
    return SealWindow(
        excluded,
        FoldWindow(floorIndex, flooredCount, lockIndex, clippedCount),
        SealVerdict.CLEAN,
        -1,
        -1,
    )
}

/** Phase B for lists — the containment merge over the descriptors the window admits. */
fun foldList(
    descriptors: List<ListDescriptor>,
    reaches: (Int, Int) -> Boolean = indexOrderReaches,
): ListFoldResult {
    if (descriptors.isEmpty()) return ListFoldResult.EMPTY
    // Without any reset or restrict the window is open, and reaches is not consulted for sealing.
    val window = if (!hasSeals(descriptors)) SealWindow.OPEN else sealWindowOf(
        size = descriptors.size,
        seedAt = { idx -> descriptors[idx].seed },
        payloadsAgree = { idx1, idx2 -> sameElements(descriptors[idx1].seedElements, descriptors[idx2].seedElements) },
        reaches = reaches,
    )
    when (window.verdict) {
        SealVerdict.RESTRICT_COLLISION -> return ListFoldResult.RESTRICT_COLLISION
        SealVerdict.WINDOW_INVERSION -> return ListFoldResult.POISONED
        SealVerdict.CLEAN -> {}
    }

    // The materialized seed is the newest non-null seed inside the window.
    var seedIndex = -1
    var seedElements: List<EffectiveValue> = emptyList()
    // The last match wins, which gives the newest seed. With no seed admitted, seedIndex stays -1
    // and the seed contributes no elements.
    for (idx in descriptors.indices) if (window.includes(idx) && descriptors[idx].seed != null) {
        seedIndex = idx
        seedElements = descriptors[idx].seedElements
    }

    // Admitted prepends are taken newest index first.
    val prependElems = ArrayList<ListElement>()
    // Walking indices downward puts newer prepends in front. Each descriptor's own prepend values
    // keep their written order.
    for (idx in descriptors.indices.reversed()) if (window.includes(idx)) for (v in descriptors[idx].prepend)
        prependElems.add(ListElement(v, idx, ListFoldOp.PREPEND))
    val seedElems = seedElements.map { ListElement(it, seedIndex, ListFoldOp.SEED) }
    val appendElems = ArrayList<ListElement>()
    for (idx in descriptors.indices) if (window.includes(idx)) for (v in descriptors[idx].append)
        appendElems.add(ListElement(v, idx, ListFoldOp.APPEND))
    // Live order is prepends, then the seed, then appends, and removals match against this
    // combined list.
    val live = ArrayList<ListElement>(prependElems.size + seedElems.size + appendElems.size).apply {
        addAll(prependElems); addAll(seedElems); addAll(appendElems)
    }

    // Removals match by value among reached elements; a removal that kills nothing is reported
    // unless it comes from a config descriptor.
    val removed = ArrayList<RemovedListElement>()
    val noop = ArrayList<NoopRemove>()
    for (idx in descriptors.indices) if (window.includes(idx)) for (target in descriptors[idx].remove) {
        // Every reached element equal to the target is removed, not just one, so duplicates go
        // together.
        val hits = live.filter { reaches(idx, it.originIndex) && writtenValueEquals(it.value, target) }
        if (hits.isEmpty()) {
            // Config descriptors never report a removal that matched nothing.
            if (!descriptors[idx].isConfigDescriptor) noop.add(NoopRemove(idx, target))
            continue
        }
        for (hit in hits) {
            live.remove(hit)
            removed.add(RemovedListElement(hit.value, hit.originIndex, idx))
        }
    }

    return ListFoldResult(
        poisoned = false,
        elements = live,
        removed = removed,
        noopRemoves = noop,
        window = window.clip,
    )
}

/**
 * The content-keyed map fold. Keys merge by content equality: the first mention of each key fixes
 * its position. Entries merge in the cell's value type — recursively, for lists, maps and records.
 */
fun foldMap(
    descriptors: List<MapDescriptor>,
    reaches: (Int, Int) -> Boolean = indexOrderReaches,
): MapFoldResult {
    if (descriptors.isEmpty()) return MapFoldResult.EMPTY
    val window = if (!hasSealsMap(descriptors)) SealWindow.OPEN else sealWindowOf(
        size = descriptors.size,
        seedAt = { idx -> descriptors[idx].seed },
        payloadsAgree = { idx1, idx2 ->
            mapEntriesEqual(
                descriptors[idx1].seedEntries,
                descriptors[idx2].seedEntries
            )
        },
        reaches = reaches,
    )
    when (window.verdict) {
        SealVerdict.RESTRICT_COLLISION -> return MapFoldResult.RESTRICT_COLLISION
        SealVerdict.WINDOW_INVERSION -> return MapFoldResult.POISONED
        SealVerdict.CLEAN -> {}
    }

    // The materialized seed is the newest non-null seed inside the window, as on the list side.
    var seedIndex = -1
    // The newest admitted seed is chosen, matching the list side.
    for (idx in descriptors.indices) if (window.includes(idx) && descriptors[idx].seed != null) seedIndex = idx

    val mentions = ArrayList<Mention>()
    for (idx in descriptors.indices) if (window.includes(idx)) {
        // Only the chosen seed contributes entries. An older seed inside the window adds nothing,
        // though its puts still count.
        if (idx == seedIndex) for ((k, c) in descriptors[idx].seedEntries)
            mentions.add(Mention(k, c, idx, true))
        for ((k, c) in descriptors[idx].put) mentions.add(Mention(k, c, idx, false))
    }

    // Key identity is content; the first mention fixes the key's presented form and its position.
    val firstSeen = LinkedHashMap<Any, EffectiveValue>()
    // firstSeen is filled before removals run, so a key whose every mention is later removed still
    // holds a slot here. The entries loop skips that slot.
    for (m in mentions) firstSeen.getOrPut(valueKey(m.key)) { m.key }

    val removedSidecar = ArrayList<RemovedMapEntry>()
    val noop = ArrayList<NoopRemove>()
    val surviving = mentions.toMutableList()
    for (idx in descriptors.indices) if (window.includes(idx)) for (target in descriptors[idx].removeKeys) {
        // Only mentions the remover reaches are dropped. A key mentioned both below and above the
        // remover keeps its unreached mentions and so survives.
        val hits = surviving.filter {
            reaches(idx, it.originIndex) && valueEquals(it.key, target)
        }
        if (hits.isEmpty()) {
            if (!descriptors[idx].isConfigDescriptor) noop.add(NoopRemove(idx, target))
            continue
        }
        for (hit in hits) {
            surviving.remove(hit)
            removedSidecar.add(RemovedMapEntry(hit.key, hit.originIndex, idx))
        }
    }

    val byKey = LinkedHashMap<Any, MutableList<Mention>>()
    // Groups keep mention order, which is ascending descriptor index.
    for (m in surviving) byKey.getOrPut(valueKey(m.key)) { ArrayList() }.add(m)

    val entries = ArrayList<MapFoldEntry>()
    for ((id, presentedKey) in firstSeen) {
        // The group is absent when all of a key's mentions were removed.
        val group = byKey[id] ?: continue
        entries.add(MapFoldEntry(presentedKey, foldValueCell(group, reaches)))
    }
    return MapFoldResult(
        poisoned = false,
        entries = entries,
        removed = removedSidecar,
        noopRemoves = noop,
        window = window.clip,
    )
}

/** Resolve one key's value cell from its mentions. */
private fun foldValueCell(
    mentions: List<Mention>,
    reaches: (Int, Int) -> Boolean,
): MapValueFold {
    return foldContributions(mentions.map { ValueMention(it.contribution, it.originIndex, it.fromSeed) }, reaches)
}

/**
 * Phase B over value contributions — recursively. The mention with the highest origin index
 * decides the value's kind: scalars take its value, unions keep only the mentions on its branch,
 * and lists, maps and records fold their nested contributions in origin order, with the parent's
 * reachability projected into each nested frame.
 */
private fun foldContributions(
    mentions: List<ValueMention>,
    reaches: (Int, Int) -> Boolean,
): MapValueFold {
    // Every caller passes a non-empty list: a key group, a branch that holds the top mention, or a
    // field some mention carries. On tied origin indices the first mention in list order wins.
    val top = mentions.maxByOrNull { it.originIndex }!!
    return when (val c = top.contribution) {
        is MapValueContribution.Scalar -> MapValueFold.ScalarValue(
            c.value,
            top.originIndex,
            mentions.map { ScalarMention((it.contribution as MapValueContribution.Scalar).value, it.originIndex, it.fromSeed) },
        )
        is MapValueContribution.UnionValue -> {
            // Only mentions on the highest mention's branch take part.
            val branch = c.branch
            // Mentions on other branches drop out entirely, even newer-looking ones. Every mention
            // must be a UnionValue for the cast to hold.
            val onBranch = mentions.filter {
                (it.contribution as MapValueContribution.UnionValue).branch == branch
            }
            foldContributions(
                onBranch.map {
                    ValueMention(
                        (it.contribution as MapValueContribution.UnionValue).inner,
                        it.originIndex,
                        it.fromSeed
                    )
                },
                reaches,
            )
        }
        is MapValueContribution.NestedList -> {
            // Sorting by origin makes nested index order follow parent origin order, so
            // index-order reaching stays meaningful in the nested frame. sortedBy is stable for
            // equal origins.
            val sorted = mentions.sortedBy { it.originIndex }
            val descs = sorted.map { (it.contribution as MapValueContribution.NestedList).descriptor }
            val originIndices = sorted.map { it.originIndex }
            // With origins [1, 4, 7], nested reaches(2, 0) asks the parent reaches(7, 1).
            val nestedReaches = projectReaches(reaches, originIndices, consultsReaches(descs))
            MapValueFold.ListValue(
                foldList(descs, nestedReaches),
                descs,
                originIndices,
            )
        }
        is MapValueContribution.NestedMap -> {
            val sorted = mentions.sortedBy { it.originIndex }
            val descs = sorted.map { (it.contribution as MapValueContribution.NestedMap).descriptor }
            val originIndices = sorted.map { it.originIndex }
            val nestedReaches = projectReaches(reaches, originIndices, consultsReachesMap(descs))
            MapValueFold.MapValue(
                foldMap(descs, nestedReaches),
                descs,
                originIndices,
            )
        }
        is MapValueContribution.NestedRecord -> foldRecordValue(c.type, mentions, reaches)
    }
}

/**
 * Record values merge per field, then reassemble: each field folds over the mentions that carry
 * it, taking each mention's last leaf of that name. The merged record's origin is the highest
 * mention origin.
 */
private fun foldRecordValue(
    type: ResolvedType,
    mentions: List<ValueMention>,
    reaches: (Int, Int) -> Boolean,
): MapValueFold.RecordMerge {
    val fieldNames = LinkedHashSet<String>()
    // LinkedHashSet keeps fields in the order they are first seen across mentions.
    for (m in mentions) for (leaf in (m.contribution as MapValueContribution.NestedRecord).leaves) fieldNames.add(leaf.name)
    val leaves = fieldNames.map { name ->
        val fieldMentions = mentions.mapNotNull {
            // Mentions that lack this field contribute nothing to it. A mention carrying the name
            // twice supplies only its last leaf.
            val leaf = (it.contribution as MapValueContribution.NestedRecord).leaves.lastOrNull { leaf -> leaf.name == name }
            leaf?.let { fl -> ValueMention(fl.contribution, it.originIndex, it.fromSeed) }
        }
        name to foldContributions(fieldMentions, reaches)
    }
    // maxOf would throw on an empty list; callers never pass one.
    return MapValueFold.RecordMerge(type, leaves, mentions.maxOf { it.originIndex })
}
