/*
 * Exception that carries a message and a numeric status, zero by default.
 */
package com.zalroren.finance.api

class ApiError(message: String, val status: Int = 0) : Exception(message)
