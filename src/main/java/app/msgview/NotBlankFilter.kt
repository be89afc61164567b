/*
 * A predicate object that accepts only strings containing a non-whitespace character.
 */
package app.msgview

private object NotBlankFilter : (String) -> Boolean {
    override fun invoke(p1: String) = p1.isNotBlank()
}
