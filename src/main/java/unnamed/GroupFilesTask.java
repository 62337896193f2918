/*
 * Runs on TaskLoader: collects the files under root, then builds the map by trimming root's path
 * from each file's parent path.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Groups the files under root by the folder they lie in, keyed by that folder's path relative to
 * root ("" for root itself). No root groups nothing.
 */
public class GroupFilesTask extends TaskLoader<HashMap<String, List<File>>>{

  private final File root;

  public GroupFilesTask(File root, TaskCallback<HashMap<String, List<File>>> callback){
    super(callback);
    this.root = root;
  }

  @Override protected HashMap<String, List<File>> load(){
    List<File> files = new ArrayList<>();
    if(root!=null)
      collectFiles(root, files);
    HashMap<String, List<File>> groups = new HashMap<>();
    for(File file : files){
      // Example: root /r and file /r/a/b/c.txt give parent /r/a/b, which is cut to /a/b and then
      // to a/b; a file directly in /r gives the empty key.
      String key = file.getParent().substring(root.getPath().length());
      if(key.startsWith(File.separator))
        key = key.substring(1);
      List<File> group = groups.get(key);
      if(group==null){
        group = new ArrayList<>();
        groups.put(key, group);
      }
      group.add(file);
    }
    return groups;
  }
}
