package com.drataren.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * One server answer: its HTTP status, the JSON object or bare JSON array it carried, and the
 * error code from an error body.
 */
data class ApiResult(val code: Int, val body: JSONObject?, val arr: JSONArray?, val error: String?)
