/*
 * Declares only the interface that receives typed input with its request code and args.
 */
package unnamed;

import android.os.Bundle;

public class InputDialogFragment{

  public interface Callbacks{
    void onDialogInput(int requestCode, String input, Bundle args);
  }
}
