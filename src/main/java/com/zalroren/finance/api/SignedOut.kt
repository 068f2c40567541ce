/*
 * Exception whose fixed message tells the user to sign in again.
 */
package com.zalroren.finance.api

class SignedOut : Exception("Your session ended. Please sign in again.")
