/*
 * Base for headless workers. onAttach requires the host to pass attachHost and to implement
 * WorkerCallback, and onCreate retains the fragment and creates its task. getTaskListener forwards
 * each task event to whatever callback the current host returns from callbackFor.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Headless fragment that keeps its task across activity recreation and reports each event to the
 * activity that holds it at that moment. It removes itself once the task has finished.
 */
public abstract class WorkerFragment<T> extends Fragment{

  public abstract TaskLoader createTask();

  /**
   * Returns false when the host cannot serve this worker.
   */
  public abstract boolean attachHost(Context context);

  @Override public void onAttach(Context context){
    super.onAttach(context);
    // Fails fast with IllegalStateException on a host that cannot serve this worker; the check
    // runs again for each new host after recreation.
    if(!attachHost(context) || !(context instanceof WorkerCallback))
      throw new IllegalStateException(context + " cannot host " + getClass().getSimpleName());
  }

  @Override public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // A retained fragment is created once, so the task starts once and outlives recreation.
    setRetainInstance(true);
    createTask();
  }

  private TaskLoader.TaskCallback<T> hostCallback(){
    // Read at each event, so events reach the activity holding the fragment at that moment;
    // between detach and reattach getActivity is null and the event is dropped.
    WorkerCallback host = (WorkerCallback) getActivity();
    return host!=null ? host.callbackFor(this) : null;
  }

  protected TaskLoader.TaskCallback<T> getTaskListener(){
    return new TaskLoader.TaskCallback<T>(){
      @Override public void onStart(){
        TaskLoader.TaskCallback<T> callback = hostCallback();
        if(callback!=null)
          callback.onStart();
      }

      @Override public void onSuccess(T result){
        TaskLoader.TaskCallback<T> callback = hostCallback();
        if(callback!=null)
          callback.onSuccess(result);
      }

      @Override public void onCancel(){
        TaskLoader.TaskCallback<T> callback = hostCallback();
        if(callback!=null)
          callback.onCancel();
      }

      @Override public void onError(T result){
        TaskLoader.TaskCallback<T> callback = hostCallback();
        if(callback!=null)
          callback.onError(result);
      }

      @Override public void onFinish(){
        TaskLoader.TaskCallback<T> callback = hostCallback();
        if(callback!=null)
          callback.onFinish();
        // Removal uses commitAllowingStateLoss so it also works after the host has saved its
        // state, and isAdded skips it once the fragment is already gone. onCancel does not remove
        // the fragment, so hosts do that themselves.
        if(isAdded())
          getFragmentManager().beginTransaction().remove(WorkerFragment.this).commitAllowingStateLoss();
      }
    };
  }

  public interface WorkerCallback{
    TaskLoader.TaskCallback callbackFor(WorkerFragment fragment);
  }
}
