/*
 * Fixed update-check settings: the interval is 24 × 60 × 60 × 1000 = 86,400,000 ms, and init needs
 * no work.
 */
package unnamed;

import android.content.Context;

public final class UpdateCheckSettings{

  private UpdateCheckSettings(){}

  /**
   * One day between update checks.
   */
  public static long getInterval(){
    return 86400000L;
  }

  /**
   * Called on first run, before the first check. The defaults need no setup.
   */
  public static void init(Context context){}
}
