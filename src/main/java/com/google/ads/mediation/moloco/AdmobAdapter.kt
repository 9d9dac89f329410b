/*
 * Bridges Google Mobile Ads mediation requests to the Moloco SDK. It starts Moloco once per
 * process and turns banner, native, interstitial and rewarded load requests into Moloco ad
 * objects, which it hands to a format-specific adapter. Initialization state sits in the companion
 * object, so every instance shares it: a success flag, an in-progress flag and an attempt counter.
 * Each public load method keeps the same order: start initialization and fail if Moloco is not
 * ready, require an Activity, read the ad unit id, create the Moloco ad object, then delegate.
 * Version strings are turned into the three-number VersionInfo the mediation framework expects.
 */
package com.google.ads.mediation.moloco

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.admob.Version
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.init.MolocoInitParams
import java.util.concurrent.atomic.AtomicBoolean

class AdmobAdapter : Adapter() {
    /**
     * Built once per adapter instance and reused by every interstitial load on it, unlike banner
     * and native loads, which build a new adapter object per request.
     */
    @VisibleForTesting
    internal val admobInterstitialAdAdapter = AdmobInterstitialAdAdapter(
        logger,
        null,
        DISPLAY_MANAGER,
        SDK_VERSION
    )

    /**
     * Reused by every rewarded load on this instance, in the same way as the interstitial adapter.
     */
    @VisibleForTesting
    internal val admobRewardedAdAdapter = AdmobRewardedAdAdapter(
        logger,
        null,
        DISPLAY_MANAGER,
        SDK_VERSION
    )

