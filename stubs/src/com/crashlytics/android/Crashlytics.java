/*
 * Stand-in for the crash-report service's Crashlytics kit handed to Fabric.with.
 */
package com.crashlytics.android;

public class Crashlytics {
}
