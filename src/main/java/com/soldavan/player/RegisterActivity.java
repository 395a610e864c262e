/*
 * Shows the device-registration screen and runs a two-stage exchange with the activation endpoint.
 * While connected, activateRunnable requests an activation code and retries every 5 s on failure.
 * onActivationCompleted shows the code as text and a QR image and starts verifyRunnable, which
 * polls with that code every 2.5 s until registration data comes back. onVerifyActivationCompleted
 * then stores the code and keys in preferences, returns RESULT_OK and finishes. Every network
 * callback returns to the UI thread, every runnable goes through one main-thread handler,
 * connectivity changes restart the cycle through updateUI, and after four hours expirationRunnable
 * stops it.
 */
package com.soldavan.player;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.soldavan.player.barcode.BarcodeEncoder;
import com.soldavan.player.connectivity.ConnectivityMonitor;
import com.soldavan.player.json.ActivationData;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    private TextView code;
    private LinearLayout codeContainer;
    /**
     * Set by the first successful activation and never cleared. After that activateRunnable does
     * nothing, and updateUI resumes verification instead of asking for a new code.
     */
    private boolean isActivated = false;
    private ImageView qrCode;
    private ProgressBar progress;
    private VideoView gradientView;
    private Button settingsButton;
    private Handler handler;
    private TextView noNetworkText;
    private LinearLayout instructions;
    private TextView buildText;
    private TextView expiredText;
    /**
     * The code being verified. expirationRunnable sets it to null, which makes verifyRunnable
     * return at its null check.
     */
    private String activationCode;
    /**
     * Starts as Build.SERIAL; onCreate swaps in Build.getSerial when that is allowed.
     */
    private String serialNumber = Build.SERIAL;

    @Inject
    @Named("non-cached")
    OkHttpClient httpClient;

    @Inject
    public ConnectivityMonitor connectivityMonitor;

    @Inject
    SharedPreferences prefs;

    @Inject
    Gson gson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come before onStart, which uses connectivityMonitor, and before the
        // runnables, which use httpClient, prefs and gson.
        PlayerApplication application = (PlayerApplication) getApplicationContext();
        application.getNetComponent().inject(this);

        setContentView(R.layout.register);
        code = findViewById(R.id.fontFitTextView1);
        codeContainer = findViewById(R.id.codeContainer);
        progress = findViewById(R.id.progressBar1);
        qrCode = findViewById(R.id.qrCode);
        settingsButton = findViewById(R.id.button);
        noNetworkText = findViewById(R.id.textView6);
        instructions = findViewById(R.id.instructions);
        buildText = findViewById(R.id.build);
        expiredText = findViewById(R.id.textView7);
        gradientView = findViewById(R.id.videoView);
        // Created on the main thread, so every runnable posted to it runs there and may touch
        // views.
        handler = new Handler();

        // Plays the raw gradient resource in the background; looping is turned on once the player
        // is prepared.
        String filePath = "android.resource://" + this.getPackageName() + "/" + R.raw.gradient;
        gradientView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(true));
        gradientView.setVideoPath(filePath);
        gradientView.start();

        settingsButton.setOnClickListener(view -> startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)));

        // Build.getSerial needs this privileged permission on API 26+. If the call throws,
        // serialNumber keeps Build.SERIAL.
        if (Build.VERSION.SDK_INT >= 26 && EasyPermissions.hasPermissions(this, "android.permission.READ_PRIVILEGED_PHONE_STATE")) {
            try {
                serialNumber = Build.getSerial();
            } catch (Exception e) {
                // unlikely to actually occur
            }
        }
        buildText.setText(getString(R.string.version, "2.3.0"));

        // If storage permission is missing, this asks for it with request code 1. When it is
        // granted, the @AfterPermissionGranted(1) annotation calls this method again.
        requestPermissionsAndStartDependentServices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what lets it find and call the @AfterPermissionGranted
        // method.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(1)
    private void requestPermissionsAndStartDependentServices() {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_rationale),
                    1, perms);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The callback is wrapped in runOnUiThread, so updateUI changes views on the UI thread.
        connectivityMonitor.startListening((connected -> {
            runOnUiThread(() -> {
                updateUI(connected);
            });
        }));
        // Applies the current connectivity state at once instead of waiting for the first
        // callback.
        updateUI(Utils.Connectivity.isConnected(this));

        // 14,400,000 ms is four hours. onStop removes this callback, so the expiry timer restarts
        // on every start.
        handler.postDelayed(expirationRunnable, 14400000);
    }

    @Override
    public void onStop() {
        connectivityMonitor.stopListening();
        // Removing all pending runnables means no retry, poll or expiry fires while the activity
        // is stopped.
        handler.removeCallbacks(expirationRunnable);
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(this.verifyRunnable);
        handler.removeCallbacks(this.activateRunnable);
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Shift+F12 on key-down opens system settings and consumes the event.
        if (keyEvent.isShiftPressed() && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_F12) {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu also opens settings, but the event still goes on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called on the UI thread by activateRunnable's callbacks. null means failure: it shows the
     * retry text and requests again in 5000 ms. On success the code is always stored, but only the
     * first success updates the screen and starts verification.
     */
    public void onActivationCompleted(ActivationData data) {
        handler.removeCallbacks(this.activateRunnable);

        if (data == null) {
            code.setText(R.string.register_retry);
            handler.postDelayed(activateRunnable, 5000);
            return;
        }
        activationCode = data.activationCode;
        // Later successes only refresh activationCode, so the QR image already shown is not
        // redrawn.
        if (isActivated) return;
        isActivated = true;

        code.setText(data.activationCode);
        progress.setVisibility(View.GONE);
        codeContainer.setVisibility(View.VISIBLE);
        qrCode.setVisibility(View.VISIBLE);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Encodes a 200×200 QR matrix around the activation code. A WriterException leaves the
            // image view empty while the text code still shows.
            BitMatrix bitMatrix = multiFormatWriter.encode("https://start.signage.example?code=" + data.activationCode, BarcodeFormat.QR_CODE, 200, 200);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            qrCode.setImageBitmap(bitmap);
        } catch (WriterException ignored) {

        }

        // Verification starts 250 ms after the code appears.
        handler.postDelayed(verifyRunnable, 250);
    }

    /**
     * Polls the activation endpoint with the current code. It first removes both runnables so no
     * other retry is queued, and claimId comes from the stored "deployconfig" JSON, or is empty
     * when none exists.
     */
    private Runnable verifyRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(activateRunnable);
            handler.removeCallbacks(verifyRunnable);
            if (activationCode == null) return;

            String deployConfigJson = prefs.getString("deployconfig", null);
            String claimId = "";
            if (deployConfigJson != null) {
                claimId = JsonParser.parseString(deployConfigJson).getAsJsonObject().get("claimId").getAsString();
            }

            Request request = new Request.Builder()
                    .url(MainActivity.RevelServiceUrl + "/Device/Activation/Get?activationCode=" + activationCode +
                            "&claimId=" + claimId +
                            "&serialNum=" + Uri.encode(serialNumber) +
                            "&format=json")
                    .tag("verify")
                    .build();

            //Cancel any pending call
            for (Call call : httpClient.dispatcher().queuedCalls()) {
                // Only calls still waiting in the dispatcher queue are cancelled. A "verify" call
                // already running is left alone, so its callback can still arrive.
                if (call.request().tag().equals("verify"))
                    call.cancel();
            }
            // enqueue returns at once; the callbacks run on an OkHttp thread and hand every
            // outcome back to the UI thread.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, e);
                    runOnUiThread(() -> onVerifyActivationCompleted(null));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        Log.i(TAG, "Verification failed: " + response.code());
                        runOnUiThread(() -> onVerifyActivationCompleted(null));
                        return;
                    }
                    try {
                        // Any exception while reading or parsing the body counts as a failed poll,
                        // the same as a network error or a non-2xx status.
                        final ActivationData data = gson.fromJson(response.body().string(), ActivationData.class);
                        runOnUiThread(() -> onVerifyActivationCompleted(data));
                    } catch (Exception e) {
                        runOnUiThread(() -> onVerifyActivationCompleted(null));
                    }
                }
            });
        }
    };

    /**
     * null means the poll failed and another is scheduled in 2500 ms. Success ends the whole flow.
     */
    public void onVerifyActivationCompleted(ActivationData data) {
        handler.removeCallbacks(activateRunnable);
        handler.removeCallbacks(verifyRunnable);

        if (data == null) {
            handler.postDelayed(verifyRunnable, 2500);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("activationCode", data.activationCode);
        editor.putString("registrationKey", data.registrationKey);
        editor.putString("encryptedRegistrationKey", data.encryptedRegistrationKey);
        editor.putBoolean("isRegistered", true);
        // commit writes synchronously, so isRegistered and the keys are stored before the result
        // goes back to the caller.
        editor.commit();
        Intent intent = new Intent();
        String deployConfigJson = prefs.getString("deployconfig", null);
        if (deployConfigJson != null) {
            JsonObject obj = JsonParser.parseString(deployConfigJson).getAsJsonObject();
            // Passes on the "settings" string from the same deploy config used for claimId; the
            // extra is added only when that config exists.
            String sp = obj.get("settings").getAsString();
            intent.putExtra("settings", sp);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs four hours after onStart. With activationCode null and isActivated true, neither
     * runnable does any more work. A later connectivity change calls updateUI, which hides the
     * expired notice again, and the verifyRunnable it posts returns at once.
     */
    private Runnable expirationRunnable = new Runnable() {
        @Override
        public void run() {
            // stop retrying and show the expired notice
            handler.removeCallbacks(verifyRunnable);
            handler.removeCallbacks(activateRunnable);
            activationCode = null;
            code.setText("");
            codeContainer.setVisibility(View.GONE);
            qrCode.setVisibility(View.GONE);
            expiredText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Requests a new activation code. It shows the spinner in place of the code and QR image while
     * the request runs, and does nothing once a code has been accepted.
     */
    private Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActivated) { return; }
            progress.setVisibility(View.VISIBLE);
            codeContainer.setVisibility(View.GONE);
            qrCode.setVisibility(View.GONE);
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            // Picks the device type: one manufacturer gets "VSAndroid", other devices in
            // television UI mode get "AndroidTV", and all others get "Android4k".
            String deviceType = "ViewSonic".equals(Build.MANUFACTURER) ? "VSAndroid" : uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ? "AndroidTV" : "Android4k";
            Request request = new Request.Builder()
                    .url(MainActivity.RevelServiceUrl + "/Device/Activation/Get?deviceTypeId=" + Uri.encode(deviceType) +
                            "&iid=" + FirebaseInstallations.getInstance().getId() +
                            "&serialNum=" + Uri.encode(serialNumber) +
                            "&model=" + Uri.encode(Build.MODEL) +
                            "&flavor=" + Uri.encode("") +
                            "&format=json")
                    .tag("activate")
                    .build();

            //Cancel any pending call
            for (Call call : httpClient.dispatcher().queuedCalls()) {
                // Same rule as in verifyRunnable: only queued "activate" calls are cancelled.
                if (call.request().tag().equals("activate"))
                    call.cancel();
            }
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, e);
                    runOnUiThread(() -> onActivationCompleted(null));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        Log.w(TAG, "Activation failed: " + response.code());
                        runOnUiThread(() -> onActivationCompleted(null));
                        return;
                    }

                    try {
                        // A body that fails to read or parse is logged and treated like a network
                        // failure, which means another attempt in 5 s.
                        final ActivationData data = gson.fromJson(response.body().string(), ActivationData.class);
                        runOnUiThread(() -> onActivationCompleted(data));
                    } catch (Exception e) {
                        Log.w(TAG, "Activation failed: " + e.getMessage());
                        runOnUiThread(() -> onActivationCompleted(null));
                    }
                }
            });
        }
    };

    /**
     * Opens VideoLoopActivity; onStop removes any pending post of it.
     */
    private Runnable timeoutRunnable = () -> startActivity(new Intent(RegisterActivity.this.getApplicationContext(), VideoLoopActivity.class));

    /**
     * Removes both pending runnables first, so each call leaves at most one of them scheduled.
     */
    private void updateUI(boolean connected) {
        handler.removeCallbacks(activateRunnable);
        handler.removeCallbacks(verifyRunnable);
        if (connected) {
            instructions.setVisibility(View.VISIBLE);
            qrCode.setVisibility(View.VISIBLE);
            codeContainer.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            noNetworkText.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            expiredText.setVisibility(View.GONE);
            // Uniform auto-size fits the activation code to its text view.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(code, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            if (!isActivated) {
                // A first activation request goes out after 100 ms. Once activated, only
                // verification resumes, 2500 ms later.
                handler.postDelayed(this.activateRunnable, 100);
            } else {
                handler.postDelayed(verifyRunnable, 2500);
            }
        } else {
            // While offline nothing is rescheduled, so requests and polling pause until a
            // connected callback arrives.
            instructions.setVisibility(View.GONE);
            qrCode.setVisibility(View.GONE);
            codeContainer.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            noNetworkText.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            expiredText.setVisibility(View.GONE);
        }
    }
}
