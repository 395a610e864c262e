package com.soldavan.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class SplashActivity extends Activity {

    private final int SPLASH_DISPLAY_LENGTH = 2000;
    private TextView buildText;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        buildText = findViewById(R.id.buildSplash);

        buildText.setText(getString(R.string.version, "2.3.0"));
        File file = getAppFolder("logo.png");
        if (file.exists()) {
            ImageView logo = findViewById(R.id.imageView1);
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            logo.setImageBitmap(myBitmap);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        /* New Handler to start the main activity
         * and close this Splash-Screen after some seconds.*/
        new Handler().postDelayed(() -> {
            /* Create an intent that will start the main activity. */
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            SplashActivity.this.startActivity(mainIntent);

            /* Finish splash activity so user can't go back to it. */
            finish();

        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * Returns a file in the app folder, or the app folder itself when no name is given.
     * External storage is used when it is mounted, internal storage otherwise.
     *
     * @param file name of the file, or null
     * @return the file or folder
     */
    protected File getAppFolder(String file) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (file!= null) {
                return new File(this.getExternalFilesDir(null), file);
            } else {
                return this.getExternalFilesDir(null);
            }
        } else {
            if (file!=null) {
                return new File(this.getFilesDir(), file);
            } else {
                return getFilesDir();
            }
        }
    }

}
