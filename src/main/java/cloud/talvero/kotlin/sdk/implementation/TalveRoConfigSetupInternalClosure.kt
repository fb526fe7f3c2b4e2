package cloud.talvero.kotlin.sdk.implementation

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the payload in the background during setup.
 */
internal class TalveRoConfigSetupInternalClosure(
    private val config: TalveRoConfig,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs as a background job; any Exception from fetching the payload is swallowed so it never
     * fails the scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Setup never fails on an unusable configuration. The tests show those errors surface
            // from a later verify instead.
            config.getPayload()
        } catch (e: Exception) {
            // failures here are ignored
        }
    }
}
