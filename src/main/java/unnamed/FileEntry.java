/*
 * Pairs a file with a size fixed when the entry is made; the size does not follow later changes to
 * the file.
 */
package unnamed;

import java.io.File;

/**
 * A file and its size in bytes.
 */
public class FileEntry{
  private final File file;
  private final long size;

  public FileEntry(File file, long size){
    this.file = file;
    this.size = size;
  }

  public File getFile(){
    return file;
  }

  public long getSize(){
    return size;
  }
}
