// Stand-in for the ads library, which is not served here: no ad network is reachable, so no ad ever fills.
package com.google.android.gms.ads.reward;

/** What a rewarded ad pays; the stand-in never pays one. */
public interface RewardItem {
}
