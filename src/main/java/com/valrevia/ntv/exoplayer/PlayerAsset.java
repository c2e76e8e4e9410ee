/*
 * One playable item: a URL and a numeric id, null and 0 by default.
 */
package com.valrevia.ntv.exoplayer;

public class PlayerAsset {
  public String assetUrl=null;
  public int assetId=0;
  public PlayerAsset(){}
}
