/*
 * Stand-in for the sign-in and analytics SDK's logging behaviours.
 */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
