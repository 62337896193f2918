/*
 * Wraps AsyncTask: onPreExecute calls onStart, doInBackground runs load, and onPostExecute sends
 * the result to onError or onSuccess and then always calls onFinish. A cancelled task calls only
 * onCancel, never onFinish. collectFiles is a shared helper for subclasses that walk folders.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;
import java.util.List;

/**
 * Computes a result in the background and reports it to a TaskCallback on the main thread.
 */
public abstract class TaskLoader<T> extends AsyncTask<Void, Void, T>{

  private final TaskCallback<T> callback;
  /**
   * Set on the background thread when load throws, then read in onPostExecute, which passes the
   * null result to onError.
   */
  private boolean failed;

  protected TaskLoader(TaskCallback<T> callback){
    this.callback = callback;
  }

  public void start(Void... params){
    // AsyncTask runs an instance only once and a second start throws, so each run needs a new
    // loader.
    execute(params);
  }

  /**
   * Runs on a background thread; a thrown exception is reported through onError.
   */
  protected abstract T load() throws Exception;

  /**
   * Lets a subclass report a result it computed as a failure.
   */
  protected boolean isFailure(T result){
    return false;
  }

  /**
   * Adds the file itself, or every file under the folder, recursively. A missing file adds none.
   */
  protected static void collectFiles(File file, List<File> files){
    if(file.isDirectory()){
      // listFiles returns null for an unreadable folder, which then adds nothing.
      File[] children = file.listFiles();
      if(children!=null){
        for(File child : children)
          collectFiles(child, files);
      }
    }
    else if(file.exists()){
      files.add(file);
    }
  }

  @Override protected void onPreExecute(){
    callback.onStart();
  }

  @Override protected T doInBackground(Void... params){
    try{
      return load();
    } catch(Exception e){
      e.printStackTrace();
      failed = true;
      return null;
    }
  }

  @Override protected void onPostExecute(T result){
    if(failed || isFailure(result))
      callback.onError(result);
    else
      callback.onSuccess(result);
    callback.onFinish();
  }

  @Override protected void onCancelled(T result){
    callback.onCancel();
  }

  public interface TaskCallback<T>{
    void onStart();

    void onSuccess(T result);

    void onCancel();

    void onError(T result);

    void onFinish();
  }
}
