package com.drataren.app

import android.content.Intent
import android.view.View
import android.widget.ListView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class ShopTest : Harness() {

    @Test fun homeDashboard() {
        val email = signedIn(usd = 5)
        val home = launch(MainActivity::class.java)
        waitFor { home.text(R.id.stat_prices_value) == "8" }
        assertEquals(email, home.text(R.id.email))
        assertEquals("$5", home.text(R.id.balance_usd))
        assertEquals("Rs. 1,400", home.text(R.id.balance_pkr))
        assertEquals("3", home.text(R.id.stat_services_value))
    }

    @Test fun buyNumber() {
        signedIn(usd = 5)
        val buy = launch(BuyActivity::class.java)
        waitFor { buy.text(R.id.price) == "Price: $0.35" }
        assertEquals("Your balance: $5", buy.text(R.id.balance))
        buy.click(R.id.btn_buy)
        val next = started(buy)
        assertEquals(OrderDetailActivity::class.java.name, next.component!!.className)
        assertEquals(1L, next.getLongExtra("orderId", -1))
        assertEquals("Number bought!", ShadowToast.getTextOfLatestToast())
    }

    @Test fun buyWithoutBalance() {
        signedIn()
        val buy = launch(BuyActivity::class.java)
        waitFor { buy.text(R.id.price) == "Price: $0.35" }
        buy.click(R.id.btn_buy)
        waitFor { buy.text(R.id.error).startsWith("Not enough balance. Price $0.35, your balance $0.") }
    }

    @Test fun ordersListOpensOrder() {
        signedIn(usd = 5)
        val id = buyOrder()
        val orders = launch(OrdersActivity::class.java)
        val list = orders.findViewById<ListView>(R.id.list)
        waitFor { list.adapter?.count == 1 }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals(id, started(orders).getLongExtra("orderId", -1))
    }

    @Test fun orderDetailShowsDeliveredCode() {
        signedIn(usd = 5)
        val id = buyOrder()
        val detail = launch(OrderDetailActivity::class.java,
            Intent(app, OrderDetailActivity::class.java).putExtra("orderId", id))
        waitFor { detail.text(R.id.status) == "Waiting" }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.btn_cancel).visibility)
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        waitFor { detail.text(R.id.status) == "Received" }
        val code = ApiClient.get(app, "/api/orders/$id").body!!.getJSONObject("order").getString("code")
        assertEquals(code, detail.text(R.id.code_box))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btn_cancel).visibility)
        assertTrue(detail.text(R.id.expiry).endsWith(")"))
    }
}

class OrderStatusTest : Harness() {
    override val smsSeconds = 3600L

    private fun detailAfter(button: Int): OrderDetailActivity {
        val detail = launch(OrderDetailActivity::class.java,
            Intent(app, OrderDetailActivity::class.java).putExtra("orderId", buyOrder()))
        waitFor { detail.text(R.id.status) == "Waiting" }
        detail.click(button)
        return detail
    }

    @Test fun confirmCancelReport() {
        signedIn(usd = 1)
        val confirmed = detailAfter(R.id.btn_confirm)
        waitFor { confirmed.text(R.id.status) == "Confirmed" }
        assertEquals(View.GONE, confirmed.findViewById<View>(R.id.btn_report).visibility)
        val cancelled = detailAfter(R.id.btn_cancel)
        waitFor { cancelled.text(R.id.status) == "Cancelled" }
        assertEquals("Order cancelled.", ShadowToast.getTextOfLatestToast())
        val reported = detailAfter(R.id.btn_report)
        waitFor { reported.text(R.id.status) == "Reported" }
        // 1 USD less two orders of 0.35; the cancelled one was refunded.
        assertEquals(3000L, ApiClient.get(app, "/api/wallet").body!!.getLong("balance"))
    }

    @Test fun pausedScreenStopsPolling() {
        signedIn(usd = 1)
        val id = buyOrder()
        // Left before the first fetch comes back: it lands while paused.
        val detail = Robolectric.buildActivity(OrderDetailActivity::class.java,
            Intent(app, OrderDetailActivity::class.java).putExtra("orderId", id)).create().start().resume().pause().get()
        waitFor { detail.text(R.id.status) == "Waiting" }
        ApiClient.post(app, "/api/orders/$id/status", JSONObject().put("status", 6))
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS)
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals("Waiting", detail.text(R.id.status))
    }
}
