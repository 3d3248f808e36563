package com.drataren.app

/** A service offered for a country, with its cost, price and count. */
data class PriceItem(
    val service: String,
    val serviceName: String,
    val countryId: Int,
    val countryName: String,
    val costUnits: Long,
    val priceUnits: Long,
    val count: Int
)
