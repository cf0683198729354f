// Stand-in for the Wortise SDK's ad error (an enum; the stand-in's ads never fail to load).
package com.wortise.ads;

public enum AdError {
}
