/*
 * Shows the home dashboard and opens the other screens from its buttons. Top-up and wallet both
 * lead to WalletActivity. Each load refreshes the config and then fetches the user, wallet and
 * stats in order on a background thread. The first two responses go through checkAuth before the
 * next call is made. All view updates then happen in one runOnUiThread block.
 */
package com.drataren.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.btn_buy).setOnClickListener { startActivity(Intent(this, BuyActivity::class.java)) }
        findViewById<Button>(R.id.btn_orders).setOnClickListener { startActivity(Intent(this, OrdersActivity::class.java)) }
        findViewById<Button>(R.id.btn_wallet).setOnClickListener { startActivity(Intent(this, WalletActivity::class.java)) }
        findViewById<Button>(R.id.btn_settings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<Button>(R.id.btn_topup).setOnClickListener { startActivity(Intent(this, WalletActivity::class.java)) }

        load()
    }

    /**
     * onResume also runs right after onCreate, so the first display loads twice. Later returns to
     * this screen refresh the balance.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        val errTv = findViewById<TextView>(R.id.error)
        bg {
            // Refresh the public config before loading the account data.
            ApiClient.fetchConfig(this@MainActivity)

            val me = ApiClient.get(this@MainActivity, "/api/auth/me")
            // When checkAuth returns false, the rest of the load is skipped and no views are
            // touched.
            if (!checkAuth(me)) return@bg
            val wallet = ApiClient.get(this@MainActivity, "/api/wallet")
            if (!checkAuth(wallet)) return@bg
            // The stats response is not passed through checkAuth; a missing body just leaves the
            // stat views unchanged.
            val stats = ApiClient.get(this@MainActivity, "/api/stats")

            runOnUiThread {
                // The server's user e-mail is preferred, falling back to the stored e-mail when
                // there is no user object. A user object without an e-mail gives "".
                val email = me.body?.optJSONObject("user")?.optString("email", "")
                    ?: ApiClient.getEmail(this@MainActivity)
                findViewById<TextView>(R.id.email).text = email
                findViewById<TextView>(R.id.account_email).text = email

                // A missing wallet body shows as a zero balance.
                val balance = wallet.body?.optLong("balance", 0L) ?: 0L
                findViewById<TextView>(R.id.balance_usd).text = Money.formatUsd(balance)
                findViewById<TextView>(R.id.account_balance).text = Money.formatUsd(balance)
                // A rate of zero or less leaves the PKR line blank instead of showing "Rs. 0".
                val pkrRate = ApiClient.pkrRate(this@MainActivity)
                findViewById<TextView>(R.id.balance_pkr).text =
                    if (pkrRate > 0) Money.formatPkr(balance, pkrRate) else ""

                stats.body?.let {
                    findViewById<TextView>(R.id.stat_services_value).text = it.optInt("services").toString()
                    findViewById<TextView>(R.id.stat_countries_value).text = it.optInt("countries").toString()
                    findViewById<TextView>(R.id.stat_prices_value).text = it.optInt("prices").toString()
                    findViewById<TextView>(R.id.stat_otps_value).text = it.optInt("ordersDelivered").toString()
                }

                // Only a wallet failure is reported here, for example a non-200 that checkAuth let
                // through; a successful load clears an earlier one.
                errTv.text = if (wallet.code != 200) ApiClient.friendlyError(wallet) else ""
            }
        }
    }
}
