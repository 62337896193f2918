/*
 * Worker fragment that asks its host, which must implement FileListProvider, for a file list and
 * starts a ClearTask on those files with the application context.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.List;

public class FileListFragment extends WorkerFragment<ClearTask.ClearResult>{

  private FileListProvider listener;

  @Override
  public TaskLoader createTask(){
    // listener is set only by attachHost, so this needs an accepted host.
    final List<File> files = listener.getFiles();
    ClearTask task = new ClearTask(getActivity().getApplicationContext(), files, getTaskListener());
    task.start();
    return task;
  }

  @Override
  public boolean attachHost(Context context){
    if(context instanceof FileListProvider){
      listener = (FileListProvider) context;
      return true;
    }
    return false;
  }

  public interface FileListProvider{
    List<File> getFiles();
  }
}
