/*
 * Holds connection state for one peer address: volatile established and listening flags,
 * validation, firmware version, key index and two random byte arrays. equals and hashCode are
 * written by hand and use every constructor property.
 */
package com.sybelor.app.connexion

data class CCSMContext(
        val address: String,
        @Volatile var connEstablished: Boolean = false,
        @Volatile var connListen: Boolean = false,
        var validated: Boolean = false,
        var firmVersion: String? = null,
        var keyIndex: Int? = null,
        var rand1: ByteArray? = null,
        var rand2: ByteArray? = null
) {
    // Byte arrays are compared by reference
    override fun equals(other: Any?): Boolean {
        if (other is CCSMContext) {
            // Changing any flag or field makes two contexts unequal.
            return address == other.address && connEstablished == other.connEstablished
                    && connListen == other.connListen && validated == other.validated
                    && firmVersion == other.firmVersion
                    && keyIndex == other.keyIndex && rand1 == other.rand1
                    && rand2 == other.rand2
        }
        return false
    }

    override fun hashCode(): Int {
        // Each field folds in as result*15+hash, with null as 0; e.g. an address hash of 5 gives
        // 35, then connEstablished false (hash 1237) gives 35*15+1237 = 1762.
        var result = 30 + address.hashCode()
        result = result * 15 + connEstablished.hashCode()
        result = result * 15 + connListen.hashCode()
        result = result * 15 + validated.hashCode()
        result = result * 15 + (firmVersion?.hashCode() ?: 0)
        result = result * 15 + (keyIndex?.hashCode() ?: 0)
        // Identity hash of the array, matching the reference comparison in equals.
        result = result * 15 + (rand1?.hashCode() ?: 0)
        result = result * 15 + (rand2?.hashCode() ?: 0)
        return result
    }
}
