/*
 * Turns order JSON from the API into Order and CodeEntry values: parseList walks the "orders"
 * array, parse builds one Order per element, and parse in turn calls parseCode for each entry of
 * its "codes" array. Missing fields fall back to defaults, not exceptions.
 */
package com.drataren.app

import org.json.JSONArray
import org.json.JSONObject

object OrderParser {
    fun parseCode(o: JSONObject): CodeEntry {
        val code = o.optString("code", "")
        // The isNull check maps a JSON null to a Kotlin null rather than relying on optString's
        // own handling of null values.
        val text = if (o.isNull("text")) null else o.optString("text", null)
        // Each code line carries the time it was received.
        // Fall back to the line's codeAt when receivedAt is missing or parses to 0.
        val receivedMs = TimeUtil.parse(if (o.isNull("receivedAt")) null else o.optString("receivedAt", null))
        val at = if (receivedMs != 0L) receivedMs
                 else TimeUtil.parse(if (o.isNull("codeAt")) null else o.optString("codeAt", null))
        return CodeEntry(code, text, at)
    }

    fun parse(o: JSONObject): Order {
        val codes = ArrayList<CodeEntry>()
        val arr = o.optJSONArray("codes")
        if (arr != null) {
            // getJSONObject throws JSONException on a non-object element, so one bad entry fails
            // the whole parse.
            for (i in 0 until arr.length()) codes.add(parseCode(arr.getJSONObject(i)))
        }
        return Order(
            id = o.optLong("id"),
            phone = o.optString("phone", ""),
            service = o.optString("service", ""),
            serviceName = o.optString("serviceName", o.optString("service", "")),
            country = o.optString("country", ""),
            countryName = o.optString("countryName", o.optString("country", "")),
            priceUnits = o.optLong("price"),
            status = o.optString("status", "waiting"),
            createdAtMs = TimeUtil.parse(o.optString("createdAt", null)),
            expiresAtMs = TimeUtil.parse(o.optString("expiresAt", null)),
            code = if (o.isNull("code")) null else o.optString("code", null),
            smsText = if (o.isNull("smsText")) null else o.optString("smsText", null),
            codeAtMs = TimeUtil.parse(if (o.isNull("codeAt")) null else o.optString("codeAt", null)),
            codes = codes,
            codeCount = o.optInt("codeCount", codes.size)
        )
    }

    fun parseList(body: JSONObject): List<Order> {
        val list = ArrayList<Order>()
        // A body with no "orders" array yields an empty list, not an error.
        val arr = body.optJSONArray("orders") ?: return list
        for (i in 0 until arr.length()) list.add(parse(arr.getJSONObject(i)))
        return list
    }
}
