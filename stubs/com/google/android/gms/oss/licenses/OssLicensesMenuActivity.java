package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for Google Play services' open-source licences screen (not served here): a plain list
 * of the libraries the app ships, each with its licence.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {

    /**
     * A fixed list in code, where the Play services screen lists the licences built into the app
     * and opens each one's text when tapped.
     */
    static final String[] LIBRARIES = {
            "AndroidX (activity, appcompat, cardview, coordinatorlayout, core, drawerlayout, fragment, lifecycle, "
                    + "localbroadcastmanager, recyclerview, swiperefreshlayout, transition, viewpager and their "
                    + "companions): Apache License 2.0",
            "Material Components for Android: Apache License 2.0",
            "Gson: Apache License 2.0",
            "Joda-Time: Apache License 2.0",
            "ZXing core: Apache License 2.0",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
        setContentView(list);
    }
}
