package tr.com.ixtetra.core

object Constants {

    //Root url of RevX api calls
    const val ROOT_URL = "https://sdk-test.api-service.example/"
    //Logger tag
    const val LOGGER_TAG = "RevenueX"
    //Android platform constant with RevenueX server's conversion
    const val ANDROID_PLATFORM = "android"
    //Values to be used http status code validation
    const val HTTP_OK = 200
    /**
     * Exclusive upper bound: with HTTP_OK this gives the success range 200..299, so a 300 response
     * is not treated as success.
     */
    const val HTTP_MULTIPLE_CHOICE = 300

    //Values to be used in preference storage and any other persistence storages
    const val DATABASE_NAME = "revenuex_database"
    const val SHARED_PREF_FILE_NAME = "secure_shared_pref"
    /**
     * Key names inside the preference file; renaming one loses values already stored under the old
     * key.
     */
    const val VALIDATED_PURCHASE_TOKENS = "validated_purchase_tokens"
    const val REVENUEX_USER_ID_KEY = "revenuex_user_id_key"

    //Reconnect operation values when an error occurred
    const val RECONNECT_TIMER_START_MILLISECONDS = 1000L
    /**
     * 15 * 60 * 1000 = 900000 ms, which is 15 minutes. This caps the reconnect delay that starts
     * at 1000 ms.
     */
    const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L

    //Currency conversion rate from micro value
    const val MICRO_TO_CURRENCY_CONVERSION_RATE = 1000000

    //URLs for APIs
    const val APPLICATIONS_API_URL = "api/applications/"
    /**
     * Base paths end with "/" and action segments have none, so they join directly, e.g.
     * "api/applications/" + "info".
     */
    const val APPLICATIONS_API_INFO = "info"
    const val APPLICATION_USERS_API_URL = "api/transactions/application-users/"
    const val APPLICATION_USERS_API_ATTRIBUTES = "set-attributes"
    const val APPLICATION_USERS_API_OPEN = "open-event"
    const val APPLICATION_USERS_API_PING = "ping-event"
    const val TRANSACTIONS_API_URL = "api/transactions/"
    const val TRANSACTIONS_API_VALIDATE = "validate"
    const val PRODUCTS_API_URL = "api/products/"
    const val PRODUCTS_API_ALL = "all"
    const val OFFERINGS_API_URL = "api/offerings/"
    const val OFFERINGS_API_GET_OFFERINGS = "currentby/application"

    //API header keys
    const val CLIENT_ID = "clientid"
    const val CLIENT_SECRET = "clientsecret"
    const val USER_REVENUEX_ID = "user-revenueXId"
    const val PLATFORM = "platform"
    const val PLATFORM_VERSION = "platform-version"
    const val APPLICATION_VERSION = "application-version"
    const val DEVICE_NAME = "device-name"
    const val SANDBOX = "sandbox"
    const val REGION = "region"
    const val CONTENT_TYPE = "Content-Type"
    const val CONTENT_LANGUAGE = "content-language"

    // Values for APIs
    const val EMPTY_JSON = "{}"
    const val JSON_CONTENT_TYPE = "application/json"
    /**
     * Includes the charset parameter, unlike JSON_CONTENT_TYPE, which is the bare type.
     */
    const val JSON_MEDIA_TYPE = "application/json; charset=utf-8"
}
