package com.zaldarel.app.wear

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.zaldarel.app.backendBase
import java.net.HttpURLConnection
import java.net.URL

/**
 * The watch link's backend calls, authorised with the token in the secure preferences
 * (`zaldarel_secure_prefs` / `access_token`).
 */
object WearBackend {
  private const val TAG = "ZaldarelWearBackend"
  private const val PREFS_NAME = "zaldarel_secure_prefs"
  private const val TOKEN_KEY = "access_token"

  /** [code] is outside 200..299 and [body] null when the request never got an answer. */
  data class Response(val code: Int, val body: String?)

  /** The secure preferences, or null when they can't be opened. */
  fun securePrefs(ctx: Context): SharedPreferences? = try {
    val masterKey = MasterKey.Builder(ctx)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()
    EncryptedSharedPreferences.create(
      ctx,
      PREFS_NAME,
      masterKey,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
  } catch (t: Throwable) {
    Log.w(TAG, "secure prefs unavailable: ${t.message}")
    null
  }

  /** Blocking: call it off the main thread. A 2xx answer's `X-Refreshed-Token` is stored. */
  fun request(ctx: Context, method: String, path: String, body: String?): Response {
    val prefs = securePrefs(ctx)
    val token = prefs?.getString(TOKEN_KEY, null)
    var conn: HttpURLConnection? = null
    return try {
      conn = (URL(backendBase("https://app.example/api") + path).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 10_000
        readTimeout = 10_000
        setRequestProperty("Accept", "application/json")
        if (!token.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $token")
      }
      if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      }
      val code = conn.responseCode
      if (code in 200..299) {
        val refreshed = conn.getHeaderField("X-Refreshed-Token")
        if (!refreshed.isNullOrEmpty() && refreshed != token) prefs?.edit()?.putString(TOKEN_KEY, refreshed)?.apply()
        Response(code, conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
      } else {
        Response(code, conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText())
      }
    } catch (t: Throwable) {
      Log.w(TAG, "$method $path failed: ${t.message}")
      Response(-1, null)
    } finally {
      conn?.disconnect()
    }
  }
}
