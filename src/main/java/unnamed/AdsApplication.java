/*
 * Keeps one AdRequest and one InterstitialAd for the whole process, each built lazily on first
 * use, so every screen loads and shows the same interstitial.
 */
package unnamed;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the ad request and the interstitial ad that every activity shares.
 */
public class AdsApplication extends Application{

  private AdRequest adRequest;
  private InterstitialAd interstitialAd;

  public AdRequest getAdRequest(){
    if(adRequest==null)
      adRequest = new AdRequest.Builder().build();
    return adRequest;
  }

  /**
   * Creates the interstitial once and loads it; loads again once the ad held has been shown.
   */
  public void loadInterstitialAd(String unitId){
    // The unit id is applied only on first creation; ids passed in later calls are ignored. A load
    // starts only when no ad is loaded, so repeated calls don't replace a ready ad.
    if(interstitialAd==null){
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(unitId);
    }
    if(!interstitialAd.isLoaded())
      interstitialAd.loadAd(getAdRequest());
  }

  public InterstitialAd getInterstitialAd(){
    // Null until loadInterstitialAd first runs.
    return interstitialAd;
  }
}
