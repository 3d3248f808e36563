/*
 * Lets the user pick a service and a country from two spinners, shows the matching price and the
 * wallet balance, and orders a number. On create, a background task fetches services, countries,
 * wallet and prices. It stops early when checkAuth rejects the services response; otherwise it
 * fills the lists and spinners on the UI thread. Both spinners share one listener that looks up
 * the price again in the cached lists. Buying posts the selected pair and branches on the response
 * status.
 */
package com.drataren.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject

/** Buy: pick a service and a country, see its price and order a number. */
class BuyActivity : BaseActivity() {

    /**
     * Spinner position i maps to services[i], so the adapter is rebuilt from this list each time
     * it is replaced.
     */
    private var services: List<ServiceItem> = emptyList()
    private var countries: List<CountryItem> = emptyList()
    /**
     * Flat service-country rows, matched by service code and country id rather than by spinner
     * position.
     */
    private var prices: List<PriceItem> = emptyList()
    /**
     * Last known wallet balance, also used as the fallback in the 402 message.
     */
    private var balanceUnits: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy)

        val serviceSpinner = findViewById<Spinner>(R.id.service_spinner)
        val countrySpinner = findViewById<Spinner>(R.id.country_spinner)

        val listener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = updatePrice()
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        serviceSpinner.onItemSelectedListener = listener
        countrySpinner.onItemSelectedListener = listener
        findViewById<Button>(R.id.btn_buy).setOnClickListener { buy() }

        bg {
            val svc = ApiClient.get(this, "/api/services")
            // When checkAuth fails, the other requests are skipped and both spinners stay empty.
            if (!checkAuth(svc)) return@bg
            val cty = ApiClient.get(this, "/api/countries")
            val wal = ApiClient.get(this, "/api/wallet")
            // Runs on this background thread and assigns prices before the UI block below reads it
            // through updatePrice.
            refreshPrices()

            runOnUiThread {
                services = parseServices(svc)
                countries = parseCountries(cty)
                // A missing wallet body or balance field gives 0.
                balanceUnits = wal.body?.optLong("balance", 0) ?: 0

                serviceSpinner.adapter = ArrayAdapter(this,
                    android.R.layout.simple_spinner_dropdown_item, services.map { it.name })
                countrySpinner.adapter = ArrayAdapter(this,
                    android.R.layout.simple_spinner_dropdown_item, countries.map { it.name })

                findViewById<TextView>(R.id.balance).text =
                    "Your balance: ${moneyText(balanceUnits)}"
                // Shows the price for the initial spinner selections once all three lists are in
                // place.
                updatePrice()
            }
        }
    }

    private fun parseServices(r: ApiResult): List<ServiceItem> {
        val out = mutableListOf<ServiceItem>()
        // Accepts a bare array, or one wrapped under services or items; with none of these the
        // list stays empty.
        val arr = r.arr ?: r.body?.optJSONArray("services") ?: r.body?.optJSONArray("items")
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out += ServiceItem(o.optString("code"), o.optString("name"))
        }
        return out
    }

    private fun parseCountries(r: ApiResult): List<CountryItem> {
        val out = mutableListOf<CountryItem>()
        val arr = r.arr ?: r.body?.optJSONArray("countries") ?: r.body?.optJSONArray("items")
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Ids may be strings or numbers: "12" parses to 12, and otherwise optInt reads a
            // numeric id, defaulting to 0.
            out += CountryItem(o.optString("id").toIntOrNull() ?: o.optInt("id"), o.optString("name"))
        }
        return out
    }

    /** Loads the price list into [prices]. */
    fun refreshPrices() {
        // Blocking network call; both callers run it inside bg.
        val r = ApiClient.get(this, "/api/prices?compact=1")
        val list = mutableListOf<PriceItem>()
        val arr = r.body?.optJSONArray("items")
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list += PriceItem(o.optString("service"), o.optString("serviceName"),
                o.optInt("countryId"), o.optString("countryName"),
                o.optLong("cost"), o.optLong("price"), o.optInt("count"))
        }
        prices = list
    }

    private fun selectedPrice(): PriceItem? {
        val s = services.getOrNull(findViewById<Spinner>(R.id.service_spinner).selectedItemPosition) ?: return null
        val c = countries.getOrNull(findViewById<Spinner>(R.id.country_spinner).selectedItemPosition) ?: return null
        // The first row matching both keys wins, and later duplicates are ignored.
        return prices.firstOrNull { it.service == s.code && it.countryId == c.id }
    }

    /**
     * Called on every spinner selection and after each price refresh.
     */
    fun updatePrice() {
        val p = selectedPrice()
        val priceText = findViewById<TextView>(R.id.price)
        val detail = findViewById<TextView>(R.id.price_detail)
        if (p == null) {
            priceText.text = "Price unavailable for this pair"
            detail.text = "Try another service or country."
        } else {
            priceText.text = "Price: ${moneyText(p.priceUnits)}"
            detail.text = "${p.serviceName} · ${p.countryName} · ${p.count} number(s) available"
        }
    }

    private fun buy() {
        val error = findViewById<TextView>(R.id.error)
        val s = services.getOrNull(findViewById<Spinner>(R.id.service_spinner).selectedItemPosition)
        val c = countries.getOrNull(findViewById<Spinner>(R.id.country_spinner).selectedItemPosition)
        // An empty spinner reports position -1, which getOrNull turns into null.
        if (s == null || c == null) { error.text = "Pick a service and a country first."; return }
        error.text = ""
        bg {
            val r = ApiClient.post(this, "/api/orders",
                JSONObject().put("service", s.code).put("country", c.id))
            runOnUiThread {
                when (r.code) {
                    201 -> {
                        // Falls back to -1 when the body has no order object or id.
                        val id = r.body?.optJSONObject("order")?.optLong("id", -1) ?: -1
                        toast("Number bought!")
                        startActivity(Intent(this, OrderDetailActivity::class.java).putExtra("orderId", id))
                    }
                    402 -> {
                        val price = r.body?.optLong("price", 0) ?: 0
                        // The 402 body may omit balance, so the cached wallet balance fills in.
                        val bal = r.body?.optLong("balance", balanceUnits) ?: balanceUnits
                        error.text = "Not enough balance. Price ${moneyText(price)}, your balance ${moneyText(bal)}. Top up your wallet to continue."
                        toast("Not enough balance — top up your wallet.")
                    }
                    502 -> {
                        // Reload the prices and ask the user to tap Buy again.
                        bg { refreshPrices(); runOnUiThread { updatePrice() } }
                        error.text = "The price changed. Prices refreshed — please tap Buy again."
                    }
                    else -> if (checkAuth(r)) error.text = ApiClient.friendlyError(r)
                }
            }
        }
    }
}
