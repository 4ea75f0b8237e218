/*
 * Shows one URL in a bare TextView: on creation it asks the DnsManager singleton for the API URL
 * and writes either the found URL or the error message into that view.
 */
package com.landaza.generic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView textView = new TextView(this);
        setContentView(textView);

        // An error replaces the text with its message alone; the numeric code is dropped.
        DnsManager.getInstance().findUrlFromDns(this, DnsManager.SERVER_API_URL, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                textView.setText(url);
            }

            @Override
            public void onError(String message, int code) {
                textView.setText(message);
            }
        });
    }
}
