/*
 * Trims leading and trailing whitespace from one line of PEM text.
 */
package cloud.talvero.kotlin.sdk.implementation.utils

internal object CryptoUtilsPemToDerBase64ContentClosure : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = line.trim()
}
