/*
 * Builds and holds the app's shared object graph: stores, REST clients, services, repositories and
 * managers, all made from one Android context and four configuration objects. Plain properties are
 * created in declaration order while the module is constructed. Lazy ones are created on first
 * read, and each one reads the other properties it needs, creating those on demand. The default
 * shared preferences, one Gson and one logout subject go to several consumers, so those consumers
 * share state. The auth configuration's login method chooses between the V5 and V4 member and
 * rights repositories, and the V5 ones are the ones built on the V5 services.
 */
package com.evdarix.dependencyinjection

import android.content.Context

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.evdarix.dependencyinjection.manager.KCFeedsManager
import com.evdarix.dependencyinjection.manager.KCLocalArticlesManager
import com.evdarix.dependencyinjection.repository.LoginRepository
import com.evdarix.dependencyinjection.repository.member.MemberV4Repository
import com.evdarix.dependencyinjection.repository.member.MemberV5Repository
import com.evdarix.dependencyinjection.repository.refresh.RefreshRepository
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.dependencyinjection.repository.rights.RightsV4Repository
import com.evdarix.dependencyinjection.repository.rights.RightsV5Repository
import com.evdarix.lib.mlkc.config.RefreshConfiguration
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.IArticlesManager
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.device.DateManager
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingManager
import com.evdarix.lib.mlkc.dependencies.repository.ILoginRepository
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.dependencies.stores.IFeedsStore
import com.evdarix.lib.mlkc.dependencies.stores.KCArticlesStore
import com.evdarix.lib.mlkc.dependencies.stores.KCFeedsStore
import com.evdarix.lib.mlkc.dependencies.stores.KCSharedPreferencesManager
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.dependencies.stores.member.MemberStore
import com.evdarix.lib.mlkc.dependencies.stores.rights.IRightsStore
import com.evdarix.lib.mlkc.dependencies.stores.rights.RightsStore
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.mlks.core.KSApplication
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v5.api.client.ApiV5RestClient
import com.evdarix.networking.v5.api.client.AuthV5RestClient
import com.evdarix.networking.v5.api.service.AuthService
import com.evdarix.networking.v5.api.service.MemberService
import com.evdarix.networking.v5.api.service.RightsService
import com.evdarix.networking.v5.repository.CredentialsV5Repository
import com.evdarix.networking.v5.repository.ICredentialsRepository
import com.evdarix.networking.v5.store.CredentialsStore
import com.evdarix.networking.v5.store.ICredentialsStore

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * These constructor values are the module's only inputs; every other object is created inside the
 * module.
 */
