/*
 * Predicate that accepts a string only when it is in the given set.
 */
package app.msgview

class ServeContains(private val s: Set<String>) :
    (String) -> Boolean {
    override fun invoke(p1: String) = p1 in s
}
