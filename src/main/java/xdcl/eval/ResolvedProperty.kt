package xdcl.eval

import xdcl.schema.ast.LiteralValue

/**
 * A declared property, resolved.
 *
 * @property name the property name as written.
 * @property type resolved property type.
 * @property optional whether the property is optional.
 * @property default default literal, if present.
 */
public data class ResolvedProperty(
    val name: String,
    val type: ResolvedType,
    val optional: Boolean,
    val default: LiteralValue?,
    public val declaredAt: Int,
    public val declaredIn: String = "",
)
