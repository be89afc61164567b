package app.msgview

/** Every way an update can end. Each knows whether it is permanent and
 *  which error kind it maps to. */
enum class UpdateOutcome(val error: ErrorKind?,
                         /** Permanent: the build is recorded as offered
                          *  and not offered again automatically. */
                         val permanent: Boolean) {
    SUCCESS(null, false),
    STOPPED(null, false),
    CANCELLED(null, true),
    STORE(null, false),
    SITE(null, false),
    NETWORK(ErrorKind.UPDATE_NETWORK, false),
    TOO_BIG(ErrorKind.UPDATE_SIZE, false),
    DISK(ErrorKind.UPDATE_DISK, false),
    HASH(ErrorKind.UPDATE_HASH, false),
    NO_HASH(ErrorKind.UPDATE_NO_HASH, false),
    UNREADABLE(ErrorKind.UPDATE_UNREADABLE, true),
    SIGNER(ErrorKind.UPDATE_SIGNER, true),
    PACKAGE(ErrorKind.UPDATE_PACKAGE, true),
    VERSION(ErrorKind.UPDATE_VERSION, true),
    CHANNEL(ErrorKind.UPDATE_CHANNEL, true),
    FLAGS(ErrorKind.UPDATE_FLAGS, true),
    MIN_SDK(ErrorKind.UPDATE_MIN_SDK, true),
    NOT_ALLOWED(ErrorKind.UPDATE_NOT_ALLOWED, false),
    NO_SETTINGS(ErrorKind.UPDATE_NO_SETTINGS, false),
    BLOCKED(ErrorKind.UPDATE_BLOCKED, false),
    INCOMPATIBLE(ErrorKind.UPDATE_INCOMPATIBLE, true),
    STORAGE(ErrorKind.UPDATE_STORAGE, false),
    INSTALL_FAILED(ErrorKind.UPDATE_INSTALL, false);
}
