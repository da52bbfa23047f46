package tr.com.ixtetra

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference
import okhttp3.OkHttpClient
import tr.com.ixtetra.applications.network.ApplicationsApi
import tr.com.ixtetra.applications.network.ImplApplicationsApi
import tr.com.ixtetra.applicationuser.manager.ApplicationUserManager
import tr.com.ixtetra.applicationuser.manager.ImplApplicationUserManager
import tr.com.ixtetra.applicationuser.network.ImplApplicationUserApi
import tr.com.ixtetra.applicationuser.network.UserAttributes
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.billing.BillingClientManager
import tr.com.ixtetra.core.billing.ImplBillingClientManager
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.RevXOffering
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.core.billing.RevXPurchase
import tr.com.ixtetra.core.billing.SetupCompletionListener
import tr.com.ixtetra.core.db.RevXRoomDatabase
import tr.com.ixtetra.core.db.dao.AttributeDao
import tr.com.ixtetra.core.db.dao.UserDao
import tr.com.ixtetra.core.identity.IdentityManager
import tr.com.ixtetra.core.identity.ImplIdentityManager
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.network.DefaultHttpClient
import tr.com.ixtetra.core.network.HttpClient
import tr.com.ixtetra.core.sharedpref.EncryptedSharedPrefManager
import tr.com.ixtetra.core.utils.getApplication
import tr.com.ixtetra.offerings.manager.ImplOfferingsManager
import tr.com.ixtetra.offerings.manager.OfferingsManager
import tr.com.ixtetra.offerings.network.ImplOfferingsApi
import tr.com.ixtetra.products.manager.ImplProductsManager
import tr.com.ixtetra.products.manager.ProductsManager
import tr.com.ixtetra.products.network.ImplProductsApi
import tr.com.ixtetra.transactions.manager.ImplTransactionsManager
import tr.com.ixtetra.transactions.manager.TransactionsManager
import tr.com.ixtetra.transactions.network.ImplTransactionsApi

object Revenuex : SetupCompletionListener {
    /**
     * One `OkHttpClient` is shared by every API below through `httpClient`.
     */
    private val client = OkHttpClient()
    private val httpClient: HttpClient = DefaultHttpClient(client)
    /**
     * Both `lateinit` fields are set only by `init`. Any public call made before `init` that
     * reaches them throws `UninitializedPropertyAccessException`.
     */
    internal lateinit var revXDatabase: RevXRoomDatabase
    internal lateinit var billingManager: BillingClientManager
    internal var observerMode = false

    /**
     * Depends on `EncryptedSharedPrefManager`. `init` creates the secure preferences before its
     * first use here.
     */
    private val identityManager: IdentityManager by lazy {
        ImplIdentityManager(EncryptedSharedPrefManager)
    }

    /**
     * Evaluated on first use, so it needs `revXDatabase` to be assigned by then. After that it
     * stays bound to the first database instance.
     */
    private val userDao: UserDao by lazy {
        revXDatabase.userDao()
    }

    private val attributeDao: AttributeDao by lazy {
        revXDatabase.attributeDao()
    }

    private val applicationUserManager: ApplicationUserManager by lazy {
        ImplApplicationUserManager(
            systemInfo = SystemInfo,
            applicationUserApi = ImplApplicationUserApi(
                systemInfo = SystemInfo,
                httpClient = httpClient,
            ),
            applicationUserDao = userDao,
            attributeDao = attributeDao,
        )
    }

    private val applicationsApi: ApplicationsApi by lazy {
        ImplApplicationsApi(SystemInfo, httpClient)
    }

    private val productsManager: ProductsManager by lazy {
        ImplProductsManager(
            productsApi = ImplProductsApi(SystemInfo, httpClient),
            productInformationProvider = billingManager,
        )
    }

    /**
     * Shares the same `productsManager` instance with `transactionsManager`, so products fetched
     * once serve both.
     */
    private val offeringsManager: OfferingsManager by lazy {
        ImplOfferingsManager(
            offeringsApi = ImplOfferingsApi(SystemInfo, httpClient),
            productsManager = productsManager,
        )
    }

    /**
     * Built once on first access, so `isObserverModeEnabled` keeps the `observerMode` value from
     * that moment. A later `init` with a different flag does not reach this manager.
     */
    private val transactionsManager: TransactionsManager by lazy {
        ImplTransactionsManager(
            transactionsApi = ImplTransactionsApi(SystemInfo, httpClient),
            purchaseInfoProvider = billingManager,
            productsManager = productsManager,
            securePreferences = EncryptedSharedPrefManager,
            observerMode = observerMode,
        )
    }

