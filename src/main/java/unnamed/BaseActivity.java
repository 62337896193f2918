/*
 * Shared base for the app's activities on top of BaseAdActivity, whose setupAds and
 * showInterstitial it calls. Subclasses call initBaseViews after setting their layout, check and
 * request the write-storage permission, open message dialogs through showConfirmDialog or
 * showDialog, and override the empty onDialog hooks they need. All dialogs share dialogTag, so
 * showing one first removes any dialog already shown.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Adds storage permission checks, message dialogs and ads to activities.
 */
public abstract class BaseActivity extends BaseAdActivity{

  private final String dialogTag = "unnamed.FRAGMENT_TAG_DIALOG";

  /**
   * Call in onCreate after the layout is set.
   */
  protected void initBaseViews(){
    setupAds();
  }

  /**
   * Checks WRITE_EXTERNAL_STORAGE only; requestPermission asks for the same permission, and the
   * answer arrives in onRequestPermissionsResult with the given request code.
   */
  protected boolean hasStoragePermission(){
    return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  protected void requestPermission(int requestCode){
    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
  }

  protected boolean shouldShowPermissionRationale(){
    return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  protected boolean canWriteExternalStorage(){
    // Only the read-write mounted state passes; a read-only mount or removed storage returns
    // false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  protected void showConfirmDialog(int code, String title, String message){
    // Confirm dialogs always have a Cancel button and can be cancelled with back; showDialog
    // leaves the Cancel button to the caller.
    showDialogFragment(MessageDialogFragment.newInstance(code, title, message, true, false, true, false, null));
  }

  protected void showDialog(int code, String title, String message, boolean cancel){
    showDialogFragment(MessageDialogFragment.newInstance(code, title, message, cancel, false, true, false, null));
  }

  /**
   * Keeps at most one dialog under dialogTag.
   */
  private void showDialogFragment(DialogFragment dialog){
    removeFragment(dialogTag);
    dialog.show(getSupportFragmentManager().beginTransaction(), dialogTag);
  }

  protected void removeFragment(String tag){
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
    // commitAllowingStateLoss lets removal run even after the activity's state has been saved, as
    // from a late task callback; a tag with no fragment does nothing.
    if(fragment!=null)
      getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
  }

  /**
   * Called when a clear of everything starts: the moment to show a due interstitial ad.
   */
  protected void updateClearState(boolean showPerResumes){
    showInterstitial(showPerResumes);
  }

  /**
   * Empty dialog callbacks; subclasses override only the ones they need.
   */
  public void onDialogConfirmed(int code, boolean special, Bundle args){}

  public void onDialogCancelled(int code, Bundle args){}

  public void onDialogDismissed(int code, boolean confirmed, Bundle args){}

  public void onDialogInput(int code, String input, Bundle args){}
}
