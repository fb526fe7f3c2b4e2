package cloud.talvero.kotlin.sdk

/**
 * Operating mode for TalveRo SDK
 */
enum class TalveRoMode {
    /**
     * STRICT mode: domains not registered for pinning are rejected
     */
    STRICT,

    /**
     * PERMISSIVE mode: domains not registered for pinning are accepted
     */
    PERMISSIVE
}
