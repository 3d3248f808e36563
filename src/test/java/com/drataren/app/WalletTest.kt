package com.drataren.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class WalletTest : Harness() {

    @Test fun balanceAndHistory() {
        signedIn(usd = 5)
        val wallet = launch(WalletActivity::class.java)
        waitFor { wallet.text(R.id.balance) == "$5" }
        assertEquals("usdt — $5.00 — credited — TID 0x${"ab".repeat(32)}\n", wallet.text(R.id.history))
        assertEquals(View.VISIBLE, wallet.findViewById<View>(R.id.usdt_section).visibility)
    }

    @Test fun manualTopUpIsPending() {
        signedIn()
        val wallet = launch(WalletActivity::class.java)
        waitFor { wallet.text(R.id.history) == "No top-ups yet." }
        wallet.type(R.id.amount, "10")
        wallet.type(R.id.tid, "TID123")
        wallet.click(R.id.btn_topup)
        waitFor { wallet.text(R.id.history) == "jazzcash — $10.00 — pending — TID TID123\n" }
        assertEquals("Top-up submitted and pending admin approval.", wallet.text(R.id.topup_msg))
        assertEquals("$0", wallet.text(R.id.balance))
    }

    @Test fun usdtTopUpIsCredited() {
        signedIn()
        val wallet = launch(WalletActivity::class.java)
        waitFor { wallet.text(R.id.balance) == "$0" }
        wallet.type(R.id.usdt_tx, "0x123")
        wallet.type(R.id.usdt_amount, "7")
        wallet.click(R.id.btn_usdt)
        waitFor { wallet.text(R.id.usdt_msg) == "That is not a BEP20 transaction hash." }
        wallet.type(R.id.usdt_tx, "0x" + "cd".repeat(32))
        wallet.click(R.id.btn_usdt)
        waitFor { wallet.text(R.id.balance) == "$7" }
        assertEquals("USDT payment verified and credited.", wallet.text(R.id.usdt_msg))
    }

    @Test fun settingsShowsAccountAndSupport() {
        val email = signedIn()
        val settings = launch(SettingsActivity::class.java)
        assertEquals(email, settings.text(R.id.email))
        waitFor { settings.text(R.id.support).isNotEmpty() }
        assertEquals("WhatsApp: +92 300 0000000\nTelegram: https://t.me/example\nEmail: support@drataren.example",
            settings.text(R.id.support))
    }
}
