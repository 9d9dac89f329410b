// Stand-in for the mobile ads SDK (the host): the reward that a rewarded ad grants.
package com.google.android.gms.ads.rewarded

interface RewardItem {
    val amount: Int
    val type: String

    companion object {
        val DEFAULT_REWARD: RewardItem = object : RewardItem {
            override val amount = 1
            override val type = ""
        }
    }
}
