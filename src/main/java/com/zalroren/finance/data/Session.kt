package com.zalroren.finance.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Token + small-profile store, encrypted at rest with a device Keystore key. The
 * AES-SIV/AES-GCM schemes make sharedPreferences behave exactly like a plain one,
 * so everything downstream stays unaware.
 */
class Session(context: Context) {

  /**
   * Opening can throw if the stored key or data can no longer be decrypted.
   */
  private val prefs: SharedPreferences = try {
    create(context)
  } catch (e: Throwable) {
    // The store could not be opened: discard the unreadable blob and start
    // clean - the user simply signs in again.
    context.deleteSharedPreferences(NAME)
    // A second failure here is not caught and propagates to the caller.
    create(context)
  }

  private fun create(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
    context, NAME,
    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
  )

  /**
   * Each setter uses apply(), so the write is asynchronous; a null value removes the key.
   */
  var accessToken: String?
    get() = prefs.getString("access", null)
    set(v) = prefs.edit().putString("access", v).apply()

  var refreshToken: String?
    get() = prefs.getString("refresh", null)
    set(v) = prefs.edit().putString("refresh", v).apply()

  var phone: String?
    get() = prefs.getString("phone", null)
    set(v) = prefs.edit().putString("phone", v).apply()

  var kycStatus: String?
    get() = prefs.getString("kyc", null)
    set(v) = prefs.edit().putString("kyc", v).apply()

  var name: String?
    get() = prefs.getString("name", null)
    set(v) = prefs.edit().putString("name", v).apply()

  /** Ids of the accounts the customer has already seen. */
  var seenAccounts: Set<String>?
    get() = prefs.getStringSet("seen_accounts", null)
    set(v) = prefs.edit().putStringSet("seen_accounts", v).apply()

  /**
   * Signed-in state depends only on a non-blank refresh token, not on the access token.
   */
  val isSignedIn: Boolean get() = !refreshToken.isNullOrBlank()

  /**
   * Removes every stored value, including profile fields, not just the tokens.
   */
  fun clear() = prefs.edit().clear().apply()

  private companion object {
    const val NAME = "session"
  }
}
