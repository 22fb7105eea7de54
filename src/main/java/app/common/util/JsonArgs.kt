/*
 * Helpers that read and check command arguments from a JSONObject. A value of the wrong type,
 * length, format or range throws BridgeException, so callers get either a checked value or an
 * exception.
 */
@file:JvmName("JsonArgs")

package app.common.util

import app.webbridge.BridgeException
import org.json.JSONObject

// 명령 인자 검사: 실패하면 "키: 사유" 메시지의 BridgeException

@Throws(BridgeException::class)
fun JSONObject.getBoundedString(key: String, max: Int): String {
    // A missing key gives null from opt, and a non-string fails the cast, so both end in the same
    // exception.
    val value = opt(key) as? String ?: throw BridgeException("$key: 문자열이 아님")
    if (value.length > max) throw BridgeException("$key: 너무 김")
    return value
}

/**
 * isNull is true for a missing key and for JSON null, so both give null.
 */
@Throws(BridgeException::class)
fun JSONObject.optBoundedString(key: String, max: Int): String? =
    if (isNull(key)) null else getBoundedString(key, max)

@Throws(BridgeException::class)
fun validateFormat(value: String, re: Regex, name: String) {
    // matches needs all of value to fit re, not just a part.
    if (!re.matches(value)) throw BridgeException("$name: 형식 오류")
}

@Throws(BridgeException::class)
fun getBoolean(key: String, json: JSONObject): Boolean =
    json.opt(key) as? Boolean ?: throw BridgeException("$key: 참/거짓이 아님")

@Throws(BridgeException::class)
fun getDouble(key: String, json: JSONObject): Double {
    val value = (json.opt(key) as? Number)?.toDouble()
    // NaN and infinities are refused like a missing value.
    if (value == null || value.isNaN() || value.isInfinite()) throw BridgeException("$key: 숫자가 아님")
    return value
}

@Throws(BridgeException::class)
fun getIntInRange(json: JSONObject, key: String, min: Int, max: Int): Int {
    val value = json.opt(key) as? Number ?: throw BridgeException("$key: 숫자가 아님")
    val d = value.toDouble()
    // The range check runs on the double before toInt truncates, so 2.7 with min 0 and max 5
    // passes and returns 2.
    if (!(d >= min && d <= max)) throw BridgeException("$key: 범위 밖")
    return value.toInt()
}
