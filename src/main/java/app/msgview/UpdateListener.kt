/*
 * Receives an update's progress percentages, pauses, confirm-ready signal and final outcome.
 */
package app.msgview

interface UpdateListener {
    fun progress(percent: Int)   // 0..100, or <0 for indeterminate
    fun paused()
    fun confirmReady()
    fun finished(outcome: UpdateOutcome)
}
