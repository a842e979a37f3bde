package xdcl.eval.internal

import xdcl.data.ast.NamedBlock
import xdcl.eval.DefaultsRuleResolver

private const val LINEAR_SCAN_MAX: Int = 16

private val DefaultDefaultsRuleResolver = DefaultsRuleResolver { _, _ -> null }

private fun NamedBlock.headText(): String = this.head.joinToString(" & ") { it.name }

/** Ops valid under `list of T`. */
private val LIST_OPS: Set<String> = linkedSetOf("seed", "prepend", "append", "remove", "reset", "restrict")

/** Ops valid under `map of K to V`. */
private val MAP_OPS: Set<String> = linkedSetOf("seed", "put", "remove", "reset", "restrict")

/** Seed-shaped ops. */
private val SEED_OPS: Set<String> = setOf("seed", "reset", "restrict")
