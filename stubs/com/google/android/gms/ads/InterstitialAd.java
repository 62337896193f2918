/*
 * Stand-in for the mobile ads SDK's InterstitialAd, which no registry serves: an ad loads blank at
 * once, and show() only marks it used, so it must be loaded again.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd{

  private boolean loaded;

  public InterstitialAd(Context context){}

  /**
   * The id is ignored; the SDK's loadAd throws if none was set.
   */
  public void setAdUnitId(String adUnitId){}

  public void loadAd(AdRequest adRequest){
    loaded = true;
  }

  public boolean isLoaded(){
    return loaded;
  }

  public void show(){
    loaded = false;
  }
}
