/*
 * Loads a banner into the layout's adView and shows interstitial ads held by AdsApplication, only
 * when the subclass's interval has passed since the last one was shown. The last-shown time is
 * kept in default shared preferences, so the spacing holds across activities and restarts. A
 * pending wish to show an ad on resume is kept in the instance state. setupAds must run before the
 * first onResume, and because it looks up adView by id, the layout should already be set.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Provides ads for activities
 */
public abstract class BaseAdActivity extends AppCompatActivity{

  private final String showInterstitialKey   = "com.begdevteam.prirovia.android.adsanalytics.SI_SHOW_INTERSTITIAL_AD";
  private final String lastInterstitialKey = "com.begdevteam.prirovia.android.adsanalytics.LAST_INTERSTITIAL_AD_MILIS";
  private AdView adView;
  private boolean showAdOnResume;
  private SharedPreferences preferences;
  private boolean adsSetupDone;

  private AdRequest getAdRequest(){
    // The application must be an AdsApplication or this cast throws ClassCastException.
    final AdsApplication adsApplication = (AdsApplication) getApplication();
    if(adsApplication != null){
      return adsApplication.getAdRequest();
    }
    else return null;
  }

  private boolean isInterstitialDue(){
    long current = System.currentTimeMillis();
    long last = this.preferences.getLong(lastInterstitialKey, 0);
    // Due when no time is stored (0), when the stored time is in the future (the clock moved back)
    // or when more than the interval has elapsed. For example, with a 6 h interval and the last ad
    // shown 7 h ago, an ad is due.
    return last == 0 || last > current || (current - last) > getInterstitialIntervalMillis();
  }

  public abstract String getInterstitialUnitId();

  protected abstract long getInterstitialIntervalMillis();

  protected final void setupAds(){
    // Guarded so that banner and interstitial loading happen only once per activity instance.
    if(!adsSetupDone){
      adsSetupDone = true;
      adView = findViewById(R.id.adView);
      if(adView!= null){
        AdRequest adRequest = getAdRequest();
        adView.setAdListener(new AdListener() {
          @Override
          public void onAdFailedToLoad(int errorCode){
            super.onAdFailedToLoad(errorCode);
            // Only network errors hide the banner; other failures leave it visible.
            if(errorCode== AdRequest.ERROR_CODE_NETWORK_ERROR){
              adView.setVisibility(View.GONE);
            }
          }
        });
        adView.loadAd(adRequest);
      }
      String unitId = getInterstitialUnitId();
      if(unitId!=null){
        final AdsApplication application = (AdsApplication) getApplication();
        if(application!=null)
        	application.loadInterstitialAd(unitId);
      }
    }
  }

  /**
   * Returns true only when an ad is actually shown. Otherwise showPerResumes decides whether to
   * try again at the next onResume, and showing an ad clears that retry.
   */
  public boolean showInterstitial(boolean showPerResumes){
    final AdsApplication adsApplication = (AdsApplication) getApplication();
    if(adsApplication != null){
      InterstitialAd interstitial = adsApplication.getInterstitialAd();
      if(isInterstitialDue() && interstitial!=null && interstitial.isLoaded()){
        showAdOnResume = false;
        // The time is recorded before showing, so the interval restarts from this ad.
        this.preferences.edit()
            .putLong(lastInterstitialKey, System.currentTimeMillis()).apply();
        interstitial.show();
        return true;
      }
      else{
        showAdOnResume = showPerResumes;
      }
    }
    return false;
  }

  @Override protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    if(savedInstanceState!=null){
      // Restores the retry flag after the activity is recreated.
      showAdOnResume = savedInstanceState.getBoolean(showInterstitialKey);
    }
  }

  @Override protected void onDestroy(){
    super.onDestroy();
    if(adView!=null)
      adView.destroy();
  }

  @Override protected void onPause(){
    super.onPause();
    if(adView!=null)
      adView.pause();
  }

  @Override protected void onResume(){
    super.onResume();

    // Enforces the call order: setupAds must already have run.
    if(!adsSetupDone)
      throw new IllegalStateException("must call setupAds on onCreate.");

    if(adView!=null)
      adView.resume();
    // The retry calls showInterstitial(true), so it keeps recurring on each resume until an ad is
    // shown.
    if(showAdOnResume)
      showInterstitial(true);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    outState.putBoolean(showInterstitialKey, showAdOnResume);
  }
}
