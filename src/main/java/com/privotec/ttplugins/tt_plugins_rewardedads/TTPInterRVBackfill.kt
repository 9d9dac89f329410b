/*
 * Decides, for a given mode, whether to show a rewarded video or an interstitial used as RV
 * backfill, and reports readiness by mode. Both services' readiness is read fresh on every call.
 * The last loaded revenue of each ad is stored through the two setters, and only the max-value
 * modes consult it. show returns whatever the chosen service returns, or false when nothing
 * suitable is ready.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.util.Log
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialRvMode

class TTPInterRVBackfill(private val rvService: TTPRewardedAdsServiceImpl,
                         private val interService: Interstitials) {

    /**
     * Both fields start as null. A null on either side makes the max-value modes act as if the RV
     * were worth more.
     */
    private var loadedInterRevenue: Double? = null
    private var loadedRvRevenue: Double? = null

    fun isReady(location: String?, mode: TTPInterstitialRvMode): Boolean {
        val isRvReady = rvService.internalIsReady(location)
        val isInterReady = interService.isReadyAsRVBackfill()
        Log.d(TAG, "isReady called for mode: $mode; isRVReady: $isRvReady; isInterReady: $isInterReady")

        // NORMAL and BACKFILL_MAX_VALUE report ready only when the RV is ready, even though show
        // in BACKFILL_MAX_VALUE may pick the interstitial. The two backfill modes accept either
        // ad.
        return when (mode) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> isRvReady
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                isRvReady || isInterReady
            }
            else -> {
                Log.e(TAG, "isReady unknown mode!")
                false
            }
        }
    }

    fun show(location: String?, mode: TTPInterstitialRvMode): Boolean {
        Log.d(TAG, "show called for mode: $mode and location: $location")
        val isRvReady = rvService.internalIsReady(location)
        val isInterReady = interService.isReadyAsRVBackfill()
        Log.d(TAG, "show called; isRVReady: $isRvReady; isInterReady: $isInterReady")

        return when (mode) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL -> {
                if (isRvReady) {
                    rvService.internalShow(location)
                } else {
                    Log.e(TAG, "show: RV is not ready")
                    false
                }
            }
            // A ready RV always wins; the interstitial is only a fallback.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL -> {
                when {
                    isRvReady -> {
                        Log.d(TAG, "show: RV is ready")
                        rvService.internalShow(location)
                    }
                    isInterReady -> {
                        Log.d(TAG, "show: inter is ready")
                        interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                    }
                    else -> {
                        Log.e(TAG, "show: inter and RV not ready")
                        false
                    }
                }
            }
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> {
                // Prefer the interstitial only when its loaded revenue is higher than the RV's
                if (loadedInterRevenue != null && loadedRvRevenue != null) {
                    // Example: with inter 0.8 and RV 0.5, the interstitial is shown if it is
                    // ready; otherwise the RV is shown if it is ready.
                    val interRevenue = loadedInterRevenue!!
                    val rvRevenue = loadedRvRevenue!!
                    Log.d(TAG, "show: inter revenue: $interRevenue; rv revenue: $rvRevenue")
                    if (interRevenue > rvRevenue) {
                        Log.d(TAG, "show: inter revenue > rv revenue")
                        return if (isInterReady) {
                            Log.d(TAG, "show: showing inter")
                            interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)
                        } else if (isRvReady){
                            Log.d(TAG, "show: inter not ready, showing rv")
                            rvService.internalShow(location)
                        } else {
                            false
                        }
                    }
                }
                // This point is reached when either revenue is null, when the two are equal, or
                // when the RV revenue is higher. For example, 0.5 against 0.5 can only show the
                // RV, never the interstitial.
                Log.d(TAG, "show: rv revenue > inter revenue")
                if (isRvReady) {
                    rvService.internalShow(location)
                } else {
                    false
                }
            }
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                // This uses the same comparison as the max-value mode. When the comparison fails,
                // the interstitial still serves as backfill after the RV.
                if (loadedInterRevenue != null && loadedRvRevenue != null &&
                    loadedInterRevenue!! > loadedRvRevenue!!) {
                    if (isInterReady) {
                        // MAX_VALUE is passed here and BACKFILL below, so the interstitial service
                        // learns which rule chose it.
                        interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE)
                    } else if (isRvReady){
                        rvService.internalShow(location)
                    } else {
                        false
                    }
                } else {
                    if (isRvReady) {
                        rvService.internalShow(location)
                    } else if (isInterReady) {
                        interService.showAsRVBackfill(location, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL)
                    } else {
                        false
                    }
                }
            }
        }
    }

    /**
     * Stores the latest loaded revenue; passing null turns the revenue comparison off.
     */
    fun setLoadedInterRevenue(interRevenue: Double?) {
        loadedInterRevenue = interRevenue
    }

    fun setLoadedRvRevenue(rvRevenue: Double?) {
        loadedRvRevenue = rvRevenue
    }

    companion object {
        const val TAG = "TTPInterRVBackfill"
    }
}
