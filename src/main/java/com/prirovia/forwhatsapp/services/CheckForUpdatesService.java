/*
 * Downloads a JSON document from the URL passed in its start intent and compares its version_code
 * with the installed app's versionCode. When the server's version is newer, it posts a
 * notification that opens the update link. Intents are handled one at a time on the IntentService
 * worker thread. Whatever the outcome, it finishes by storing the current time under
 * PREFERENCES_LAST_UPDATE_CHECK, which CleanerBaseActivity reads to decide when to check again.
 */
package com.prirovia.forwhatsapp.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.prirovia.forwhatsapp.MainActivity;
import com.prirovia.forwhatsapp.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StreamUtils;

public class CheckForUpdatesService extends IntentService {

  private static final String TAG = CheckForUpdatesService.class.getSimpleName();
  private static final String EXTRA_SERVER_URL = "SERVER_URL";

  public CheckForUpdatesService(){
    super(TAG);
  }

  public static void start(Context context, String serverUrl){
    context.startService(createIntent(context, serverUrl));
  }

  /**
   * Tapping the notification opens the URL with ACTION_VIEW, with MainActivity's parent stack
   * behind it. Notification id 0 is fixed, so a newer notice replaces an earlier one.
   */
  private void showUpdateNotification(String url){
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_wcleaner_notification)
        .setContentTitle(getString(R.string.update_available_title))
        .setContentText(getString(R.string.update_available_text));

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    stackBuilder.addParentStack(MainActivity.class);
    stackBuilder.addNextIntent(intent);
    PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(pendingIntent);
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notificationManager.notify(0, builder.build());
  }

  public static Intent createIntent(Context context, String serverUrl){
    // The application context keeps the intent from referring to a short-lived activity.
    Intent intent = new Intent(context.getApplicationContext(), CheckForUpdatesService.class);
    intent.putExtra(EXTRA_SERVER_URL, serverUrl);
    return intent;
  }

  /**
   * Returns the whole response body, or null when the URL is null or any IOException occurs; a
   * malformed URL is such an IOException. The connection waits up to 3 s to connect and 5 s for
   * reads.
   */
  private String fetchContent(String serverUrl){
    String fetchResults = null;
    if(serverUrl!=null){
      InputStream stream = null;
      try{
        URL url = new URL(serverUrl);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        stream = connection.getInputStream();
        fetchResults = StreamUtils.readString(stream);
      } catch(IOException e){
        e.printStackTrace();
      } finally{
        if(stream!=null)
        	StreamUtils.closeQuietly(stream);
      }
    }
    return fetchResults;
  }

  @Override
  protected void onHandleIntent(Intent intent){
    String serverUrl = intent.getStringExtra(EXTRA_SERVER_URL);
    String fetchResults = fetchContent(serverUrl);
    if(fetchResults!=null){
      try{
        JSONObject json = new JSONObject(fetchResults);
        int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        int serverVersion;
        // A missing or null version_code counts as equal to the installed version, so no
        // notification is posted.
        if(!json.has("version_code") || json.isNull("version_code"))
          serverVersion = currentVersion;
        else
         serverVersion = json.getInt("version_code");
        String packageName = null;
        if(!json.has("package_name") || json.isNull("package_name"))
          packageName = getPackageName();
        else
          packageName = json.getString("package_name");
        // An empty package_name also falls back to this app's own package.
        if(packageName==null || packageName.isEmpty())
          packageName = getPackageName();
        // For example, installed 12 and server 13 posts a notification, while server 12 does
        // nothing.
        if(serverVersion>currentVersion){
          String url = null;
          // Without external_url, the link is a market URI that opens the store page for
          // packageName.
          if(!json.has("external_url") || json.isNull("external_url"))
            url = "market://details?id="+packageName;
          else
            url = json.getString("external_url");
          showUpdateNotification(url);
        }
      } catch(JSONException e){
        e.printStackTrace();
      } catch(PackageManager.NameNotFoundException e){
        e.printStackTrace();
      }
    }
    // Runs even when fetching or parsing failed, so a failing server is not retried until the
    // interval passes again.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    preferences.edit().putLong("PREFERENCES_LAST_UPDATE_CHECK", System.currentTimeMillis()).apply();
  }
}
