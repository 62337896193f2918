/*
 * Stand-in for the mobile ads SDK's banner AdView, which no registry serves: a blank view that
 * keeps the banner's slot in a layout. It loads nothing and never fails.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * It extends View, unlike the SDK's AdView, which is a ViewGroup.
 */
public class AdView extends View{

  public AdView(Context context, AttributeSet attrs){
    super(context, attrs);
  }

  public void setAdListener(AdListener adListener){}

  public void loadAd(AdRequest adRequest){}

  public void pause(){}

  public void resume(){}

  public void destroy(){}
}
