/*
 * Orientation setting: Auto leaves rotation alone, Horizontal forces landscape and Vertical forces
 * portrait.
 */
package com.velmenex.sdk;

public enum ScreenOrientation {
    Auto,
    Horizontal,
    Vertical
}
