/*
 * Shows the user's orders as a list, fetching them from /api/orders on create, on every resume and
 * on the refresh button. Each fetch runs through bg, and the results are applied inside
 * runOnUiThread. A successful fetch replaces the orders field and installs a fresh adapter. The
 * row click handler also indexes orders, so a tapped position resolves against the list the
 * adapter is showing.
 */
package com.drataren.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

/** Lists the user's orders; tapping one opens its details. */
class OrdersActivity : BaseActivity() {

    /**
     * Replaced wholesale on each successful load. Until the first success it is empty, so the list
     * has no rows to tap.
     */
    private var orders: List<Order> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)

        findViewById<Button>(R.id.btn_refresh).setOnClickListener { load() }
        // The position is used directly as an index into orders, and only the order's id is passed
        // on as the "orderId" extra.
        findViewById<ListView>(R.id.list).setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, OrderDetailActivity::class.java)
                .putExtra("orderId", orders[position].id))
        }
        load()
    }

    override fun onResume() { super.onResume(); load() }

    private fun load() {
        // The error view is looked up here on the main thread, before the background work starts.
        val error = findViewById<TextView>(R.id.error)
        bg {
            val r = ApiClient.get(this, "/api/orders")
            // When checkAuth rejects the response, the loader stops without touching any views.
            if (!checkAuth(r)) return@bg
            // All view changes below must run on the UI thread, since bg runs off it.
            runOnUiThread {
                val body = r.body
                if (r.code == 200 && body != null) {
                    error.text = ""
                    orders = OrderParser.parseList(body)
                    val list = findViewById<ListView>(R.id.list)
                    // getView reads from the orders field, which is the same list handed to the
                    // adapter, so row data and click targets agree.
                    list.adapter = object : ArrayAdapter<Order>(this, R.layout.item_order, orders) {
                        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
                            // A recycled row view is reused when the list offers one, and a new
                            // one is inflated only otherwise.
                            val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_order, parent, false)
                            val o = orders[pos]
                            v.findViewById<TextView>(R.id.row_service).text = "${o.serviceName} · ${o.countryName}"
                            v.findViewById<TextView>(R.id.row_phone).text = o.phone
                            val status = v.findViewById<TextView>(R.id.row_status)
                            // Maps a status to a badge background, text colour and label. Any
                            // unlisted status gets the muted badge with its first letter
                            // capitalised, e.g. "cancelled" becomes "Cancelled".
                            val (bgRes, textColor, label) = when (o.status) {
                                "received" -> Triple(R.drawable.bg_badge_received, R.color.badge_received_text, "Received")
                                "confirmed" -> Triple(R.drawable.bg_badge_confirmed, R.color.badge_confirmed_text, "Confirmed")
                                "reported" -> Triple(R.drawable.bg_badge_reported, R.color.badge_reported_text, "Reported")
                                "waiting" -> Triple(R.drawable.bg_badge_waiting, R.color.badge_waiting_text, "Waiting")
                                else -> Triple(R.drawable.bg_badge_muted, R.color.badge_muted_text,
                                    o.status.replaceFirstChar { it.uppercaseChar() })
                            }
                            status.setBackgroundResource(bgRes)
                            status.setTextColor(v.context.getColor(textColor))
                            status.text = label
                            v.findViewById<TextView>(R.id.row_price).text = moneyText(o.priceUnits)
                            val code = v.findViewById<TextView>(R.id.row_code)
                            // Uses the order's top-level code field, not the per-line codes list.
                            if (o.code != null) {
                                code.text = "Code: ${o.code}"
                                code.setTextColor(v.context.getColor(R.color.green_dark))
                            } else {
                                code.text = "Waiting for code…"
                                code.setTextColor(v.context.getColor(R.color.muted))
                            }
                            return v
                        }
                    }
                    // The empty view is shown only after a successful fetch that returned zero
                    // orders.
                    findViewById<TextView>(R.id.empty).visibility =
                        if (orders.isEmpty()) View.VISIBLE else View.GONE
                } else {
                    // On failure the adapter is not replaced, so any list from an earlier load
                    // stays on screen beside the message.
                    error.text = ApiClient.friendlyError(r)
                }
            }
        }
    }
}
