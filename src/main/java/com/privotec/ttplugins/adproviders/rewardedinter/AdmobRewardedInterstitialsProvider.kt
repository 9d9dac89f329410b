/*
 * Shows AdMob rewarded interstitials by reusing the interstitial provider's loading and state. It
 * swaps in the rewarded-interstitial ad type and impression handler, and sends earned rewards to a
 * separately held listener. show expects mInterstitialAd to hold the ad that createAd returns,
 * because it casts that ad to TTPRewardedAd.
 */
package com.privotec.ttplugins.adproviders.rewardedinter

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.adproviders.interstitials.AdmobInterstitialsProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider

class AdmobRewardedInterstitialsProvider : AdmobInterstitialsProvider, TTPRewardedInterstitialsProvider {

    /**
     * Set only through setListener; while it is null, earned rewards reach no one.
     */
    private var mRewardedInterstitialAdsListener: TTPRewardedInterstitialsListener? = null

    constructor(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) : super(serviceMap, adProvider) {
        // These assignments run after the superclass constructor, so the impression handler built
        // there is replaced by one tagged REWARDED_INTERSTITIAL.
        mAdType = TTPAdType.REWARDED_INTERSTITIAL
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
    }

    override fun createAd(): TTPInterstitialAd {
        return mAdsManager.rewardedInterstitialAd as TTPInterstitialAd
    }

    override fun setListener(rewardedInterstitialsListener: TTPRewardedInterstitialsListener?) {
        mRewardedInterstitialAdsListener = rewardedInterstitialsListener
    }

    override fun show(location: String) {
        mImpressionHandler.setLocation(location)
        // The mode is cleared because this path shows a rewarded interstitial, not an interstitial
        // tied to an RV mode.
        mImpressionHandler.setInterMode(null)
        (mInterstitialAd as TTPRewardedAd).show(
            mActivity
        ) { rewardAmount, rewardType, rewardData ->
            mRewardedInterstitialAdsListener?.onUserEarnedReward(rewardAmount, rewardType, rewardData)
        }
    }

    /**
     * Only logs an error; nothing is shown and the impression handler is left untouched.
     */
    override fun show(location: String, mode: TTPInterstitialRvMode?) {
        Log.e(TAG, "this should not be called for rewarded interstitials!")
    }

    companion object {
        private const val TAG = "AdmobRewardedInterstitialsProvider"
    }
}
