/*
 * Stand-in for Google's OssLicensesMenuActivity (play-services-oss-licenses is not served by Maven
 * Central): a plain screen that names where the licences of the libraries are listed.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setTextColor(0xffffffff);
        text.setPadding(32, 32, 32, 32);
        text.setText("Open source licenses\n\nThe libraries this player uses and their licenses are listed in its build file (pom.xml).");
        setContentView(text);
    }
}
