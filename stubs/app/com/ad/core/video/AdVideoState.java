/*
 * Stand-in for the AdsWizz SDK (not served here; an ad service), with no ads: the stream manager
 * hands the stream address unchanged to the AdPlayer given in its settings.
 */
package com.ad.core.video;

public enum AdVideoState {
}
