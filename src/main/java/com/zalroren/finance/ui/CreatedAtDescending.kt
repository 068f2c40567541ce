/*
 * Sorts JSON objects by their createdAt values, largest first, by swapping the operands to
 * compareValues.
 */
package com.zalroren.finance.ui

import kotlin.comparisons.compareValues

import org.json.JSONObject

// Newest createdAt first.
internal class CreatedAtDescending : Comparator<JSONObject> {
  override fun compare(left: JSONObject, right: JSONObject): Int =
    compareValues(str(right, "createdAt"), str(left, "createdAt"))
}