    /**
     * Initializes Revenuex with the given application context, client ID, revenuex user ID, and observer mode.
     *
     * @param context The application context.
     * @param clientId The client ID to be used with Revenuex.
     * @param revenueXUserId (Optional) The Revenuex user ID (default is null).
     * @param observerMode (Optional) Flag indicating whether observer mode should be enabled (default is false).
     *
     * Note:
     *  - This function sets up the Revenuex library with the provided parameters.
     *  - It initializes the Revenuex database, billing client manager, and encrypted shared preferences manager.
     *  - It logs a warning with the client ID and starts the Revenuex services.
     */
    fun init(
        context: Context,
        clientId: String,
        revenueXUserId: String? = null,
        observerMode: Boolean = false,
    ) {
        // Assigned first so the value is in place before any lazy manager that reads it can be
        // built.
        this.observerMode = observerMode

        // Initialize Revenuex database and billing client manager
        revXDatabase = RevXRoomDatabase.getDatabase(context)
        // `this` is registered as the setup listener, so `onSetupComplete` runs later, once
        // billing setup finishes. `productsManager` and `transactionsManager` read
        // `billingManager` when they are first built, so it must be assigned before either is
        // touched. Calling `init` again rebinds this field but not managers already built.
        billingManager = ImplBillingClientManager.getInstance(context.getApplication(), this)

        // Create encrypted shared preferences
        EncryptedSharedPrefManager.createSecureSharedPreferences(context)

        // Retrieve or set Revenuex user ID
        val currentRevenueXUserId = identityManager.getRevenueXUserId(revenueXUserId)

        // Configure system information
        SystemInfo.configure(
            context = WeakReference(context),
            clientId,
            currentRevenueXUserId,
        )
        Logger.warning(
            "Library is initialized with the following customer id: $clientId. Please be sure to add correct consumer id to use our library.",
        )
        // Runs last because the user API is built on `SystemInfo`, which is configured just above,
        // and on the user ID resolved after the encrypted preferences were created.
        startRevenueX()
    }

    /**
     * Offerings and transactions both use `productsManager`, so products are fetched first. The
     * other three calls run only from inside its completion callback.
     */
    override fun onSetupComplete() {
        fetchProducts {
            fetchOfferings()
            sendPurchaseHistory()
            sendActivePurchases()
        }
    }

    /**
     * Sets custom attributes for the application user in Revenuex.
     *
     * @param attributes A map containing key-value pairs of user attributes to be set.
     *
     * Note:
     *  - This function calls the 'setAttributes' method of the 'applicationUserManager' to set custom attributes.
     */
    fun setAttributes(attributes: Map<UserAttributes, String>) {
        applicationUserManager.setAttributes(attributes)
    }

    /**
     * Retrieves a list of products of the given type.
     *
     * @param type The type of products to retrieve.
     * @param onComplete The callback function to be invoked upon completion of the product retrieval.
     *
     * Note:
     *  - This function calls the 'getProducts' method of the 'productsManager' to retrieve a list of
     *    products.
     */
    fun getProducts(
        type: ProductType,
        onComplete: (productsList: List<RevXProduct>) -> Unit,
    ) {
        productsManager.getProducts(type, onComplete)
    }

    /**
     * Retrieves the current offering.
     *
     * @param onComplete The callback function to be invoked upon completion of the offering retrieval.
     *
     * Note:
     *  - This function calls the 'getCurrentOffering' method of the 'offeringsManager' to retrieve the
     *    current offering.
     */
    fun getCurrentOffering(onComplete: (RevXOffering?) -> Unit) {
        offeringsManager.getCurrentOffering(onComplete)
    }

    fun purchaseProduct(
        activity: Activity,
        product: RevXProduct,
        upgradedProduct: RevXProduct? = null,
        callback: ((RevXPurchase) -> Unit)? = null,
    ) {
        // `callback` is optional. With `null`, the purchase result is not reported back to the
        // caller.
        transactionsManager.purchaseProduct(activity, product, upgradedProduct, callback)
    }

//region Private functions
    /**
     * Initiates Revenuex services.
     *
     * Note:
     *  - This function calls the 'openEvent' method to indicate the opening of Revenuex services.
     */
    private fun startRevenueX() {
        // The completion callback is empty, so the open event's result is not acted on here.
        openEvent {
        }
    }

    /**
     * Initiates the opening event for Revenuex.
     *
     * @param onComplete The callback function to be invoked upon completion of the opening event.
     *
     * Note:
     *  - This function calls the 'openEvent' method of the 'applicationUserManager'.
     */
    private fun openEvent(onComplete: () -> (Unit)) {
        applicationUserManager.openEvent(onComplete)
    }

    /**
     * Fetches products.
     *
     * @param onComplete The callback function to be invoked upon completion of the product fetch.
     *
     * Note:
     *  - This function calls the 'fetchProducts' method of the 'productsManager' to fetch products.
     */
    private fun fetchProducts(onComplete: () -> (Unit)) {
        productsManager.fetchProducts(onComplete)
    }

    /**
     * Fetches offerings.
     *
     * Note:
     *  - This function calls the 'fetchOfferings' method of the 'offeringsManager' to fetch offerings.
     */
    internal fun fetchOfferings() {
        offeringsManager.fetchOfferings()
    }

    /**
     * Sends purchase history.
     *
     * Note:
     *  - It makes use of the 'sendPurchaseHistory' method of the 'transactionsManager'.
     */
    internal fun sendPurchaseHistory() {
        transactionsManager.sendPurchaseHistory()
    }

    /**
     * Sends active purchases.
     *
     * Note:
     *  - It makes use of the 'sendActivePurchases' method of the 'transactionsManager'.
     */
    internal fun sendActivePurchases() {
        transactionsManager.sendActivePurchases()
    }
//endregion
}
