/*
 * Stand-in for the mobile ads SDK's AdListener, which no registry serves.
 */
package com.google.android.gms.ads;

/**
 * Only the failure callback is declared; the SDK's listener also has onAdLoaded and others.
 */
public abstract class AdListener{

  public void onAdFailedToLoad(int errorCode){}
}
