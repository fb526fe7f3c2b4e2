package cloud.talvero.kotlin.sdk

/**
 * Log level used by the TalveRo SDK
 */
enum class TalveRoLogLevel(val value: Int) {
    /** No logs */
    NONE(0),

    /** Only error-level logs */
    ERROR(1),

    /** Informational logs and above */
    INFO(2),

    /** Verbose debug logs and above */
    DEBUG(3)
}
