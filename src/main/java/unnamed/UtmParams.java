/*
 * Builds a utm_term query fragment from the app's versionName, URL-encoded as UTF-8; it starts
 * with an ampersand, for appending to a link that already has parameters.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UtmParams{

  private UtmParams(){}

  /**
   * The app's versionName, or an empty label when it cannot be looked up.
   */
  public static String getLabel(Context context){
    try{
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch(PackageManager.NameNotFoundException e){
      return "";
    }
  }

  public static String extraParams(Context context){
    try{
      // URLEncoder turns a space into + and other unsafe characters into %XX, so a label "a b"
      // gives &utm_term=a+b.
      return "&utm_term=" + URLEncoder.encode(getLabel(context), "UTF-8");
    } catch(UnsupportedEncodingException e){
      return "";
    }
  }
}
