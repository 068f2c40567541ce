package com.zalroren.finance.ui

import org.json.JSONObject

/**
 * Posts the refresh token to the logout endpoint, then returns to the
 * login screen whether or not that call succeeded.
 */
class ProfileLogout (private val activity: MainActivity, private val refresh: String?) {

    suspend operator fun invoke() {
      // Any failure of the logout call is swallowed here, so a network error never keeps the user
      // signed in on this screen.
      runCatching {
        val body = JSONObject().put("refresh_token", refresh)
        activity.api.post("/api/me/logout", body)
      }
      // Lets the opening curtain show again after the next sign-in.
      MainActivity.curtainShown = false
      activity.toLogin()
    }
}
