// Stand-in for Crashlytics, written for this project: the kit PlanroomApplication hands to Fabric;
// it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
