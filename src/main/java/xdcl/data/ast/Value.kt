package xdcl.data.ast

import xdcl.text.Located

/** A value written in a configuration. */
sealed interface Value : Located
