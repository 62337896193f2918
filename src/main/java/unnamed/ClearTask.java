/*
 * Collects every plain file under the given paths first, then deletes each one and notes failures
 * in ClearResult. Because collectFiles never adds folders, the folder trees stay in place.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes every file under the given folders, recursively, and each given plain file. The folders
 * themselves stay. Files that could not be deleted make the result an error.
 */
public class ClearTask extends TaskLoader<ClearTask.ClearResult>{

  private final List<File> files;

  public ClearTask(Context context, List<File> files, TaskCallback<ClearResult> callback){
    super(callback);
    // Copied so that later changes to the caller's list cannot affect the background run.
    this.files = new ArrayList<>(files);
  }

  @Override protected ClearResult load(){
    List<File> found = new ArrayList<>();
    for(File file : files)
      collectFiles(file, found);
    ClearResult result = new ClearResult();
    for(File file : found){
      if(!file.delete())
        result.failedFiles.add(file);
    }
    return result;
  }

  /**
   * A single file that could not be deleted sends the result to onError instead of onSuccess, with
   * failedFiles naming every file that stayed.
   */
  @Override protected boolean isFailure(ClearResult result){
    return !result.failedFiles.isEmpty();
  }

  public static class ClearResult{
    final List<File> failedFiles = new ArrayList<>();
  }
}
