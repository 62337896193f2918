/*
 * Builds an AlertDialog from values that newInstance packs into fragment arguments, so the dialog
 * can be rebuilt after recreation. The positive button sets confirmed and reports
 * onDialogConfirmed. The optional negative and neutral buttons cancel the dialog, which reports
 * onDialogCancelled, and every close then reports onDialogDismissed with confirmed. Callbacks are
 * looked up at each event, not stored.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A message with a positive button and optional cancel buttons. Its events go to the parent
 * fragment when it implements Callbacks, else to the activity.
 */
public class MessageDialogFragment extends DialogFragment{

  private static final String ARG_REQUEST_CODE = "request_code";
  private static final String ARG_TITLE = "title";
  private static final String ARG_MESSAGE = "message";
  private static final String ARG_POSITIVE_STRING = "positive_string";
  private static final String ARG_CANCEL = "cancel";
  private static final String ARG_NEUTRAL = "neutral";
  private static final String ARG_SPECIAL = "special";
  private static final String ARG_ARGS = "args";

  /**
   * Set only by the positive button, so onDismiss can tell a confirmed close from a cancel or
   * other dismissal.
   */
  private boolean confirmed;

  /**
   * Same as the full overload, with the platform OK string as the positive label.
   */
  public static MessageDialogFragment newInstance(int requestCode, String title, String message, boolean cancel, boolean neutral, boolean cancelable, boolean special, Bundle args){
    return newInstance(requestCode, title, message, android.R.string.ok, cancel, neutral, cancelable, special, args);
  }

  /**
   * title and message may be null, giving a dialog without that part. cancelable is set on the
   * fragment itself and decides whether back and outside touches cancel the dialog.
   */
  public static MessageDialogFragment newInstance(int requestCode, String title, String message, int positiveString, boolean cancel, boolean neutral, boolean cancelable, boolean special, Bundle args){
    Bundle arguments = new Bundle();
    arguments.putInt(ARG_REQUEST_CODE, requestCode);
    arguments.putString(ARG_TITLE, title);
    arguments.putString(ARG_MESSAGE, message);
    arguments.putInt(ARG_POSITIVE_STRING, positiveString);
    arguments.putBoolean(ARG_CANCEL, cancel);
    arguments.putBoolean(ARG_NEUTRAL, neutral);
    arguments.putBoolean(ARG_SPECIAL, special);
    arguments.putBundle(ARG_ARGS, args);
    MessageDialogFragment fragment = new MessageDialogFragment();
    fragment.setArguments(arguments);
    fragment.setCancelable(cancelable);
    return fragment;
  }

  /**
   * Checks the parent fragment first, so a dialog shown from a fragment reports there; returns
   * null when neither host implements Callbacks, and the event is dropped.
   */
  private Callbacks getCallbacks(){
    if(getParentFragment() instanceof Callbacks)
      return (Callbacks) getParentFragment();
    if(getActivity() instanceof Callbacks)
      return (Callbacks) getActivity();
    return null;
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState){
    final Bundle arguments = getArguments();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(arguments.getString(ARG_TITLE))
        .setMessage(arguments.getString(ARG_MESSAGE))
        .setPositiveButton(arguments.getInt(ARG_POSITIVE_STRING), new DialogInterface.OnClickListener(){
          @Override public void onClick(DialogInterface dialog, int which){
            confirmed = true;
            // Looked up at click time, so after recreation the current activity or fragment gets
            // the event.
            Callbacks callbacks = getCallbacks();
            if(callbacks!=null)
              callbacks.onDialogConfirmed(arguments.getInt(ARG_REQUEST_CODE), arguments.getBoolean(ARG_SPECIAL), arguments.getBundle(ARG_ARGS));
          }
        });
    // Negative and neutral buttons both call cancel, so they go through onCancel and onDismiss
    // just like back; both are labelled Cancel.
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){
      @Override public void onClick(DialogInterface dialog, int which){
        dialog.cancel();
      }
    };
    if(arguments.getBoolean(ARG_CANCEL))
      builder.setNegativeButton(android.R.string.cancel, cancelListener);
    if(arguments.getBoolean(ARG_NEUTRAL))
      builder.setNeutralButton(android.R.string.cancel, cancelListener);
    return builder.create();
  }

  /**
   * Fires for back, outside touches and the cancel buttons, always before onDismiss.
   */
  @Override public void onCancel(DialogInterface dialog){
    super.onCancel(dialog);
    Callbacks callbacks = getCallbacks();
    if(callbacks!=null)
      callbacks.onDialogCancelled(getArguments().getInt(ARG_REQUEST_CODE), getArguments().getBundle(ARG_ARGS));
  }

  @Override public void onDismiss(DialogInterface dialog){
    // Runs after every close, including one from the positive button; confirmed tells callers
    // whether onDialogConfirmed came first.
    super.onDismiss(dialog);
    Callbacks callbacks = getCallbacks();
    if(callbacks!=null)
      callbacks.onDialogDismissed(getArguments().getInt(ARG_REQUEST_CODE), confirmed, getArguments().getBundle(ARG_ARGS));
  }

  public interface Callbacks{
    void onDialogConfirmed(int requestCode, boolean special, Bundle args);

    void onDialogCancelled(int requestCode, Bundle args);

    void onDialogDismissed(int requestCode, boolean confirmed, Bundle args);
  }
}
