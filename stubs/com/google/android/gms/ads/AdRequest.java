/*
 * Stand-in for the mobile ads SDK's AdRequest, which no registry serves. It carries no targeting;
 * the stand-in ads load blank.
 */
package com.google.android.gms.ads;

public class AdRequest{

  public static final int ERROR_CODE_NETWORK_ERROR = 2;

  private AdRequest(){}

  /**
   * Only build() exists here; the SDK's Builder also offers addTestDevice and similar methods.
   */
  public static class Builder{
    public AdRequest build(){
      return new AdRequest();
    }
  }
}
