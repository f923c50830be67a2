// Stand-in for Flurry's event record status (not the real SDK): what FlurryAgent.logEvent answers.
package com.flurry.android;

public enum FlurryEventRecordStatus {
    kFlurryEventRecorded,
    kFlurryEventFailed
}
