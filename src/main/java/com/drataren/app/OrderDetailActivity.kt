/*
 * Shows one order, looked up by the id passed with the intent, and lets the user copy its phone
 * number or change its status. While the order is active, it keeps the data fresh by polling.
 * onCreate reads the id and starts load, which fetches on a background thread and stores the
 * parsed result in the shared order field. load then calls render on the UI thread. render redraws
 * every view and, while the screen is resumed, reschedules the poller, which reloads every five
 * seconds until the order stops being active or expires. Each status button posts a numeric status
 * and then reloads.
 */
package com.drataren.app

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject

class OrderDetailActivity : BaseActivity() {

    /**
     * -1 means no id was given; onCreate finishes the activity when the extra is missing or
     * negative.
     */
    private var orderId = -1L
    /**
     * Assigned only on the UI thread after a successful fetch, and null until then, so render and
     * the poller do nothing before the first load.
     */
    private var order: Order? = null
    private val handler = Handler(Looper.getMainLooper())
    private var resumed = false

    private val poller = object : Runnable {
        override fun run() {
            val o = order ?: return
            // Stops rescheduling itself once the status leaves waiting/received or the expiry has
            // passed; an expiresAtMs of 0 never passes this check.
            if ((o.status == "waiting" || o.status == "received") && o.expiresAtMs > System.currentTimeMillis()) {
                // Silent, so a failed poll leaves the error text unchanged.
                load(silent = true)
                handler.postDelayed(this, 5000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        orderId = intent.getLongExtra("orderId", -1)
        if (orderId < 0) { finish(); return }

        findViewById<TextView>(R.id.phone).setOnClickListener {
            order?.phone?.let {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("phone", it))
                toast("Number copied: $it")
            }
        }
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            setStatus(6, "Confirmed. Thank you!")
        }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            setStatus(1, "Order cancelled.")
        }
        findViewById<Button>(R.id.btn_report).setOnClickListener {
            setStatus(8, "Reported. Your refund will be processed.")
        }
        load()
    }

    /**
     * Posting right away triggers an immediate reload on return; onPause removes any pending run
     * so no polling happens while paused.
     */
    override fun onResume() { super.onResume(); resumed = true; handler.post(poller) }
    override fun onPause() { super.onPause(); resumed = false; handler.removeCallbacks(poller) }

    private fun load(silent: Boolean = false) = bg {
        val r = ApiClient.get(this, "/api/orders/$orderId")
        // A response rejected by checkAuth stops here, before any UI update.
        if (!checkAuth(r)) return@bg
        runOnUiThread {
            if (r.code == 200 && r.body != null) {
                // A body without an order object is handed to the parser as an empty JSON object
                // rather than null.
                order = OrderParser.parse(r.body.optJSONObject("order") ?: JSONObject())
                render()
            } else if (!silent) {
                findViewById<TextView>(R.id.error).text = ApiClient.friendlyError(r)
            }
        }
    }

    private fun render() {
        val o = order ?: return
        findViewById<TextView>(R.id.phone).text = o.phone
        findViewById<TextView>(R.id.service_country).text = "${o.serviceName} · ${o.countryName}"
        findViewById<TextView>(R.id.price).text = "Price: ${moneyText(o.priceUnits)}"
        val st = findViewById<TextView>(R.id.status)
        // Unknown statuses use the muted badge with the first letter capitalised, e.g. "cancelled"
        // shows as "Cancelled".
        val (bg, fg, label) = when (o.status) {
            "received" -> Triple(R.drawable.bg_badge_received, R.color.badge_received_text, "Received")
            "waiting" -> Triple(R.drawable.bg_badge_waiting, R.color.badge_waiting_text, "Waiting")
            "confirmed" -> Triple(R.drawable.bg_badge_confirmed, R.color.badge_confirmed_text, "Confirmed")
            "reported" -> Triple(R.drawable.bg_badge_reported, R.color.badge_reported_text, "Reported")
            else -> Triple(R.drawable.bg_badge_muted, R.color.badge_muted_text, o.status.replaceFirstChar { it.uppercaseChar() })
        }
        st.setBackgroundResource(bg); st.setTextColor(getColor(fg)); st.text = label

        val expiry = findViewById<TextView>(R.id.expiry)
        // An expiry of 0 is treated as unknown, leaving the line blank.
        expiry.text = if (o.expiresAtMs > 0) "${TimeUtil.countdownText(o.expiresAtMs)}  (expires ${TimeUtil.formatTime(o.expiresAtMs)})" else ""
        // Turns red under 120000 ms (two minutes) remaining, and also once expired, since the
        // difference is then negative.
        expiry.setTextColor(getColor(if (o.expiresAtMs > 0 && o.expiresAtMs - System.currentTimeMillis() < 120_000) R.color.danger else R.color.navy))

        val codesView = findViewById<TextView>(R.id.codes)
        val noCodeView = findViewById<TextView>(R.id.no_code)
        val codeBox = findViewById<TextView>(R.id.code_box)
        val codeTime = findViewById<TextView>(R.id.code_box_time)

        if (o.codes.isNotEmpty()) {
            noCodeView.visibility = View.GONE
            // The first entry is shown as the latest; the remaining entries are listed below it in
            // the same order.
            val latest = o.codes[0]
            codeBox.visibility = View.VISIBLE
            codeBox.text = latest.code
            val receivedText = if (latest.receivedAtMs > 0) "Received ${TimeUtil.formatTime(latest.receivedAtMs)}" else ""
            codeTime.text = receivedText
            codeTime.visibility = if (receivedText.isEmpty()) View.GONE else View.VISIBLE

            val olderList = o.codes.drop(1)
            // Entries are separated by blank lines, and each adds its received time and message
            // text only when present.
            codesView.text = olderList.joinToString("\n\n") { c ->
                val cTime = if (c.receivedAtMs > 0) " — received ${TimeUtil.formatTime(c.receivedAtMs)}" else ""
                "Code: ${c.code}$cTime" + if (!c.text.isNullOrBlank()) "\n${c.text}" else ""
            }
        } else {
            noCodeView.visibility = View.VISIBLE
            codeBox.visibility = View.GONE
            codeTime.visibility = View.GONE
            codesView.text = ""
        }

        // Confirm and report follow the active status, while cancel follows canCancel, so cancel
        // hides as soon as any code arrives.
        val active = o.status == "waiting" || o.status == "received"
        findViewById<Button>(R.id.btn_confirm).visibility = if (active) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btn_cancel).visibility = if (o.canCancel) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btn_report).visibility = if (active) View.VISIBLE else View.GONE

        if (active && resumed) {
            // Keep a single pending poll instead of stacking one per render; a fetch that lands
            // while paused schedules none.
            handler.removeCallbacks(poller)
            handler.postDelayed(poller, 5000)
        }
    }

    /**
     * The buttons pass 6, 1 and 8. Success reloads the order. OTP_ALREADY_RECEIVED also reloads,
     * so the hidden cancel button shows up. Other errors are shown only when checkAuth accepts the
     * response.
     */
    private fun setStatus(status: Int, okMsg: String) {
        // Looked up on the UI thread before the background call, so the callback can write to it
        // directly.
        val err = findViewById<TextView>(R.id.error)
        bg {
            val r = ApiClient.post(this, "/api/orders/$orderId/status", JSONObject().put("status", status))
            runOnUiThread {
                if (r.code == 200) { toast(okMsg); load() }
                else if (r.error == "OTP_ALREADY_RECEIVED") { toast("This order can't be cancelled — the OTP already arrived."); load() }
                else if (checkAuth(r)) err.text = ApiClient.friendlyError(r)
            }
        }
    }
}
