/*
 * Base fragment that lets subclasses check, explain and request the write-external-storage
 * permission, and show MessageDialogFragment dialogs as child fragments. The dialog callbacks are
 * empty defaults that subclasses override as needed. onResume and onPause keep a resumed flag that
 * isFragmentResumed reports, so subclasses can tell whether the fragment is currently in the
 * foreground.
 */
package com.prirovia.forwhatsapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import unnamed.InputDialogFragment;
import unnamed.MessageDialogFragment;

/**
 * Adds ability to check for Storage Permission
 */

public abstract class StoragePermissionFragment extends Fragment implements MessageDialogFragment.Callbacks, InputDialogFragment.Callbacks {

  protected final String workerTag = "com.prirovia.forwhatsapp.FRAGMENT_TAG_WORKER";
  /**
   * showDialogFragment uses this tag to find and replace the dialog currently on screen.
   */
  protected final String dialogTag = "com.prirovia.forwhatsapp.FRAGMENT_TAG_DIALOG";

  private boolean resumed;

  /**
   * The fragment's own requestPermissions is used, so the result comes back to this fragment's
   * onRequestPermissionsResult with the given request code.
   */
  protected void requestStoragePermission(int requestCode){
    requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
  }

  @Override public void onDialogCancelled(int requestCode, Bundle args) {}

  @Override public void onDialogInput(int requestCode, String extra, Bundle args){}

  protected void showDialogFull(int requestCode, String title, String message, int positiveString, boolean cancel, boolean neutral, boolean cancelable, boolean special, Bundle args){
    DialogFragment dialog = MessageDialogFragment.newInstance(requestCode, title, message, positiveString, cancel, neutral, cancelable, special, args);
    showDialogFragment(dialog);
  }

  protected void showDialogSimple(int requestCode, String title, String message, boolean cancel){
    // The boolean is forwarded as the neutral argument of showDialogWithArgs, with no extra
    // arguments.
    showDialogWithArgs(requestCode, title, message, cancel, null);
  }

  protected void showDialogWithArgs(int requestCode, String title, String message, boolean neutral, Bundle args){
    DialogFragment dialog = MessageDialogFragment.newInstance(requestCode, title, message, false, neutral, false, false, args);
    showDialogFragment(dialog);
  }

  @Override public void onDialogDismissed(int requestCode, boolean confirmed, Bundle args){}

  protected void showDialogFragment(DialogFragment dialog){
    // Any dialog already shown under dialogTag is removed first, so at most one dialog from this
    // fragment is on screen. The removal uses commitAllowingStateLoss.
    Fragment prev = getChildFragmentManager().findFragmentByTag(dialogTag);
    if(prev !=null)
      getChildFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
    dialog.show(getChildFragmentManager().beginTransaction(), dialogTag);
  }

  protected boolean isFragmentResumed(){
    return resumed;
  }

  @Override
  public void onDialogConfirmed(int requestCode, boolean special, Bundle args){}

  protected boolean hasStoragePermission(){
    return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * True when the user has denied the permission before without choosing not to be asked again.
   */
  protected boolean shouldShowPermissionRationale(){
    return shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  @Override
  public void onPause(){
    super.onPause();
    // Cleared after super.onPause, so isFragmentResumed reports false from here until the next
    // onResume.
    resumed = false;
  }

  @Override
  public void onResume(){
    super.onResume();
    resumed = true;
  }
}
