/*
 * Intent extra keys for passing a sender id and a referral id.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.network.constants;

public class Constants {
    public static final String SENDER_ID_EXTRA_KEY = "sender.id.extra_key";
    public static final String REFERRAL_EXTRA_KEY  = "referral.id.extra_key";
}
