/*
 * Wallet screen that fetches config, balance and top-up history off the UI thread, then shows them
 * on the UI thread. It also sends two kinds of top-up request. The manual form sends method,
 * amount and TID and treats only 201 as success. The USDT form sends a transaction hash and a USD
 * amount and accepts 200 or 201. Either success calls load again so balance and history pick up
 * the new entry. usdtAddress is set only in load, and it controls both the USDT section's
 * visibility and the copy button.
 */
package com.drataren.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject

/**
 * Wallet & top-up. Shows balance, top-up history, the top-up form
 * (amount + method + TID -> admin approval), and the USDT block (auto-verify).
 */
class WalletActivity : BaseActivity() {

    /**
     * Stays null until config returns a non-empty usdtBep20Address, so the copy button does
     * nothing before then.
     */
    private var usdtAddress: String? = null
    /**
     * Order must match the spinner rows, since submitTopup picks the method by the spinner's
     * selected position in this list.
     */
    private val methods = listOf("jazzcash", "sadapay", "nayapay", "binance")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        findViewById<Spinner>(R.id.method_spinner).adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, methods
        )

        findViewById<Button>(R.id.btn_topup).setOnClickListener { submitTopup() }
        findViewById<Button>(R.id.btn_copy_usdt).setOnClickListener {
            // Before load has found an address, the click exits without touching the clipboard.
            val addr = usdtAddress ?: return@setOnClickListener
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("usdt", addr))
            toast("USDT address copied.")
        }
        findViewById<Button>(R.id.btn_usdt).setOnClickListener { submitUsdt() }

        load()
    }

    private fun load() {
        val err = findViewById<TextView>(R.id.error)
        bg {
            val cfgBody = ApiClient.fetchConfig(this@WalletActivity)
            val wallet = ApiClient.get(this, "/api/wallet")
            // If the wallet response fails checkAuth, the refresh stops here: topups are never
            // fetched and no view is updated.
            if (!checkAuth(wallet)) return@bg
            val topups = ApiClient.get(this, "/api/wallet/topups")
            runOnUiThread {
                findViewById<TextView>(R.id.balance).text =
                    moneyText(wallet.body?.optLong("balance", 0L) ?: 0L)

                // A missing or empty address becomes null, so the section stays hidden. Nothing
                // here hides it again once it has been shown.
                usdtAddress = cfgBody?.optString("usdtBep20Address", "")?.ifEmpty { null }
                if (usdtAddress != null) {
                    findViewById<View>(R.id.usdt_section).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.usdt_address).text =
                        "Send USDT (BEP20) to:\n$usdtAddress"
                }

                val history = findViewById<TextView>(R.id.history)
                val rows = topups.body?.optJSONArray("topups")
                // A failed or empty history response gives a null body or no rows, so both cases
                // show the same placeholder text.
                if (rows == null || rows.length() == 0) {
                    history.text = "No top-ups yet."
                } else {
                    val sb = StringBuilder()
                    for (i in 0 until rows.length()) {
                        val r = rows.getJSONObject(i)
                        // Falls back to the stored amount in units when amountUsd is absent
                        val amountUsd = r.optDouble("amountUsd", Money.usd(r.optLong("amount", 0L)))
                        sb.append(
                            "${r.optString("method")} — ${Money.formatUsdAmount(amountUsd)} " +
                                "— ${r.optString("status")}"
                        )
                        val tid = r.optString("tid", "")
                        if (tid.isNotEmpty()) sb.append(" — TID $tid")
                        sb.append("\n")
                    }
                    history.text = sb.toString()
                }
                // Only the wallet call's status is reported. A failed history call just falls back
                // to the placeholder. A successful load clears an earlier error.
                err.text = if (wallet.code != 200) ApiClient.friendlyError(wallet) else ""
            }
        }
    }

    private fun submitTopup() {
        val msg = findViewById<TextView>(R.id.topup_msg)
        val amount = findViewById<EditText>(R.id.amount).text.toString().trim().toDoubleOrNull()
        val tid = findViewById<EditText>(R.id.tid).text.toString().trim()

        // Non-numeric input parses to null and is rejected along with anything under 1. For
        // example, "0.5" fails and "1" passes.
        if (amount == null || amount < 1) {
            msg.text = "Amount must be at least $1."; return
        }
        if (tid.isEmpty()) {
            msg.text = "Enter the transaction ID (TID)."; return
        }
        // Reads the method at click time from the spinner's position, not from the adapter's item.
        val method = methods[findViewById<Spinner>(R.id.method_spinner).selectedItemPosition]
        bg {
            val res = ApiClient.post(this, "/api/wallet/topup", JSONObject()
                .put("method", method)
                .put("amount", amount)
                .put("tid", tid))
            runOnUiThread {
                // On any code other than 201, checkAuth runs first, and the error text is shown
                // only when it passes.
                when (res.code) {
                    201 -> {
                        msg.text = "Top-up submitted and pending admin approval."
                        toast("Top-up submitted.")
                        load()
                    }
                    else -> if (checkAuth(res)) msg.text = ApiClient.friendlyError(res)
                }
            }
        }
    }

    private fun submitUsdt() {
        val msg = findViewById<TextView>(R.id.usdt_msg)
        val txHash = findViewById<EditText>(R.id.usdt_tx).text.toString().trim()
        val amount = findViewById<EditText>(R.id.usdt_amount).text.toString().trim().toDoubleOrNull()
        // The hash is checked before the amount, so only the first problem is reported.
        if (txHash.isEmpty()) {
            msg.text = "Enter the transaction hash (TxID)."; return
        }
        if (amount == null || amount < 1) {
            msg.text = "Amount must be at least $1."; return
        }
        bg {
            val res = ApiClient.post(this, "/api/topup/usdt", JSONObject()
                .put("txHash", txHash)
                .put("amountUsd", amount))
            runOnUiThread {
                // Unlike the manual top-up, a 200 also counts as verified and credited.
                if (res.code == 200 || res.code == 201) {
                    msg.text = "USDT payment verified and credited."
                    toast("USDT top-up credited.")
                    load()
                } else if (checkAuth(res)) {
                    msg.text = ApiClient.friendlyError(res)
                }
            }
        }
    }
}
