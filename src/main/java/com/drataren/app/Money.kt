/*
 * Stores amounts as whole units and converts them to USD or PKR only for display. All formatting
 * uses Locale.US. formatUsd prints four decimals and then drops trailing zeros and a bare point,
 * so 0 becomes "$0".
 */
package com.drataren.app

import java.util.Locale

/**
 * Money amounts are int64 units (USD × 10_000). These helpers convert units
 * to USD/PKR and format them for display.
 */
object Money {

    /** int64 money units → USD. */
    fun usd(units: Long): Double = units / 10_000.0

    /** int64 money units → PKR at the given rate. */
    fun pkr(units: Long, pkrPerUsd: Double): Double = usd(units) * pkrPerUsd

    /** e.g. 2_680_000 → "$268" ; 500 → "$0.05" */
    fun formatUsd(units: Long): String =
        "$" + "%.4f".format(Locale.US, usd(units)).trimEnd('0').trimEnd('.')

    /** For a non-units USD amount, e.g. a plan price or top-up input. */
    fun formatUsdAmount(amountUsd: Double): String = "$" + "%.2f".format(Locale.US, amountUsd)

    /** units → PKR, e.g. "Rs. 17,316" */
    fun formatPkr(units: Long, pkrPerUsd: Double): String =
        "Rs. " + "%,.0f".format(Locale.US, pkr(units, pkrPerUsd))

    /**
     * Same as formatPkr, but takes a plain USD amount instead of units. For example, 2.5 at a rate
     * of 280 gives "Rs. 700".
     */
    fun formatPkrAmount(amountUsd: Double, pkrPerUsd: Double): String =
        "Rs. " + "%,.0f".format(Locale.US, amountUsd * pkrPerUsd)
}
