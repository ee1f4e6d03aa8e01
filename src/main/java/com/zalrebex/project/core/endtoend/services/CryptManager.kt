package com.zalrebex.project.core.endtoend.services

/**
 * Stand-in for the end-to-end encryption engine, which is not part of this build: it keeps the
 * debug switch that turns decryption off.
 */
object CryptManager {
    @Volatile
    var isDecryptionTurnedOff = false
        private set

    fun setTurnOffDecryption(turnOff: Boolean) {
        isDecryptionTurnedOff = turnOff
    }
}
