package unnamed;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class GroupedFileListFragment extends WorkerFragment<HashMap<String, List<File>>> {

  private GroupedFileProvider listener;

  @Override
  public TaskLoader createTask() {
    // Only the first file is passed to the task. An empty list passes none and groups nothing.
    final List<File> files = listener.getGroupedFiles();
    GroupFilesTask task = new GroupFilesTask(files.isEmpty() ? null : files.get(0), getTaskListener());
    task.start();
    return task;
  }

  @Override
  public boolean attachHost(Context context) {
    if (context instanceof GroupedFileProvider) {
      listener = (GroupedFileProvider) context;
      return true;
    }
    return false;
  }

  public interface GroupedFileProvider {
    List<File> getGroupedFiles();
  }

}
