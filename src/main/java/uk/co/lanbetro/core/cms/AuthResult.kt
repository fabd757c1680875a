package uk.co.lanbetro.core.cms

/**
 * Body of the auth endpoint's response, read with Gson.
 */
class AuthResult(
    val token: String?
)
