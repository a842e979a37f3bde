package xdcl.eval

fun relatedLocations(contributors: List<PoisonContributor>): List<RelatedLocation> =
  contributors.mapNotNull { c ->
    c.documentName?.let { doc -> RelatedLocation(doc, c.loc, c.endLoc, "conflicting default '${c.label}'") }
  }
