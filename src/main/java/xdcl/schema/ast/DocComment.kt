package xdcl.schema.ast

/** The text of a `///` doc comment, adjacent lines coalesced. */
typealias DocComment = String
