/*
 * Worker fragment that starts a BooleanResultTask with the application context and accepts any
 * host.
 */
package unnamed;

import android.content.Context;

public class BooleanTaskFragment extends WorkerFragment<Boolean>{

  @Override
  public TaskLoader createTask(){
    BooleanResultTask task = new BooleanResultTask(getActivity().getApplicationContext(), getTaskListener());
    task.start();
    return task;
  }

  @Override
  public boolean attachHost(Context context){
    return true;
  }
}
