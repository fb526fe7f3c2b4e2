package cloud.talvero.kotlin.sdk.implementation

/**
 * Performance configuration constants for TalveRo SDK
 */
object TalveRoPerformanceConstants {
    // Buffer sizes
    const val IO_BUFFER_SIZE = 8192 // 8KB buffers for I/O operations
    
    // Object pooling
    const val MAX_OBJECT_POOL_SIZE = 50 // Maximum pooled objects of each type
}
