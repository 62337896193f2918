/*
 * Checks for app updates when an activity is created, supplies the interstitial ad unit and
 * spacing to its ad-handling parent, tints the status bar and builds a locale-aware title. The
 * update check reads PREFERENCES_LAST_UPDATE_CHECK from default shared preferences, and
 * CheckForUpdatesService writes that key after each run, so the two together space out checks.
 */
package com.prirovia.forwhatsapp;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.text.TextUtilsCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.prirovia.forwhatsapp.services.CheckForUpdatesService;

import unnamed.BaseActivity;
import unnamed.InputDialogFragment;
import unnamed.MessageDialogFragment;
import unnamed.UpdateCheckSettings;
import unnamed.UtmParams;

public abstract class CleanerBaseActivity extends BaseActivity implements MessageDialogFragment.Callbacks,InputDialogFragment.Callbacks{
  private String cachedAppTitle = null;
  private float[] statusBarHsv;

  /**
   * The preferences argument is not read here.
   */
  private void startUpdateCheck(SharedPreferences preferences){
    CheckForUpdatesService.start(this, getString(R.string.update_url));
  }

  /**
   * On the first run no timestamp is stored, so UpdateCheckSettings.init runs and a check starts
   * at once. After that, a check starts only when more than getInterval() milliseconds have passed
   * since the stored time.
   */
  private void checkForUpdates(){
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    if(preferences.contains("PREFERENCES_LAST_UPDATE_CHECK")){
      long lastCheck = preferences.getLong("PREFERENCES_LAST_UPDATE_CHECK", 0);
      long interval = UpdateCheckSettings.getInterval();
      if(System.currentTimeMillis() - lastCheck > interval){
        startUpdateCheck(preferences);
      }
    }
    else{
      UpdateCheckSettings.init(this);
      startUpdateCheck (preferences);
    }
  }

  @Override public String getInterstitialUnitId(){
    return getString(R.string.activity_main_interstitial_unit_id);
  }

  // six hours between interstitial ads
  @Override protected long getInterstitialIntervalMillis(){
    return 21600000L;
  }

  /**
   * Darkens the given color by scaling its HSV value (brightness) to 80% before applying it; for
   * example, a value of 1.0 becomes 0.8. Below Lollipop the call does nothing.
   */
  public void tintStatusBar(int color){
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
      // The HSV buffer is allocated once and reused on later calls.
      if(statusBarHsv==null)
      	statusBarHsv = new float[3];
      Color.colorToHSV (color, statusBarHsv);
      statusBarHsv[2] *= 0.8F;
      int newColor = Color.HSVToColor (statusBarHsv);
      final Window window  = getWindow();
      // System bar backgrounds must be drawn by the window and translucent status cleared, or
      // setStatusBarColor has no visible effect.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(newColor);
    }
  }

  /**
   * Computed once and cached. In right-to-left locales the label comes before the app name. If the
   * direction lookup throws, left-to-right is used.
   */
  protected String getAppTitle(){
    if(cachedAppTitle ==null){
      int layoutDirection;
      try{
        layoutDirection = TextUtilsCompat.getLayoutDirectionFromLocale (java.util.Locale.getDefault ());
      } catch(Throwable e){
      	e.printStackTrace ();
        layoutDirection = View.LAYOUT_DIRECTION_LTR;
      }
      if(layoutDirection==View.LAYOUT_DIRECTION_RTL){
        cachedAppTitle = UtmParams.getLabel(this)+" "+getString (R.string.app_name);
      }
      else{
        cachedAppTitle = getString (R.string.app_name)+" "+UtmParams.getLabel (this);
      }
    }
    return cachedAppTitle;
  }

  @Override protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // Runs on every creation, including recreation after a configuration change, so the stored
    // timestamp is what keeps checks from repeating.
    checkForUpdates ();
  }
}
