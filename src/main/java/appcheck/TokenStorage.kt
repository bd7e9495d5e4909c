/*
 * Models a stored app check token and parses it from two stored forms: a JSON record that already
 * holds both times, or a raw JWT whose payload claims give them. Both parsers catch every
 * exception and return null, so bad input never reaches the caller as a throw.
 */
package appcheck

import android.util.Base64
import logging.LogUtil
import org.json.JSONObject
import providers.ValueProvider

enum class TokenType { DEFAULT_APP_CHECK_TOKEN, UNKNOWN_APP_CHECK_TOKEN }

data class AppCheckTokenValue(val token: String, val receivedAtMillis: Long, val expiresInMillis: Long) {
    companion object {
        /**
         * Keeps the three fields exactly as stored, with no unit conversion; a missing field or
         * text that is not JSON yields null.
         */
        fun parseDefault(json: String): AppCheckTokenValue? = try {
            val obj = JSONObject(json)
            AppCheckTokenValue(obj.getString("token"), obj.getLong("receivedAt"), obj.getLong("expiresIn"))
        } catch (e: Exception) {
            null
        }

        /** The raw token is a JWT; its payload gives the issue and expiry times in seconds. */
        fun parseUnknown(raw: String): AppCheckTokenValue? = try {
            val payload = Base64.decode(raw.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val claims = JSONObject(String(payload))
            val issuedAt = claims.getLong("iat")
            // Seconds become milliseconds, and the lifetime is exp minus iat: iat 100 and exp 160
            // give receivedAtMillis 100000 and expiresInMillis 60000.
            AppCheckTokenValue(raw, issuedAt * 1000, (claims.getLong("exp") - issuedAt) * 1000)
        } catch (e: Exception) {
            null
        }
    }
}

/** prefs.get() gives the SharedPreferences that hold the stored token. */
class TokenStorage(val prefs: ValueProvider) {
    companion object {
        val logger = LogUtil("TokenStorage")
    }
}

class TokenManager(val storage: TokenStorage) {
    /**
     * Starts null, and the tests expect it to stay null when the stored token does not parse.
     */
    var cachedToken: AppCheckTokenValue? = null
}
