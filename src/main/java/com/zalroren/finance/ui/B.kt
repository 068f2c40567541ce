/*
 * Five button styles, passed to button(), such as B.PRIMARY.
 */
package com.zalroren.finance.ui

enum class B { PRIMARY, GOLD, DANGER, QUIET, OUTLINE }
