package app.msgview

/**
 * Error kinds as reported; [wire] is the word that is sent.
 */
enum class ErrorKind(val wire: String) {
    // Runtime.
    OOM("oom"),
    IO("io"),
    SECURITY("security"),
    STATE("state"),
    NULL("null"),
    /** Anything caught that is none of the above. */
    OTHER("other"),

    ANR("anr"),

    /** The render process crashed. */
    NATIVE_CRASH("native_crash"),

    /** The process was killed for memory. */
    LOW_MEMORY("low_memory"),

    // Update failures.
    UPDATE_NETWORK("update_network"),
    UPDATE_SIZE("update_size"),
    UPDATE_DISK("update_disk"),
    UPDATE_HASH("update_hash"),
    UPDATE_NO_HASH("update_no_hash"),
    UPDATE_UNREADABLE("update_unreadable"),
    UPDATE_SIGNER("update_signer"),
    UPDATE_PACKAGE("update_package"),
    UPDATE_VERSION("update_version"),
    UPDATE_CHANNEL("update_channel"),
    UPDATE_FLAGS("update_flags"),
    UPDATE_MIN_SDK("update_min_sdk"),
    UPDATE_NOT_ALLOWED("update_not_allowed"),
    UPDATE_NO_SETTINGS("update_no_settings"),
    UPDATE_BLOCKED("update_blocked"),
    UPDATE_INCOMPATIBLE("update_incompatible"),
    UPDATE_STORAGE("update_storage"),
    UPDATE_INSTALL("update_install"),
}
