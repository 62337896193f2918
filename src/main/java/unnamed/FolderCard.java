/*
 * Holds one home-screen card's folders, three byte counters and the views that show them. Callers
 * fill size with setSize or addSize and set the before-clear and after-clear amounts, and refresh
 * picks what the subtitle and card color show from these. matches and matchesAny test whether
 * files or other folders fall under this card's folders. saveState and restoreState carry the
 * counters across recreation.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.format.Formatter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One card of the home screen: its folders, the size of their files and the views that show it.
 * The freeable size is the size before a clear and the cleared size the size after it.
 */
public class FolderCard{
  private final String sizeKey = "size";
  private final String freeableSizeKey = "freeable_size";
  private final String clearedSizeKey = "cleared_size";

  private final List<File> folders;
  private final CardView card;
  private final TextView subtitle;
  private final int bgColor;
  private final int highlightColor;
  private long size;
  private long freeableSize;
  private long clearedSize;

  public FolderCard(List<File> folders, CardView card, TextView subtitle, int bgColor, int highlightColor){
    this.folders = folders;
    this.card = card;
    this.subtitle = subtitle;
    this.bgColor = bgColor;
    this.highlightColor = highlightColor;
  }

  public List<File> getFolders(){
    return folders;
  }

  public ArrayList<String> getPaths(){
    // Absolute paths in folder order, the ArrayList<String> form that FileNavigatorActivity.start
    // accepts.
    ArrayList<String> paths = new ArrayList<>();
    for(File folder : folders)
      paths.add(folder.getAbsolutePath());
    return paths;
  }

  public long getSize(){
    return size;
  }

  public void setSize(long size){
    this.size = size;
  }

  /**
   * Accumulates, so callers must reset or setSize before summing again; otherwise old totals add
   * up.
   */
  public void addSize(long size){
    this.size += size;
  }

  public long getFreeableSize(){
    return freeableSize;
  }

  public void setFreeableSize(long freeableSize){
    this.freeableSize = freeableSize;
  }

  public void setClearedSize(long clearedSize){
    this.clearedSize = clearedSize;
  }

  public void reset(){
    size = 0;
    freeableSize = 0;
    clearedSize = 0;
  }

  /**
   * Compares whole path components, so "WhatsApp Profile" does not hold "WhatsApp Profile Photos/a".
   */
  private static boolean isInside(File file, File folder){
    // Walks up the parent chain, so a file counts as inside when it or any ancestor equals folder.
    // File.equals compares paths as written, so a relative path and an absolute path never match.
    for(File parent = file; parent!=null; parent = parent.getParentFile()){
      if(parent.equals(folder))
        return true;
    }
    return false;
  }

  public boolean matches(File file){
    for(File folder : folders){
      if(isInside(file, folder))
        return true;
    }
    return false;
  }

  /**
   * True when any of this card's folders equals or lies under any folder in others; for example, a
   * card on /a/b matches others holding /a.
   */
  public boolean matchesAny(List<File> others){
    for(File folder : folders){
      for(File other : others){
        if(isInside(folder, other))
          return true;
      }
    }
    return false;
  }

  /**
   * Shows the size, or the freed amount in the highlight color after a clear.
   */
  public void refresh(){
    Context context = subtitle.getContext();
    // Example: freeable 5,000,000 and cleared 1,000,000 show 4,000,000 bytes freed in the
    // highlight color; after reset both are 0, so the plain size shows.
    if(freeableSize > clearedSize){
      subtitle.setText(context.getString(R.string.size_freed, Formatter.formatShortFileSize(context, freeableSize - clearedSize)));
      card.setCardBackgroundColor(highlightColor);
    }
    else{
      subtitle.setText(Formatter.formatShortFileSize(context, size));
      card.setCardBackgroundColor(bgColor);
    }
  }

  public Bundle saveState(){
    Bundle state = new Bundle();
    state.putLong(sizeKey, size);
    state.putLong(freeableSizeKey, freeableSize);
    state.putLong(clearedSizeKey, clearedSize);
    return state;
  }

  public void restoreState(Bundle state){
    // Missing keys read as 0; refresh follows so the views match the restored counters.
    size = state.getLong(sizeKey);
    freeableSize = state.getLong(freeableSizeKey);
    clearedSize = state.getLong(clearedSizeKey);
    refresh();
  }
}
