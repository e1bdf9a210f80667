package com.caldano.pagersnappyrecyclerview.slidingpanel;

/**
 * The look of a panel button.
 */
public enum ImageButtonState {
    ENABLED,
    DISABLED,
    TOUCH,
    ENABLING,
    DISABLING
}
