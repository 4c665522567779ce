// Stand-in for the Fabric SDK, written for this project: Fabric.with(..) as PlanroomApplication calls
// it; no crash reports are sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
