package world.invibe.ximera.shared.net

/** Thrown when a guest token is used where authentication is required. */
class GuestTokenException(
    message: String = "Guest tokens cannot authenticate"
) : kotlin.Exception(message)
