// Stand-in for the Pangle (PAG) SDK reward request.
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardedRequest {
}
