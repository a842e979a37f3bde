package xdcl.eval.internal

/**
 * The first line of a regex compile error's [Throwable.message], cut before the trailing
 * " near index" context, or "unknown error" when there is no message.
 */
internal fun regexErrorDescription(e: Throwable): String =
    (e.message?.lineSequence()?.firstOrNull() ?: "unknown error").substringBefore(" near index")