class DIModule(
    val context: Context,
    val kcContext: KCContext,
    val apiConfiguration: IApiConfiguration,
    val authConfiguration: IAuthConfiguration,
    val refreshConfiguration: RefreshConfiguration
) {

    // Main
    @Suppress("DEPRECATION")
    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * This one Gson instance is shared by the credentials store and both V5 REST clients.
     */
    val gson: Gson = Gson()
    /**
     * The credentials repository gets this subject as its logout observer and the login repository
     * gets it as its logout observable, so the one subject links the two; as a PublishSubject it
     * replays nothing to late subscribers.
     */
    val logoutSubject: Subject<Boolean> = PublishSubject.create()

    //Main stores
    val credentialsStore: ICredentialsStore by lazy {
        // Uses the same default preferences as the member and rights stores and the refresh
        // repository.
        CredentialsStore(
            gson = gson,
            sharedPreferences = sharedPreferences
        )
    }

    /**
     * Reassigning this later has no effect on feedsManager, which keeps the store it received when
     * the module was constructed.
     */
    var feedStore: IFeedsStore = KCFeedsStore()

    val memberStore: IMemberStore by lazy {
        // Reading this forces dateManager's lazy initializer too; rightsStore below shares the
        // same preferences and date manager.
        MemberStore(
            preferences = sharedPreferences,
            dateManager = dateManager
        )
    }
    val rightsStore: IRightsStore by lazy {
        RightsStore(
            sharedPreferences = sharedPreferences,
            dateManager = dateManager
        )
    }

    //Rest clients
    val authV5Service: AuthV5RestClient by lazy {
        AuthV5RestClient(
            gson = gson,
            apiConfiguration = apiConfiguration
        )
    }
    val apiV5RestClient: ApiV5RestClient by lazy {
        // Creating this client forces credentialsRepository, which in turn forces authService,
        // authV5Service and credentialsStore. So the first read of memberService or rightsService
        // builds the whole auth chain.
        ApiV5RestClient(
            gson = gson,
            apiConfiguration = apiConfiguration,
            credentialsRepository = credentialsRepository
        )
    }

    //Services
    val authService: AuthService by lazy {
        authV5Service.authenticateService
    }
    val memberService: MemberService by lazy {
        apiV5RestClient.memberService
    }
    val rightsService: RightsService by lazy {
        apiV5RestClient.rightsService
    }

    //Repository
    val dateManager: IDateManager by lazy { DateManager() }
    val preferencesManager: PreferencesManager = KCSharedPreferencesManager(context)
    /**
     * Receives the application context, not the context passed to the module.
     */
    val trackingManager: ITrackingManager = KCTrackingManager(context.applicationContext)
    var feedsManager: IFeedsManager = KCFeedsManager(feedStore)
    /**
     * Depends on authService and not on apiV5RestClient, which itself depends on this repository.
     * A cycle between these lazy initializers would make them call each other until the stack
     * overflows.
     */
    val credentialsRepository: ICredentialsRepository by lazy {
        CredentialsV5Repository(
            apiConfiguration = apiConfiguration,
            authService = authService,
            credentialsStore = credentialsStore,
            dateManager = dateManager,
            logoutObserver = logoutSubject,
            kcContext = kcContext
        )
    }

    val loginRepository: ILoginRepository by lazy {
        // Creating this forces memberRepository and rightsRepository as well. RemoteV4Repository
        // is passed by name and is not instantiated here.
        LoginRepository(
            logoutObservable = logoutSubject,
            authConfiguration = authConfiguration,
            credentialsStore = credentialsStore,
            memberStore = memberStore,
            eventsRepository = RemoteV4Repository,
            memberRepository = memberRepository,
            rightsRepository = rightsRepository
        )
    }
    val memberRepository: IMemberRepository by lazy {
        // OAUTH2_V5 selects the V5 repository built on memberService. Every other login method
        // falls to V4, which receives this whole module as its dependencies.
        when (authConfiguration.loginMethod) {
            LoginMethod.OAUTH2_V5 -> MemberV5Repository(
                dateManager = dateManager,
                memberService = memberService,
                memberStore = memberStore
            )
            else -> MemberV4Repository(
                apiConfiguration = apiConfiguration,
                dependencies = this,
                kcContext = kcContext,
                memberStore = memberStore,
                dateManager = dateManager
            )
        }
    }
    val rightsRepository: IRightsRepository by lazy {
        // Same login method choice as memberRepository; the V4 branch takes no service from this
        // module.
        when (authConfiguration.loginMethod) {
            LoginMethod.OAUTH2_V5 -> RightsV5Repository(
                kcContext = kcContext,
                apiConfiguration = apiConfiguration,
                rightsService = rightsService,
                rightsStore = rightsStore,
                memberStore = memberStore,
                dateManager = dateManager
            )
            else -> RightsV4Repository(
                kcContext = kcContext,
                apiConfiguration = apiConfiguration,
                rightsStore = rightsStore,
                dateManager = dateManager
            )
        }
    }

    /**
     * Built eagerly, so constructing the module forces memberRepository, rightsRepository and
     * everything they reach. Kotlin initializes properties top to bottom, so this must stay below
     * sharedPreferences and every lazy delegate it touches. If it were moved higher, a delegate it
     * touches would still be null and throw a NullPointerException. At this point articlesManager
     * is not yet assigned.
     */
    val refreshRepository: RefreshRepository = RefreshRepository(
        memberRepository = memberRepository,
        rightRepository = rightsRepository,
        kcContext = kcContext,
        refreshConfiguration = refreshConfiguration,
        sharedPreferences = sharedPreferences
    )

    /**
     * May be reassigned or set to null from outside; readers must handle null. It syncs the app
     * configuration's feed sources (none with RSS off) before it looks for an article in the feeds.
     */
    var articlesManager: IArticlesManager? = KCLocalArticlesManager(KCArticlesStore()) {
        (context as? KSApplication)?.appConfiguration?.takeIf { it.rssEnabled() }?.feedSourceList()
    }
}
