package xdcl.eval

/**
 * The scope identity shared by the resolved extensible nodes ([ResolvedExtension],
 * [ResolvedRecord] and [ResolvedTemplate]). Sealed so these kinds are the complete set.
 */
sealed interface ExtensibleScope {
  /** The qualified name of the scope. */
  val qname: QName

  /** The traits of this scope. */
  val traits: Set<ResolvedTrait>
}
