package ad.elo.androidsdk

/** Failures of a request to the ad server. */
public sealed class EloError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The server could not be reached or the connection failed. */
    public class NetworkError(cause: Throwable) : EloError("Network error: ${cause.message}", cause)

    /** The server answered with an HTTP error status. */
    public class ServerError(public val statusCode: Int) : EloError("Server error: HTTP $statusCode")

    /** The server did not answer in time. */
    public class Timeout(cause: Throwable? = null) : EloError("Request timed out", cause)
}
