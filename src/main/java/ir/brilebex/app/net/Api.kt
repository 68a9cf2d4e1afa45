/*
 * Talks to an account and backup server over HTTP with JSON bodies. Each public call hands its
 * method, path, optional body and optional token to request, which runs on the IO dispatcher and
 * returns the parsed response object. A status of 400 or more, or any IOException, surfaces as
 * ApiException with an error code, so callers branch on that code, as getBackup does.
 */
package ir.brilebex.app.net

import ir.brilebex.app.data.Repository
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Account/backup API client: JSON over HTTP with an optional bearer token. */
object Api {
    // Read once; -Dbrilebex.api points runs and tests at another server (stubs/BackupServer.java).
    private val BASE = System.getProperty("brilebex.api") ?: "https://api.example"
    /**
     * Shares Repository's Json instance, so decoding here follows its configuration.
     */
    internal val json = Repository.json

    private suspend fun request(method: String, path: String, body: JsonObject?, token: String? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val conn = (URL(BASE.trimEnd('/') + path).openConnection() as HttpURLConnection)
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("Accept", "application/json")
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // Error statuses are read from the error stream; if that stream is null, the text
                // is empty.
                val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // An empty or non-object body becomes an empty object, so an error then reports
                // "server_error" and a success shows no fields.
                val obj = runCatching { json.parseToJsonElement(text) as JsonObject }.getOrElse { JsonObject(emptyMap()) }
                // For example, a 429 status with {"error":"x","retryAfter":30} throws code "x"
                // with 30.
                if (code >= 400) throw ApiException((obj["error"] as? JsonPrimitive)?.content ?: "server_error", obj["retryAfter"]?.jsonPrimitive?.intOrNull)
                obj
            } catch (e: IOException) {
                // Connection and read failures, including the 15 s and 20 s timeouts, all collapse
                // into the single code "network".
                throw ApiException("network")
            } finally {
                conn.disconnect()
            }
        }

    suspend fun sendOtp(phone: String): Int {
        val body = buildJsonObject { put("phone", phone) }
        val r = request("POST", "/v1/otp/send", body)
        // A missing or non-integer retryAfter defaults to 60.
        return r["retryAfter"]?.jsonPrimitive?.intOrNull ?: 60
    }

    suspend fun verifyOtp(phone: String, code: String): VerifyResponse {
        val body = buildJsonObject { put("phone", phone); put("code", code) }
        val r = request("POST", "/v1/otp/verify", body)
        // Missing or mistyped fields make this decode throw a serialization exception, not
        // ApiException.
        return json.decodeFromJsonElement(VerifyResponse.serializer(), r)
    }

    suspend fun setName(token: String, name: String) {
        request("PUT", "/v1/me", buildJsonObject { put("name", name) }, token)
    }

    suspend fun deleteAccount(token: String) {
        request("DELETE", "/v1/me", null, token)
    }

    /** Returns null when the server has no backup yet. */
    suspend fun getBackup(token: String): BackupResponse? = try {
        val r = request("GET", "/v1/backup", null, token)
        json.decodeFromJsonElement(BackupResponse.serializer(), r)
    } catch (e: ApiException) {
        // Only the "no_backup" code becomes null; every other error is rethrown.
        if (e.code == "no_backup") null else throw e
    }

    suspend fun putBackup(token: String, data: String): Long {
        val body = buildJsonObject { put("data", data) }
        val r = request("PUT", "/v1/backup", body, token)
        // An absent or non-numeric updatedAt falls back to the local clock, so "abc" yields the
        // current time.
        return r["updatedAt"]?.jsonPrimitive?.content?.toLongOrNull() ?: System.currentTimeMillis()
    }
}
