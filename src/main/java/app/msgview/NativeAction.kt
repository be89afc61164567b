package app.msgview

// Native actions the page may request, keyed by their wire name.
enum class NativeAction(val wire: String) {
    /**
     * The wire value, not the enum name, is what identifies each action.
     */
    APP_CRASH("app_crash"),
    APP_EXIT("app_exit"),
    RENDER_GONE("render_gone"),
    WEBVIEW_TOO_OLD("webview_too_old"),
    SAVE_FAILED("save_failed"),
    PRINT_FAILED("print_failed"),
    INTAKE_FAILED("intake_failed"),
    UPDATE_FAILED("update_failed"),
    ;
}
