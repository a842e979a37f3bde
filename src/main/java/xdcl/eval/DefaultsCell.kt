package xdcl.eval

/** Per-slot default state carried by a [DefaultsEnvironment]. */
sealed interface DefaultsCell
