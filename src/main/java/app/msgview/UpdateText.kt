package app.msgview

/** Outcome → message text, pure and exhaustive. A `when` over the enum
 *  means a new outcome fails compilation here. Null = "say nothing". */
object UpdateText {
    fun of(o: UpdateOutcome): Int? = when (o) {
        UpdateOutcome.SUCCESS, UpdateOutcome.STOPPED,
        UpdateOutcome.CANCELLED,
        UpdateOutcome.STORE, UpdateOutcome.SITE -> null
        UpdateOutcome.NETWORK -> R.string.update_failed_network
        UpdateOutcome.DISK, UpdateOutcome.STORAGE -> R.string.update_failed_space
        UpdateOutcome.TOO_BIG, UpdateOutcome.HASH, UpdateOutcome.UNREADABLE
            -> R.string.update_failed_damaged
        UpdateOutcome.SIGNER, UpdateOutcome.PACKAGE, UpdateOutcome.VERSION,
        UpdateOutcome.CHANNEL, UpdateOutcome.FLAGS -> R.string.update_refused
        UpdateOutcome.MIN_SDK, UpdateOutcome.INCOMPATIBLE -> R.string.update_failed_phone
        UpdateOutcome.NOT_ALLOWED, UpdateOutcome.NO_SETTINGS -> R.string.update_not_allowed
        UpdateOutcome.NO_HASH -> R.string.update_failed_no_hash
        UpdateOutcome.BLOCKED, UpdateOutcome.INSTALL_FAILED -> R.string.update_failed_install
    }
}
