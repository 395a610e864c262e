/*
 * Builds the player's settings screen from an XML preference resource and wires each entry to an
 * action: opening system settings, checking or updating Google Play Services, showing licenses,
 * and returning a numbered action to the hosting activity. When the fragment is created it also
 * fills in summaries for the device name, registration key (with a QR icon), app version and local
 * IP, and starts a background health request to the service. The request's callbacks and the
 * delayed setup that fills in network-interface and camera preview-size choices all run through
 * the shared handler. Chosen preview sizes and their matching picture sizes are stored in default
 * shared preferences, where the static getCameraPreviewSizePair reads them back.
 */
package com.soldavan.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.soldavan.player.barcode.BarcodeEncoder;
import com.soldavan.player.json.Command;
import com.soldavan.player.mlkit.common.CameraSource;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Settings screen of the player. Shows device information, the connection status and
 * maintenance actions, and fills in the camera and network interface choices.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

  /**
   * Set in onAttach, which runs before onCreate, so the click listeners and sendCommand can use
   * it.
   */
  private Context context;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  /**
   * PreferenceFragmentCompat calls this from its own onCreate, so the preferences exist once
   * super.onCreate below returns.
   */
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Load the preferences from an XML resource
    addPreferencesFromResource(R.xml.preferences);
  }

  /**
   * Every findPreference result here except the scanner one is dereferenced without a null check,
   * so each of those keys must exist in R.xml.preferences.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Preference setting = findPreference("pref_settings");
    setting.setOnPreferenceClickListener(
        preference -> {
          Intent intent = new Intent(Settings.ACTION_SETTINGS);
          startActivity(intent);
          return true;
        });
    // Finishes without setting a result, so the caller receives the default RESULT_CANCELED.
    Preference back = findPreference("pref_back");
    back.setOnPreferenceClickListener(
        preference -> {
          getActivity().finish();
          return true;
        });

      Preference gms = findPreference("pref_gms_version");
      gms.setOnPreferenceClickListener(preference -> {
          GoogleApiAvailability api = GoogleApiAvailability.getInstance();
          // Any status other than SUCCESS, such as a missing or outdated install, lets the library
          // prompt the user to resolve it; otherwise only a toast is shown.
          if (api.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
              api.makeGooglePlayServicesAvailable(getActivity());
          } else {
              Toast.makeText(getActivity(), "Google Play Services are up-to-date.", Toast.LENGTH_LONG).show();
          }
          return true;
      });
      Preference licenses = findPreference("pref_licenses");
      licenses.setOnPreferenceClickListener(preference -> {
          Intent intent = new Intent(getActivity(), OssLicensesMenuActivity.class);
          startActivity(intent);
          return true;
      });
      // The request is confirmed in a dialog, and on confirmation it is handed back to the hosting
      // activity as a result rather than carried out here.
      Preference clearData = findPreference("pref_clear_app_data");
      clearData.setOnPreferenceClickListener(preference -> {
          // Ask first
          new AlertDialog.Builder(context)
                  .setTitle(R.string.clear_app_data_warning_title)
                  .setMessage(R.string.clear_app_data_warning)
                  // Without a listener, "no" only dismisses the dialog
                  .setNegativeButton(android.R.string.no, null)
                  .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                      Intent data = new Intent();
                      // 101 here and 102 in the device-owner handler are the only difference
                      // between the two result intents.
                      data.putExtra("action", 101);
                      getActivity().setResult(Activity.RESULT_OK, data);
                      getActivity().finish();
                  })
                  .show();
          return true;
      });

      Preference clearDeviceOwner = findPreference("pref_clear_device_owner");
      clearDeviceOwner.setOnPreferenceClickListener(preference -> {
          // Ask first
          new AlertDialog.Builder(context)
                  .setTitle(R.string.ownership_role_warning_title)
                  .setMessage(R.string.ownership_role_warning)
                  // Without a listener, "no" only dismisses the dialog
                  .setNegativeButton(android.R.string.no, null)
                  .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                      Intent data = new Intent();
                      data.putExtra("action", 102);
                      getActivity().setResult(Activity.RESULT_OK, data);
                      getActivity().finish();
                  })
                  .show();
          return true;
      });

      // Optional preference; sends a sequence of serial commands to the scanner
      Preference scan = findPreference("pref_program_scanner");
      // Unlike the other keys, this one may be absent from the resource, so the listener is
      // attached only when it exists.
      if (scan != null) {
          scan.setOnPreferenceClickListener(preference -> {
              byte[] setCaseCmd = new byte[]{};
              byte[] scanAimCode = new byte[]{};
              byte[] useI2of5Cmd = new byte[]{};
              byte[] addCheckSumCmd = new byte[]{};
              byte[] exitCmd = new byte[]{};
              String setCaseHex = Utils.bytesToHex(setCaseCmd);
              String scanAimHex = Utils.bytesToHex(scanAimCode);
              final String useI2of5Hex = Utils.bytesToHex(useI2of5Cmd);
              String addCheckSumHex = Utils.bytesToHex(addCheckSumCmd);
              String exitHex = Utils.bytesToHex(exitCmd);
              // Runs on a separate thread so the five sends and their 500 ms pauses, about 2.5
              // seconds in total, do not block the UI thread; each command is broadcast in this
              // fixed order with a pause after it.
              new Thread(() -> {
                  sendCommand("serial", setCaseHex);
                  // Sleep some time
                  try
                  {
                      // An interrupt is swallowed, which only shortens that pause; the remaining
                      // commands are still sent.
                      Thread.sleep(500);
                  }
                  catch (InterruptedException ie) {}
                  sendCommand("serial", scanAimHex);
                  try
                  {
                      Thread.sleep(500);
                  }
                  catch (InterruptedException ie) {}
                  sendCommand("serial", useI2of5Hex);
                  try
                  {
                      Thread.sleep(500);
                  }
                  catch (InterruptedException ie) {}
                  sendCommand("serial", addCheckSumHex);
                  try
                  {
                      Thread.sleep(500);
                  }
                  catch (InterruptedException ie) {}
                  sendCommand("serial", exitHex);
                  try
                  {
                      Thread.sleep(500);
                  }
                  catch (InterruptedException ie) {}
              }).start();
              return true;
          });
      }

      // Disable camera preferences if no camera is available
      boolean hasCamera = Camera.getNumberOfCameras() > 0;
    // With zero cameras the three camera entries stay visible but disabled.
    Preference camera = findPreference("pref_camera");
    camera.setEnabled(hasCamera);

    Preference cameraMode = findPreference("pref_camera_mode");
    cameraMode.setEnabled(hasCamera);

    Preference cameraMirror = findPreference("pref_force_camera_mirror");
    cameraMirror.setEnabled(hasCamera);

    // Load device-specific information
    if (MainActivity.DeviceName != null) {
        Preference deviceName = findPreference("pref_device_name");
        deviceName.setSummary(MainActivity.DeviceName);
    }

    // The key is upper-cased both for the summary and for the QR content, so both show the same
    // text.
    if (MainActivity.RegistrationKey != null) {
        Preference key = (Preference) findPreference("pref_registration_key");
        key.setSummary(MainActivity.RegistrationKey.toUpperCase());

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Encodes a 200 by 200 module matrix that BarcodeEncoder turns into the bitmap used as
            // the preference icon; on WriterException the entry simply has no icon.
            BitMatrix bitMatrix = multiFormatWriter.encode(MainActivity.RegistrationKey.toUpperCase(), BarcodeFormat.QR_CODE, 200, 200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            Bitmap icon = bitmap;
            key.setIcon(new BitmapDrawable(getResources(), icon));
        } catch (WriterException e) {
        }
    }
    // If the package lookup fails, the version summary keeps whatever the resource defines.
    try {
        PackageInfo info =
                getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        Preference version = findPreference("pref_version");
        version.setSummary(info.versionName);
    } catch (PackageManager.NameNotFoundException e) {

    }
      // Any failure while reading the address leaves the IP summary unchanged.
      try {
          String ip = Utils.getLocalIpAddress();
          Preference ipAddress = findPreference("pref_ipaddress");
          ipAddress.setSummary(ip);
      } catch (Exception e) {
      }

      // Check if we're connected to backend API
      Preference connStatus = findPreference("pref_connection_status");
      // Building the request throws IllegalArgumentException when the base URL does not form a
      // valid HTTP URL, and that lands in the catch below instead of reaching the callbacks.
      try {
          connStatus.setSummary("Checking...");
          OkHttpClient client = new OkHttpClient();
          Request request = new Request.Builder()
                  .url(MainActivity.RevelServiceUrl + "/health/live")
                  .build();
          // enqueue returns at once and OkHttp invokes the callbacks on its own worker thread.
          client.newCall(request).enqueue(new Callback() {
              @Override
              public void onFailure(Call call, IOException e) {
                  // Preference views may only be touched on the handler's thread, so both
                  // callbacks post their updates instead of setting them directly.
                  handler.post(() -> {
                      connStatus.setSummary("Unable to contact server");
                      connStatus.setIcon(R.drawable.not_connected);
                  });
              }
              @Override
              public void onResponse(Call call, Response response) throws IOException {
                  handler.post(() -> {
                      // Only status 200 counts as connected; for example a 503 shows "Error code
                      // 503" with the not-connected icon.
                      connStatus.setSummary(response.code() == 200 ? "Connected" : "Error code " + response.code());
                      connStatus.setIcon(response.code() == 200 ? R.drawable.connected : R.drawable.not_connected);
                  });
              }
          });
      } catch (Exception e) {
        connStatus.setSummary("Unable to execute check");
      }
    }

    /**
     * Returns true whether or not the package is installed; when it is missing, nothing is
     * launched and no message is shown.
     */
    private boolean launchLteDiscovery(Preference preference) {
        Intent appLaunchIntent = context.getPackageManager().getLaunchIntentForPackage("net.simplyadvanced.ltediscovery");
        if (appLaunchIntent != null) {
            startActivity(appLaunchIntent);
        }
        return true;
    }

    /**
     * Same pattern as launchLteDiscovery, for a different package.
     */
    private boolean launchWifiAnalyzer(Preference preference) {
        Intent appLaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.farproc.wifi.analyzer");
        if (appLaunchIntent != null) {
            startActivity(appLaunchIntent);
        }
        return true;
    }

    /**
     * Created with the fragment, so its posts run on the looper of the thread that constructed the
     * fragment.
     */
    final Handler handler = new Handler();
    /**
     * Kept as one Runnable instance because removeCallbacks in onStop only cancels posts of that
     * exact object.
     */
    final Runnable setUpDynamicPreferences = () -> {
      setUpDynamicPreferences();
    };

    /**
     * Each start schedules a new run 1000 ms later, so the lists are rebuilt every time the screen
     * returns to the foreground.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Fill in the camera and network interface choices after a short delay
        handler.postDelayed(setUpDynamicPreferences, 1000);
    }

    /**
     * Cancels a pending setup so it cannot run after the fragment has stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(setUpDynamicPreferences);
    }

    /**
     * The command goes out through LocalBroadcastManager, so only receivers registered in this
     * process for this action and the default category get it; type 200 is sent with every
     * command.
     */
    private void sendCommand(String command, String parameter) {
        Command cmd = new Command(command, parameter);
        Intent intent = new Intent();
        intent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
        intent.putExtra("type", 200);
        intent.putExtra("cmd", cmd);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Camera id 0 is paired with the rear-camera keys and id 1 with the front-camera keys, the
     * same mapping getCameraPreviewSizePair uses.
     */
    private void setUpDynamicPreferences() {
        setUpSynchronizeInterfacePreference();
        setUpCameraPreviewSizePreference(R.string.pref_key_rear_camera_preview_size,
                R.string.pref_key_rear_camera_picture_size, 0);
        setUpCameraPreviewSizePreference(R.string.pref_key_front_camera_preview_size,
                R.string.pref_key_front_camera_picture_size, 1);
    }

    /**
     * Builds the list from a single HashMap, so keySet and values iterate in the same order and
     * entry i always matches value i even though that order is not insertion order.
     */
    private void setUpSynchronizeInterfacePreference() {
        ListPreference syncInterfacePreference =
                (ListPreference) findPreference(getString(R.string.pref_key_synchronize_interface));

        // Populate synchronize interface list.
        Map<String, String> infoMap = new HashMap<>();
        // Added before the scan, so the map always holds at least this entry, even when
        // enumeration throws partway through.
        infoMap.put("Not specified", "");
        try {
            for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
                nis.hasMoreElements(); ) {
                NetworkInterface ni = nis.nextElement();
                // The short interface name is shown and the display name stored; two interfaces
                // with the same name keep only the later one.
                infoMap.put(ni.getName(), ni.getDisplayName());
            }
            if (!infoMap.isEmpty()) {
                syncInterfacePreference.setEntries(infoMap.keySet().toArray(new String[infoMap.size()]));
                syncInterfacePreference.setEntryValues(infoMap.values().toArray(new String[infoMap.size()]));
            }
        } catch (SocketException e) {
        }
    }

    /**
     * Opening the camera, building the list, or a missing preference can each throw; any failure
     * removes the preference (when found) and the finally block still releases the camera.
     */
    private void setUpCameraPreviewSizePreference(int previewSizePrefKeyId, int pictureSizePrefKeyId,
                                                  int cameraFacing) {
        ListPreference previewSizePreference =
                (ListPreference) findPreference(getString(previewSizePrefKeyId));

        Camera camera = null;
        try {
            camera = Camera.open(cameraFacing);

            // Entries and values use the same preview-size strings, so the stored value is the
            // displayed text.
            List<CameraSource.SizePair> previewSizeList = CameraSource.generateValidPreviewSizeList(camera);
            String[] previewSizeStringValues = new String[previewSizeList.size()];
            Map<String, String> previewToPictureSizeStringMap = new HashMap<>();
            for (int i = 0; i < previewSizeList.size(); i++) {
                CameraSource.SizePair sizePair = previewSizeList.get(i);
                previewSizeStringValues[i] = sizePair.preview.toString();
                // Pairs without a picture size get no map entry, so selecting them later saves
                // null for the picture size.
                if (sizePair.picture != null) {
                    previewToPictureSizeStringMap.put(sizePair.preview.toString(), sizePair.picture.toString());
                }
            }
            previewSizePreference.setEntries(previewSizeStringValues);
            previewSizePreference.setEntryValues(previewSizeStringValues);

            // getEntry is null when no value is stored yet or the stored value is not in the new
            // list; then the pair closest to 640 by 480 becomes the default and its picture size
            // is saved at the same time.
            if (previewSizePreference.getEntry() == null) {
                // First time of opening the Settings page.
                CameraSource.SizePair sizePair = CameraSource.selectSizePair(camera, 640, 480);
                String previewSizeString = sizePair.preview.toString();
                previewSizePreference.setValue(previewSizeString);
                previewSizePreference.setSummary(previewSizeString);
                String pictureSizeString = sizePair.picture != null ? sizePair.picture.toString() : null;
                saveString(getActivity(), pictureSizePrefKeyId, pictureSizeString);
            } else {
                previewSizePreference.setSummary(previewSizePreference.getEntry());
            }
            // Returning true lets the preference store the new preview size itself, while the
            // matching picture size is written under its separate key.
            previewSizePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                String newPreviewSizeStringValue = (String) newValue;
                previewSizePreference.setSummary(newPreviewSizeStringValue);
                saveString(getActivity(), pictureSizePrefKeyId,
                        previewToPictureSizeStringMap.get(newPreviewSizeStringValue));
                return true;
            });
        } catch (Exception e) {
            // If there's no camera for the given camera id, hide the corresponding preference.
            if (previewSizePreference != null) {
                // Removing the entry, rather than disabling it, hides it for that camera id.
                getPreferenceScreen().removePreference(previewSizePreference);
            }
        } finally {
            // Releasing here lets the camera be opened again elsewhere, including the second call
            // in setUpDynamicPreferences.
            if (camera != null) {
                camera.release();
            }
        }
    }

    /**
     * apply writes in the background, so a read right after the call sees the new value in memory
     * but the disk write may still be pending.
     */
    static void saveString(Context context, int prefKeyId, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit() .putString(context.getString(prefKeyId), value).apply();
    }

    /**
     * Returns the preferred camera preview size for the given {@code cameraId}. If no preference is
     * set, returns {@code null} to let the caller choose default preview size.
     */
    @Nullable
    public static CameraSource.SizePair getCameraPreviewSizePair(Context context, int cameraId) {
        String previewSizePrefKey;
        String pictureSizePrefKey;
        // Any id other than 0 or 1 throws before the try block, so the caller gets the exception
        // rather than null.
        if (cameraId == 0) {
            previewSizePrefKey = context.getString(R.string.pref_key_rear_camera_preview_size);
            pictureSizePrefKey = context.getString(R.string.pref_key_rear_camera_picture_size);
        } else if (cameraId == 1) {
            previewSizePrefKey = context.getString(R.string.pref_key_front_camera_preview_size);
            pictureSizePrefKey = context.getString(R.string.pref_key_front_camera_picture_size);
        } else {
            throw new RuntimeException("Invalid cameraId: " + cameraId);
        }

        // If either key is unset, parseSize receives null and throws, which is turned into a null
        // result so the caller picks its own default.
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Both strings are in the form Size.toString wrote when saving, for example
            // "1280x720", which parseSize reads back into width 1280 and height 720.
            return new CameraSource.SizePair(
                    Size.parseSize(sharedPreferences.getString(previewSizePrefKey, null)),
                    Size.parseSize(sharedPreferences.getString(pictureSizePrefKey, null)));
        } catch (Exception e) {
            return null;
        }
    }
}
