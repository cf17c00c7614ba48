/*
 * Predicate that is true only for conversation, summary or transcript.
 */
package app.telnetia.ui.v2

private object InferTagsKnownTag : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it in setOf("conversation", "summary", "transcript")
}
