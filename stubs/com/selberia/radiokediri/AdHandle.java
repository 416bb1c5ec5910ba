/*
 * STAND-IN for the ad service's handle on a loaded ad, which is not rebuilt here. No ad is ever
 * loaded, so it holds nothing.
 */
package com.selberia.radiokediri;

/**
 * Stand-in for a loaded ad: it holds nothing.
 */
public final class AdHandle {
}
