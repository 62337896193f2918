/*
 * Reports through TaskLoader's callback, from a background read, whether external storage is in
 * the read-write mounted state; any other state gives false.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

/**
 * Answers, in the background, whether external storage can be written.
 */
public class BooleanResultTask extends TaskLoader<Boolean>{

  public BooleanResultTask(Context context, TaskCallback<Boolean> callback){
    super(callback);
  }

  @Override protected Boolean load(){
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
