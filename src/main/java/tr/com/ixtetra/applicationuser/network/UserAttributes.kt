package tr.com.ixtetra.applicationuser.network

/**
 * key is the attribute name sent to the server and stored locally.
 */
enum class UserAttributes(val key: String) {
    Email("email"),
    Name("name"),
    Phone("phone"),
    Gender("gender"),
    Age("age")
}
