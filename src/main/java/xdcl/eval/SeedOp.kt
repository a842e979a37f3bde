package xdcl.eval

/** Operation a position applies to a property's lane during the fold. */
enum class SeedOp { SEED, RESET, RESTRICT }
