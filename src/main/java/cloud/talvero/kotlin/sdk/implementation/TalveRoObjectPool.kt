package cloud.talvero.kotlin.sdk.implementation

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Object pooling for ByteArrayOutputStream to reduce garbage collection pressure
 * and improve performance. Includes integrity validation for pooled objects.
 */
internal object TalveRoObjectPool {
    
    // ByteArrayOutputStream objects that are safely resetable
    private val byteArrayOutputStreams = ArrayDeque<ByteArrayOutputStream>()
    /**
     * A coroutine Mutex suspends waiting callers rather than blocking threads, so every pool
     * method is a suspend function.
     */
    private val poolMutex = Mutex()
    
    // Object pool statistics for debugging
    @Volatile
    private var borrowCount = 0L
    @Volatile
    private var returnCount = 0L
    @Volatile
    private var createCount = 0L
    @Volatile
    private var discardCount = 0L
    
    /**
     * Borrow a ByteArrayOutputStream from the pool
     * Returns a fresh stream if pool is empty or validation fails
     */
    suspend fun borrowByteArrayOutputStream(): ByteArrayOutputStream = poolMutex.withLock {
        // Counted before the pool is checked, so borrows include those served by a newly created
        // stream.
        borrowCount++
        
        val stream = byteArrayOutputStreams.removeFirstOrNull()
        if (stream != null) {
            // Validate stream is still usable
            try {
                // Test basic functionality with minimal overhead
                validateByteArrayOutputStream(stream)
                // The validation write is already reset, so this reset only repeats that clear.
                stream.reset() // Clear for reuse
                stream
            } catch (e: Exception) {
                // Stream validation failed, create new one
                discardCount++
                createNewByteArrayOutputStream()
            }
        } else {
            // A new stream is created outside the pool and is only kept if it is returned later.
            createNewByteArrayOutputStream()
        }
    }
    
    /**
     * Return a ByteArrayOutputStream to the pool for reuse
     */
    suspend fun returnByteArrayOutputStream(stream: ByteArrayOutputStream) = poolMutex.withLock {
        // Every return is counted, including streams later discarded as corrupt or surplus.
        returnCount++
        
        try {
            // Validate stream before returning to pool
            validateByteArrayOutputStream(stream)
            stream.reset() // Clear for next use
            
            // When the pool already holds 50 streams, extras are dropped and left to the garbage
            // collector.
            if (byteArrayOutputStreams.size < TalveRoPerformanceConstants.MAX_OBJECT_POOL_SIZE) {
                byteArrayOutputStreams.addLast(stream)
            } else {
                // Pool is full, discard
                discardCount++
            }
        } catch (e: Exception) {
            // Stream is corrupted, discard
            discardCount++
        }
    }
    
    private fun createNewByteArrayOutputStream(): ByteArrayOutputStream {
        createCount++
        return ByteArrayOutputStream(TalveRoPerformanceConstants.IO_BUFFER_SIZE)
    }
    
    /**
     * Writing one byte then resetting leaves a usable stream empty; any exception is rethrown as
     * IllegalStateException for callers to catch.
     */
    private fun validateByteArrayOutputStream(stream: ByteArrayOutputStream) {
        // Test basic write operation
        try {
            stream.write(0)
            stream.reset()
        } catch (e: Exception) {
            throw IllegalStateException("Stream is not writable: ${e.message}", e)
        }
    }
    
    /**
     * Clear the pool and reset statistics
     */
    suspend fun clear() = poolMutex.withLock {
        // Clean up byte array output streams
        byteArrayOutputStreams.forEach { 
            // Each stream is reset and closed separately so one failure does not stop the rest
            // from being cleared.
            try {
                it.reset()
                it.close()
            } catch (e: Exception) {
                // Ignore cleanup errors
            }
        }
        byteArrayOutputStreams.clear()
        
        // Reset statistics
        borrowCount = 0
        returnCount = 0
        createCount = 0
        discardCount = 0
    }
    
    /**
     * Get pooling statistics for monitoring and debugging
     */
    suspend fun getStatistics(): Map<String, Any> = poolMutex.withLock {
        // Counters are read under the mutex, so the snapshot is consistent with the pool size.
        mapOf(
            "byteArrayOutputStreamPoolSize" to byteArrayOutputStreams.size,
            "totalBorrowCount" to borrowCount,
            "totalReturnCount" to returnCount,
            "totalCreateCount" to createCount,
            "totalDiscardCount" to discardCount,
            "maxPoolSize" to TalveRoPerformanceConstants.MAX_OBJECT_POOL_SIZE
        )
    }
    
    /**
     * Perform maintenance on the pool - remove corrupted objects
     */
    suspend fun performMaintenance() = poolMutex.withLock {
        // Validate byte array output streams
        val streamIterator = byteArrayOutputStreams.iterator()
        while (streamIterator.hasNext()) {
            val stream = streamIterator.next()
            try {
                validateByteArrayOutputStream(stream)
            } catch (e: Exception) {
                // Corrupt streams are removed through the iterator, and unlike other discard paths
                // this does not bump discardCount.
                streamIterator.remove()
            }
        }
    }
}
