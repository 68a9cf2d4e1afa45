package ir.brilebex.app.ui.auth

/**
 * Private, so only code in this file can use these steps.
 */
private enum class Step { PHONE, CODE, NAME }
