package com.drataren.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: times, money, order parsing and cancelling, reset codes, errors. */
class RulesTest {

    @Test fun timeParsing() {
        val utc = 1_767_323_045_678L // 2026-01-02T03:04:05.678Z
        assertEquals(utc, TimeUtil.parse("2026-01-02T03:04:05.678Z"))
        assertEquals(utc - 678, TimeUtil.parse("2026-01-02T08:04:05+05:00"))
        assertEquals(1_700_000_000_000L, TimeUtil.parse("1700000000"))
        assertEquals(1_700_000_000_001L, TimeUtil.parse("1700000000001"))
        assertEquals(0L, TimeUtil.parse("yesterday"))
        assertEquals(0L, TimeUtil.parse(null))
        assertEquals("", TimeUtil.formatTime(0))
    }

    @Test fun countdown() {
        assertEquals("02:05 remaining", TimeUtil.countdownText(1_125_400, 1_000_000))
        assertEquals("Expired", TimeUtil.countdownText(1_000_000, 1_000_000))
    }

    @Test fun money() {
        assertEquals("$268", Money.formatUsd(2_680_000))
        assertEquals("$0.05", Money.formatUsd(500))
        assertEquals("Rs. 75,040", Money.formatPkr(2_680_000, 280.0))
        assertEquals("$2.50", Money.formatUsdAmount(2.5))
    }

    @Test fun orderParsing() {
        val o = OrderParser.parse(JSONObject("""{"id": 7, "phone": "+921", "service": "wa", "price": 3500,
            "status": "received", "createdAt": "2026-01-02T03:04:05.678Z", "code": "111111", "smsText": null,
            "codeAt": "1700000000", "codes": [{"code": "111111", "text": null},
            {"code": "222222", "text": "hi", "receivedAt": "2026-01-02T03:04:05.678Z"}]}"""))
        assertEquals(7L, o.id)
        assertEquals("wa", o.serviceName)
        assertEquals(1_767_323_045_678L, o.createdAtMs)
        assertEquals(0L, o.expiresAtMs)
        assertEquals(1_700_000_000_000L, o.codeAtMs)
        assertNull(o.smsText)
        assertEquals(2, o.codeCount)
        assertEquals(CodeEntry("111111", null, 0), o.codes[0])
        assertEquals(CodeEntry("222222", "hi", 1_767_323_045_678L), o.codes[1])
        assertEquals(1_700_000_000_000L,
            OrderParser.parseCode(JSONObject("""{"code": "1", "codeAt": "1700000000"}""")).receivedAtMs)

        val bare = OrderParser.parse(JSONObject())
        assertEquals("waiting", bare.status)
        assertNull(bare.code)
        assertEquals(0, bare.codeCount)
        assertTrue(OrderParser.parseList(JSONObject()).isEmpty())
        assertEquals(listOf(3L, 4L),
            OrderParser.parseList(JSONObject("""{"orders": [{"id": 3}, {"id": 4}]}""")).map { it.id })
    }

    @Test fun cancelOnlyWhileActiveWithoutCode() {
        val waiting = OrderParser.parse(JSONObject("""{"status": "waiting"}"""))
        assertTrue(waiting.canCancel)
        assertTrue(waiting.copy(status = "received").canCancel)
        assertFalse(waiting.copy(codes = listOf(CodeEntry("1", null, 0))).canCancel)
        assertFalse(waiting.copy(status = "confirmed").canCancel)
    }

    @Test fun resetCode() {
        assertTrue(ResetPasswordActivity.isValidResetCode("123456"))
        assertFalse(ResetPasswordActivity.isValidResetCode("12a456"))
        assertFalse(ResetPasswordActivity.isValidResetCode("12345"))
    }

    @Test fun friendlyError() {
        val body = JSONObject().put("error", "EMAIL_TAKEN").put("message", "Taken.")
        assertEquals("Taken.", ApiClient.friendlyError(ApiResult(409, body, null, "EMAIL_TAKEN")))
        assertEquals("Please log in again.", ApiClient.friendlyError(ApiResult(401, null, null, null)))
        assertEquals("Server error. Please try again.", ApiClient.friendlyError(ApiResult(503, null, null, null)))
        assertEquals("Something went wrong (HTTP 409).", ApiClient.friendlyError(ApiResult(409, null, null, null)))
    }
}
