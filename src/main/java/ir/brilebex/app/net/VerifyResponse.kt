package ir.brilebex.app.net

import kotlinx.serialization.Serializable

/** The answer to a right code: the session token and the account (name blank until one is set). */
@Serializable
data class VerifyResponse(val token: String, val user: User) {
    @Serializable
    data class User(val phone: String, val name: String = "")
}
