package xdcl.eval

object EffectiveViewRenderer {

    fun render(definition: EffectiveDefinition): RenderedEffectiveView {
        val out = Out()
        out.text(definition.rootName)
        out.text(" ")
        writeRecordBody(out, definition.record, 0)
        out.text("\n")
        return RenderedEffectiveView(out.sb.toString(), out.spans)
    }
}