    /**
     * Called by the mediation framework at startup. Once an earlier attempt in this process has
     * succeeded, it reports success at once without contacting Moloco again.
     */
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: MutableList<MediationConfiguration>
    ) {
        if (isMolocoSdkInitialized.get()) {
            initializationCompleteCallback.onInitializationSucceeded()
            return
        }

        // Only the first configuration's server parameters are read, so only that entry's app key
        // is ever used for initialization.
        val serverParameters = mediationConfigurations[0].serverParameters

        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization start, server params: $serverParameters")

        // The callback is passed on, so the framework hears success or failure only when Moloco's
        // own initialization finishes.
        initializeMolocoSdk(context, serverParameters, initializationCompleteCallback)
    }

    /**
     * Both version getters parse their string with toVersionInfo, so a malformed string is
     * reported as 0.0.0 rather than throwing.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        return toVersionInfo(SDK_VERSION)
    }

    override fun getVersionInfo(): VersionInfo {
        return toVersionInfo(ADAPTER_VERSION)
    }

    /**
     * Load methods call this without a callback and fail their own request straight away. In that
     * case this call only starts initialization in the background so that a later load can
     * succeed, and every failure is just logged.
     */
    private fun initializeMolocoSdk(
        context: Context,
        serverParameters: Bundle,
        initializationCompleteCallback: InitializationCompleteCallback? = null
    ) {
        // A load that arrives while an attempt is pending waits for that attempt instead of
        // starting and counting another.
        if (initializationCompleteCallback == null && isMolocoSdkInitializing.get()) {
            return
        }

        // The attempt is counted before the app key is checked, so calls with a missing key also
        // use up the limit. The counter is never reset, so after three attempts in this process
        // every later call fails without reaching Moloco.initialize, even if the earlier failures
        // were transient.
        molocoSdkInitializeAttempts++

        if (molocoSdkInitializeAttempts > MAX_MOLOCO_SDK_INITIALIZE_ATTEMPTS) {
            val reason = "Max Moloco SDK initialization retries reached - $MAX_MOLOCO_SDK_INITIALIZE_ATTEMPTS"
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization failed. $reason")
            initializationCompleteCallback?.onInitializationFailed(reason)
            return
        }

        // The app key comes from the "parameter" server parameter. A missing or empty value ends
        // the attempt before Moloco is called, and the in-progress flag stays unset.
        val appKey = parseAppKey(serverParameters)
            ?: let {
                val reason = "Initialization failed as there was no `appKey` sent in the `parameter`"
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization failed. $reason")
                initializationCompleteCallback?.onInitializationFailed(reason)
                return
            }

        // The flag is set before Moloco.initialize so that loads arriving while the attempt is
        // pending take the early return above. The completion handler clears it whatever the
        // outcome.
        isMolocoSdkInitializing.set(true)
        Moloco.initialize(MolocoInitParams(context, appKey)) { status ->
            isMolocoSdkInitializing.set(false)
            val description = status.description

            // Only SUCCESS sets the shared initialized flag. Any other status leaves it false, so
            // the next load or initialize call starts a new attempt, as long as the attempt limit
            // allows it.
            when (status.initialization) {
                Initialization.SUCCESS -> {
                    MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization success. $description")
                    isMolocoSdkInitialized.set(true)
                    initializationCompleteCallback?.onInitializationSucceeded()
                }

                else -> {
                    MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Initialization failed. $description")
                    initializationCompleteCallback?.onInitializationFailed(description)
                }
            }
        }
    }


    private fun toVersionInfo(version: String): VersionInfo {
        var strippedVersion = version
        // Everything from the first dash on is dropped before splitting, so a suffix never reaches
        // toInt.
        val dashIndex = strippedVersion.indexOf("-")
        if (dashIndex != -1) {
            strippedVersion = strippedVersion.substring(0, dashIndex)
        }
        val versionSubstrings: List<String> = strippedVersion.split(".")
        // Fewer than three parts throws IndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException. Both land in the catch below.
        return try {
            val major = versionSubstrings[0].toInt()
            val minor = versionSubstrings[1].toInt()
            var micro = versionSubstrings[2].toInt()
            val patch = versionSubstrings.getOrNull(3)
            // An optional fourth part is folded into the micro version.
            if (patch != null) {
                micro = micro * 100 + patch.toInt()
            }
            VersionInfo(major, minor, micro)
        } catch (e: Exception) {
            // Any parse failure is reported as 0.0.0 instead of being passed on to the mediation
            // framework.
            VersionInfo(0, 0, 0)
        }
    }

    /**
     * Turns the mediation request into a Moloco Banner after the shared precondition checks, then
     * passes it to the internal overload without a bid response.
     */
    override fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        val adType = AdFormatType.BANNER

        val serverParameters = adConfiguration.serverParameters
        val context = adConfiguration.context
        // The request fails even though initialization starts here. Moloco is called only after
        // its key check passes, and that attempt cannot help this request, only later ones.
        if (!isMolocoSdkInitialized.get()) {
            initializeMolocoSdk(context, serverParameters)
            callback.onFailure(adErrorSDKNotInitialized)
            return
        }

        // Moloco ad objects are created from an Activity, so any other Context is rejected before
        // the ad unit id is even read.
        if (context !is Activity) {
            callback.onFailure(adErrorContextNotActivity)
            return
        }

        val activity: Activity = context
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Server params: $serverParameters")

        // A null result means the "label" server parameter is missing or empty. Test requests
        // never reach this branch because they get the fixed test placement.
        val adUnitId = parseAdUnitId(adConfiguration) ?: run {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Ad load failure. Reason: Ad Unit id is null")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }

        // Moloco.createBanner can return null. That case is reported with the same
        // invalid-parameters error as a missing ad unit id.
        val adLoader = Moloco.createBanner(activity, adUnitId) ?: run {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Cannot create Banner object")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }

        loadBannerAd(
            adLoader = adLoader,
            adUnitId = adUnitId,
            activity = activity,
            callback = callback
        )
    }

    /**
     * Also callable directly with a prepared Banner and an optional bid response; the public path
     * above always leaves bidResponse null.
     */
    @VisibleForTesting
    internal fun loadBannerAd(
        adLoader: Banner,
        adUnitId: String,
        activity: Activity,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
        bidResponse: String? = null
    ) {
        // A fresh banner adapter is built for each load, so no banner state carries over between
        // requests on this instance.
        val admobBannerAdAdapter = AdmobBannerAdAdapter(
            logger,
            null,
            DISPLAY_MANAGER,
            SDK_VERSION
        )

        admobBannerAdAdapter.loadAndShow(
            adLoader,
            adUnitId,
            activity,
            callback,
            bidResponse
        )
    }

    /**
     * Follows the same check order as the banner path, but builds a Moloco native ad object
     * instead.
     */
    override fun loadNativeAd(
        adConfiguration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        // The native format is fixed here and passed through to the native adapter along with the
        // ad object.
        val adType = AdFormatType.NATIVE_MEDIUM_IMAGE
        val serverParameters = adConfiguration.serverParameters
        val context = adConfiguration.context

        if (!isMolocoSdkInitialized.get()) {
            initializeMolocoSdk(context, serverParameters)
            callback.onFailure(adErrorSDKNotInitialized)
            return
        }

        if (context !is Activity) {
            callback.onFailure(adErrorContextNotActivity)
            return
        }

        val activity: Activity = context
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Server params: $serverParameters")

        val adUnitId = parseAdUnitId(adConfiguration) ?: run {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Ad load failure. Reason: Ad unit id is null")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }

        val adLoader = Moloco.createNativeAd(
            activity,
            adUnitId
        ) ?: run {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Cannot create Native Ad object")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }

        loadNativeAd(adLoader, adType, adUnitId, activity, callback)
    }

    /**
     * Direct entry for an already created native ad. Like the banner path, it builds a new adapter
     * object per call.
     */
    @VisibleForTesting
    fun loadNativeAd(
        adLoader: NativeAdForMediation,
        adFormatType: AdFormatType,
        adUnitId: String,
        activity: Activity,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>,
        bidResponse: String? = null
    ) {
        val admobNativeAdAdapter = AdmobNativeAdAdapter(
            logger,
            null,
            DISPLAY_MANAGER,
            SDK_VERSION
        )

        admobNativeAdAdapter.load(
            adLoader,
            adFormatType,
            adUnitId,
            activity,
            callback,
            bidResponse
        )
    }

    /**
     * Same check order as the other formats; the Moloco interstitial it creates goes to the shared
     * interstitial adapter.
     */
    override fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        val adType = AdFormatType.INTERSTITIAL
        val serverParameters = adConfiguration.serverParameters
        val context = adConfiguration.context
        if (!isMolocoSdkInitialized.get()) {
            initializeMolocoSdk(context, serverParameters)
            callback.onFailure(adErrorSDKNotInitialized)
            return
        }

        if (context !is Activity) {
            callback.onFailure(adErrorContextNotActivity)
            return
        }

        val activity: Activity = context
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Server params: $serverParameters")


        val adUnitId = parseAdUnitId(adConfiguration) ?: run {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Ad load failure. Reason: Ad Unit id is null")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }

        // Moloco.createInterstitial can return null, which is reported as invalid server
        // parameters.
        val interstitialAd = Moloco.createInterstitial(activity, adUnitId) ?: run {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Cannot create Interstitial object")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }

        loadInterstitialAd(interstitialAd, adUnitId, activity, callback)
    }

    /**
     * Delegates to the instance-wide interstitial adapter, so every interstitial load on this
     * AdmobAdapter goes through that one object.
     */
    @VisibleForTesting
    fun loadInterstitialAd(
        ad: InterstitialAd,
        adUnitId: String,
        activity: Activity,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>,
        bidResponse: String? = null
    ) {
        admobInterstitialAdAdapter.loadAd(
            ad,
            adUnitId,
            activity,
            callback,
            bidResponse
        )
    }

    /**
     * Same check order as the other formats; rewarded requests are served by a Moloco rewarded
     * interstitial object.
     */
    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val adType = AdFormatType.REWARDED
        val serverParameters = adConfiguration.serverParameters
        val context = adConfiguration.context
        if (!isMolocoSdkInitialized.get()) {
            initializeMolocoSdk(context, serverParameters)
            callback.onFailure(adErrorSDKNotInitialized)
            return
        }

        if (context !is Activity) {
            callback.onFailure(adErrorContextNotActivity)
            return
        }

        val activity: Activity = context
        MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Server params: $serverParameters")

        val adUnitId = parseAdUnitId(adConfiguration) ?: run {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Ad load failure. Reason: ad unit id is null")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }

        val rewardedAd = Moloco.createRewardedInterstitial(activity, adUnitId) ?: run {
            MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adType.toTitlecase()} Cannot create Rewarded object")
            callback.onFailure(adErrorInvalidServerParameters)
            return
        }

        loadRewardedAd(rewardedAd, adUnitId, activity, callback)
    }

    /**
     * Delegates to the instance-wide rewarded adapter together with the optional bid response.
     */
    @VisibleForTesting
    fun loadRewardedAd(
        ad: RewardedInterstitialAd,
        adUnitId: String,
        activity: Activity,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
        bidResponse: String? = null
    ) {
        admobRewardedAdAdapter.load(ad, adUnitId, activity, callback, bidResponse)
    }

    /**
     * Holds the shared initialization state and error objects, so every AdmobAdapter instance in
     * the process sees the same initialized flag and attempt count.
     */
    companion object {
        const val SDK_ERROR_DOMAIN = "com.moloco.sdk"
        const val TAG = "AdmobAdapter"
        private const val DISPLAY_MANAGER: String = "MOLOCO_SDK_ADMOB"
        private val logger = AdapterLogger(TAG, false)
        /**
         * Set only after a SUCCESS status and never cleared here. Once true, initialize and every
         * load skip initialization.
         */
        private val isMolocoSdkInitialized = AtomicBoolean(false)
        /**
         * True from just before Moloco.initialize until its completion handler runs, whatever the
         * outcome.
         */
        private val isMolocoSdkInitializing = AtomicBoolean(false)
        private const val MAX_MOLOCO_SDK_INITIALIZE_ATTEMPTS = 3
        /**
         * Incremented on every initialization attempt that gets past the in-progress check. Once
         * it is above the limit of three, every later attempt fails.
         */
        private var molocoSdkInitializeAttempts = 0

        /**
         * Passed to every format adapter and also reported as the SDK version through
         * toVersionInfo.
         */
        @VisibleForTesting
        var SDK_VERSION: String = Version.admobSdkVersion

        /**
         * Reported through getVersionInfo. In its current form it yields VersionInfo(2, 1, 100)
         * because the fourth part is folded into micro.
         */
        @VisibleForTesting
        var ADAPTER_VERSION: String = "2.1.1.0"

        /**
         * Each error carries its own code under SDK_ERROR_DOMAIN and is handed to
         * callback.onFailure unchanged on its path.
         */
        val adErrorContextNotActivity = AdError(
            105,
            "Moloco requires an Activity context to load ads.",
            SDK_ERROR_DOMAIN
        )

        val adErrorSDKNotInitialized = AdError(
            101,
            "Sdk was not initialized",
            SDK_ERROR_DOMAIN
        )

        val adErrorInvalidServerParameters = AdError(
            102,
            "Missing or invalid server parameters.",
            SDK_ERROR_DOMAIN
        )

        val adErrorNoFill = AdError(
            103,
            "No fill",
            SDK_ERROR_DOMAIN
        )

        /**
         * Treats an empty string the same as a missing key, so callers only have to handle null.
         */
        private fun parseAppKey(serverParameters: Bundle): String? {
            val parameter = serverParameters.getString("parameter")
            if (parameter.isNullOrEmpty()) {
                return null
            }
            return parameter
        }

        /**
         * Test requests always get the fixed test placement, whatever the server parameters say;
         * otherwise the id is read from the "label" key.
         */
        private fun parseAdUnitId(adConfiguration: MediationAdConfiguration): String? {
            if (adConfiguration.isTestRequest) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "Admob is running in test mode, moloco_test_placement will be used")
                return "moloco_test_placement"
            }

            // A missing or empty label yields null, which each load path reports as invalid server
            // parameters.
            val adUnitId = adConfiguration.serverParameters.getString("label")
            if (adUnitId.isNullOrEmpty()) {
                return null
            }

            return adUnitId
        }
    }
}
