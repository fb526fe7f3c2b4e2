/*
 * Tracks the SDK's lifecycle as a state machine of Uninitialized, Initializing, Ready and Error,
 * and counts the validation operations that run while it is Ready. A caller is expected to call
 * beginInitialization and, only on a true result, go on to completeInitialization with a
 * Configuration or failInitialization with an error. beginOperation then hands out that
 * Configuration and must be paired with endOperation. Every transition and operation start takes
 * stateMutex under a withTimeout bound, while the plain getters and endOperation read or update
 * the atomic fields directly without the lock.
 */
package cloud.talvero.kotlin.sdk.implementation

import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.TalveRoMode
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

class TalveRoState internal constructor(
    private val log: TalveRoLog
) {
    /**
     * Serializes every state transition and operation start so the read-check-set sequences in the
     * suspend methods never interleave; the atomics still let the lock-free getters see current
     * values.
     */
    private val stateMutex = Mutex()
    private val currentState = AtomicReference<State>(State.Uninitialized)
    /**
     * Operations started by beginOperation and not yet closed by endOperation; kept from going
     * below zero.
     */
    private val activeOperations = AtomicInteger(0)
    /**
     * Counts successful moves into Initializing since creation or the last reset; read only for
     * logging and stats.
     */
    private val initializationAttempts = AtomicInteger(0)
    /**
     * Wall-clock time in ms of the last accepted initialization start; 0 means none since creation
     * or reset, which disables both the rate limit and the stuck check's elapsed time.
     */
    private val lastInitializationAttempt = AtomicLong(0)

    sealed class State { // sealed class for exhaustive when
        object Uninitialized : State()
        object Initializing : State()
        data class Ready(override val configuration: Configuration) : State()
        data class Error(val error: TalveRoError) : State()

        val isReady: Boolean get() = this is Ready
        val isInitializing: Boolean get() = this is Initializing
        // Open so Ready can override it with its constructor property; every other state yields
        // null.
        open val configuration: Configuration? get() = (this as? Ready)?.configuration
    }

    data class Configuration(
        val organizationId: String,
        val projectId: String,
        val publicKey: String,
        val mode: TalveRoMode,
        val setupTimestamp: Long = System.currentTimeMillis()
    ) {
        override fun toString(): String {
            return "Configuration(organizationId=$organizationId, projectId=$projectId, publicKey=$publicKey, mode=$mode, setupTimestamp=$setupTimestamp)"
        }
    }

    /**
     * Returns true only when this call moved the state into Initializing, so the caller should
     * initialize only on true. Returns false if already Initializing or Ready, and throws
     * TalveRoError.InvalidProjectConfig when rate limited or when the lock is not obtained in
     * time.
     */
    suspend fun beginInitialization(): Boolean {
        return try {
            // Add timeout to prevent hanging operations
            withTimeout(TalveRoConstants.LOCK_TIMEOUT_MS) { // 30 second timeout
                stateMutex.withLock {
                    val currentTime = System.currentTimeMillis()
                    val lastAttempt = lastInitializationAttempt.get()
                    
                    // Rate limiting: prevent too frequent initialization attempts
                    if (lastAttempt > 0 && (currentTime - lastAttempt) < TalveRoConstants.INIT_RATE_LIMIT_MS) {
                        log.error("Initialization rate limited - too soon after last attempt")
                        // Rate limiting surfaces as the same InvalidProjectConfig error as the
                        // other failures here.
                        throw TalveRoError.InvalidProjectConfig
                    }

                    // Prevent deadlock: check for stuck initializing state
                    val currentStateSnapshot = currentState.get()
                    // Runs after the rate-limit check, so a stuck state is only cleared once that
                    // limit has also passed. Example: last attempt at 10000 and now 71000 gives
                    // 61000 > 60000, so the state drops to Uninitialized and the when below starts
                    // a fresh attempt and returns true.
                    if (currentStateSnapshot is State.Initializing) {
                        val timeSinceLastAttempt = currentTime - lastAttempt
                        if (timeSinceLastAttempt > 60000) { // 1 minute safety net
                            log.error("Initialization appears stuck - resetting to uninitialized state")
                            currentState.set(State.Uninitialized)
                        }
                    }

                    // Re-reads the state because the stuck check may have just replaced it. Error
                    // is handled like Uninitialized, so a failed initialization can be retried.
                    when (val state = currentState.get()) {
                        is State.Uninitialized, is State.Error -> {
                            currentState.set(State.Initializing)
                            initializationAttempts.incrementAndGet()
                            lastInitializationAttempt.set(currentTime)
                            
                            log.debug { "State transition: ${state::class.java.simpleName} -> Initializing" }
                            true
                        }
                        is State.Initializing -> {
                            log.debug("Already initializing - rejecting concurrent attempt")
                            false
                        }
                        is State.Ready -> {
                            log.debug("Already ready - ignoring initialization attempt")
                            false
                        }
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // withTimeout signals expiry with TimeoutCancellationException; it is converted into
            // the SDK error so callers see one failure type.
            log.error { "Timeout acquiring initialization lock after 30000ms" }
            throw TalveRoError.InvalidProjectConfig
        }
    }

    /**
     * Only legal from Initializing; from any other state it throws InvalidProjectConfig and leaves
     * the state unchanged. The attempt counter is kept, so the log shows how many tries it took.
     */
    suspend fun completeInitialization(configuration: Configuration) {
        try {
            // Add timeout to prevent hanging operations
            withTimeout(TalveRoConstants.LOCK_TIMEOUT_MS) { // 30 second timeout
                stateMutex.withLock {
                    val state = currentState.get()
                    if (state !is State.Initializing) {
                        log.error { "Cannot complete initialization from state: ${state::class.java.simpleName}" }
                        throw TalveRoError.InvalidProjectConfig
                    }
                    
                    currentState.set(State.Ready(configuration))
                    
                    log.info { "TalveRo SDK initialization completed successfully (attempts: ${initializationAttempts.get()})" }
                }
            }
        } catch (e: TimeoutCancellationException) {
            log.error { "Timeout completing initialization after 30000ms" }
            throw TalveRoError.InvalidProjectConfig
        }
    }

    /**
     * Unlike completeInitialization, accepts any previous state and always ends in Error, which
     * beginInitialization later treats as retryable.
     */
    suspend fun failInitialization(error: TalveRoError) {
        try {
            // Add timeout to prevent hanging operations
            withTimeout(TalveRoConstants.LOCK_TIMEOUT_MS) { // 30 second timeout
                stateMutex.withLock {
                    val previousState = currentState.get()
                    currentState.set(State.Error(error))
                    
                    log.error { "TalveRo SDK initialization failed: $error (from state: ${previousState::class.java.simpleName}, attempts: ${initializationAttempts.get()})" }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // On timeout the Error state is written without holding stateMutex.
            log.error { "Timeout failing initialization after 30000ms - forcing error state" }
            // Force the error state even if timeout occurs
            currentState.set(State.Error(error))
        }
    }

    /**
     * Also zeroes the operation count, so endOperation calls for operations started before the
     * reset hit the zero floor instead of going negative.
     */
    suspend fun reset() {
        try {
            // Add timeout to prevent hanging operations
            withTimeout(TalveRoConstants.LOCK_TIMEOUT_MS) { // 30 second timeout
                stateMutex.withLock {
                    val previousState = currentState.get()
                    val previousOperations = activeOperations.get()
                    
                    currentState.set(State.Uninitialized)
                    activeOperations.set(0)
                    initializationAttempts.set(0)
                    lastInitializationAttempt.set(0)
                    
                    log.debug { "TalveRo state reset: ${previousState::class.java.simpleName} -> Uninitialized (operations: $previousOperations -> 0)" }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // The timeout path applies the same four writes without the lock.
            log.error { "Timeout during reset after 30000ms - forcing reset" }
            // Force the reset even if timeout occurs
            currentState.set(State.Uninitialized)
            activeOperations.set(0)
            initializationAttempts.set(0)
            lastInitializationAttempt.set(0)
        }
    }

    /**
     * Returns the Ready configuration and counts one more active operation; the caller must call
     * endOperation afterwards. From a non-Ready state it throws: InvalidProjectConfig for
     * Uninitialized or Initializing, and the stored error itself for Error.
     */
    suspend fun beginOperation(): Configuration {
        return try {
            // Add timeout to prevent hanging operations
            withTimeout(TalveRoConstants.LOCK_TIMEOUT_MS) { // 30 second timeout
                stateMutex.withLock {
                    val state = currentState.get()
                    when (state) {
                        is State.Ready -> {
                            val newCount = activeOperations.incrementAndGet()
                            // The increment is undone before throwing so a rejected call does not
                            // hold a slot. Example: with a limit of L and L already active, the
                            // count reaches L+1, is put back to L, and IllegalStateException is
                            // raised.
                            if (newCount > TalveRoConstants.MAX_CONCURRENT_VALIDATIONS) {
                                activeOperations.decrementAndGet()
                                log.error { "Too many concurrent operations: $newCount > 8" }
                                throw IllegalStateException("Too many concurrent TalveRo validations: $newCount")
                            }
                            log.debug { "Started operation $newCount" }
                            state.configuration
                        }
                        is State.Uninitialized -> {
                            log.error("Cannot start operation: SDK not initialized")
                            throw TalveRoError.InvalidProjectConfig
                        }
                        is State.Initializing -> {
                            log.error("Cannot start operation: SDK still initializing")
                            throw TalveRoError.InvalidProjectConfig
                        }
                        is State.Error -> {
                            log.error { "Cannot start operation: SDK in error state: ${state.error}" }
                            throw state.error
                        }
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            log.error { "Timeout starting operation after 30000ms" }
            throw TalveRoError.InvalidProjectConfig
        }
    }

    /**
     * Not suspend and takes no lock, so it can run from a finally block; updateAndGet keeps the
     * count at 0 or above, logging an error rather than going negative.
     */
    fun endOperation() {
        val newCount = activeOperations.updateAndGet { current ->
            if (current > 0) {
                current - 1
            } else {
                log.error("Attempted to end operation when count is already 0")
                0
            }
        }
        
        log.debug { "Ended operation (active: $newCount)" }
        
        if (newCount == 0) {
            log.debug("All operations completed")
        }
    }

    /**
     * These getters read the atomics without the lock, so they return the latest written value,
     * which may change right after returning.
     */
    fun getActiveOperationCount(): Int = activeOperations.get()

    fun getState(): State = currentState.get()

    fun isReady(): Boolean = currentState.get().isReady

    fun getConfiguration(): Configuration? = currentState.get().configuration 

    /**
     * Builds the snapshot from separate reads taken without stateMutex; a 0 timestamp becomes null
     * for both lastAttempt and timeSinceLastAttemptMs.
     */
    fun getInitializationStats(): InitializationStats {
        val currentTime = System.currentTimeMillis()
        val lastAttempt = lastInitializationAttempt.get()
        val timeSinceLastAttempt = if (lastAttempt > 0) currentTime - lastAttempt else null
        
        return InitializationStats(
            attempts = initializationAttempts.get(),
            lastAttempt = if (lastAttempt > 0) lastAttempt else null,
            timeSinceLastAttemptMs = timeSinceLastAttempt,
            activeOperations = activeOperations.get(),
            currentState = currentState.get()::class.java.simpleName,
            isReady = currentState.get().isReady,
            isInitializing = currentState.get().isInitializing
        )
    }

    data class InitializationStats(
        val attempts: Int,
        val lastAttempt: Long?,
        val timeSinceLastAttemptMs: Long?,
        val activeOperations: Int,
        val currentState: String,
        val isReady: Boolean,
        val isInitializing: Boolean
    ) {
        /**
         * Shows elapsed time rather than the absolute timestamp, prints "never" when no attempt is
         * recorded, and omits isReady and isInitializing.
         */
        override fun toString(): String {
            val lastAttemptStr = if (lastAttempt != null) "${timeSinceLastAttemptMs}ms ago" else "never"
            return "InitializationStats(state=$currentState, attempts=$attempts, lastAttempt=$lastAttemptStr, activeOps=$activeOperations)"
        }
    }
}
