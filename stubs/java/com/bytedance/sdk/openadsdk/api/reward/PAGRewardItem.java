// Stand-in for the Pangle (PAG) SDK reward item.
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardItem {
}
