// Stand-in for the IronSource SDK's placement (the type the rewarded listener receives).
package com.ironsource.mediationsdk.model;

public class Placement {
}
