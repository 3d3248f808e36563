/*
 * Holds one parsed phone-number order and works out whether it may still be cancelled.
 */
package com.drataren.app

data class Order(
    val id: Long,
    val phone: String,
    val service: String,
    val serviceName: String,
    val country: String,
    val countryName: String,
    val priceUnits: Long,
    val status: String,
    val createdAtMs: Long,
    val expiresAtMs: Long,
    val code: String?,
    val smsText: String?,
    val codeAtMs: Long,
    val codes: List<CodeEntry>,
    val codeCount: Int
) {
    /**
     * Cancelling requires an active status (waiting or received) and an empty code list.
     */
    val canCancel: Boolean
        get() = (status == "waiting" || status == "received") && codes.isEmpty()
}
