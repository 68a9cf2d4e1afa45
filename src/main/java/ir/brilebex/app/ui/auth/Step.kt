package ir.brilebex.app.ui.auth

/**
 * The sign-in steps, shared by LoginScreen and the files beside it.
 */
internal enum class Step { PHONE, CODE, NAME }
