package com.zalroren.finance.ui

/**
 * Marks the card as seen, then opens the passbook for the single given
 * product, or the plain passbook screen when there is none.
 */
internal class AccountCardTap(
  private val markSeen: () -> Unit,
  private val one: Triple<String, String, String>?,
  private val activity: MainActivity,
) : () -> Unit {
  /**
   * Runs markSeen before navigating, so the card counts as seen even if opening the passbook
   * fails.
   */
  override fun invoke() {
    markSeen()
    if (one != null) {
      PassbookActivity.open(activity, one.first, one.second)
    } else {
      PassbookActivity.open(activity)
    }
  }
}
