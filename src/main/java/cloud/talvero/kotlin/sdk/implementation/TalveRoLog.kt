/*
 * Filters debug output by severity and prints it to standard output with a timestamp and the
 * instance id. Each call prints only when currentLevel's value is at least that severity's value,
 * and every path ends in log.
 */
package cloud.talvero.kotlin.sdk.implementation

import cloud.talvero.kotlin.sdk.TalveRoLogLevel

/**
 * Simple logging system for TalveRo debug output.
 */
class TalveRoLog(private val instanceId: String) {

    /**
     * Volatile so a level set by setLevel on one thread is seen by logging calls on other threads.
     */
    @JvmField
    @Volatile
    var currentLevel: TalveRoLogLevel = TalveRoLogLevel.NONE

    fun setLevel(level: TalveRoLogLevel) {
        currentLevel = level
    }

    // Overloaded functions to handle both strings and lambdas
    fun error(message: String) {
        if (currentLevel.value >= TalveRoLogLevel.ERROR.value) {
            log("ERROR", message)
        }
    }

    /**
     * Inline, so no lambda object is allocated and the message is built only after the level check
     * passes.
     */
    inline fun error(messageProvider: () -> String) {
        if (currentLevel.value >= TalveRoLogLevel.ERROR.value) {
            log("ERROR", messageProvider())
        }
    }

    fun info(message: String) {
        if (currentLevel.value >= TalveRoLogLevel.INFO.value) {
            log("INFO", message)
        }
    }

    inline fun info(messageProvider: () -> String) {
        if (currentLevel.value >= TalveRoLogLevel.INFO.value) {
            log("INFO", messageProvider())
        }
    }

    fun debug(message: String) {
        if (currentLevel.value >= TalveRoLogLevel.DEBUG.value) {
            log("DEBUG", message)
        }
    }

    inline fun debug(messageProvider: () -> String) {
        if (currentLevel.value >= TalveRoLogLevel.DEBUG.value) {
            log("DEBUG", messageProvider())
        }
    }

    @PublishedApi
    internal fun log(level: String, message: String) {
        val timestamp = System.currentTimeMillis()
        println("[$timestamp] TalveRo [$instanceId] [$level]: $message")
    }
}
