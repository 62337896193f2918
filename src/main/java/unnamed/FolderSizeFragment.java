/*
 * Worker that lists each file under the host's folders with its length. attachHost keeps the host
 * as listener, and createTask reads its folders on the main thread. The task then walks them in
 * the background and reports through getTaskListener.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists every file under the host's folders with its size. The host must implement
 * FolderSizeListener, otherwise attachHost returns false.
 */
public class FolderSizeFragment extends WorkerFragment<List<FileEntry>>{

  private FolderSizeListener listener;

  @Override
  public TaskLoader createTask(){
    final List<File> folders = listener.getFolderFiles();
    TaskLoader<List<FileEntry>> task = new TaskLoader<List<FileEntry>>(getTaskListener()){
      @Override protected List<FileEntry> load(){
        List<File> files = new ArrayList<>();
        for(File folder : folders)
          collectFiles(folder, files);
        List<FileEntry> entries = new ArrayList<>();
        for(File file : files)
          entries.add(new FileEntry(file, file.length()));
        return entries;
      }
    };
    task.start();
    return task;
  }

  @Override
  public boolean attachHost(Context context){
    if(context instanceof FolderSizeListener){
      listener = (FolderSizeListener) context;
      return true;
    }
    return false;
  }

  public interface FolderSizeListener{
    List<File> getFolderFiles();
  }
}
