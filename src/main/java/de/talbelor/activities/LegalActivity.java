/*
 * Shows one bundled HTML document, chosen by the "extra_doc" intent extra, in a WebView created in
 * code. The raw resource is read fully into memory and then loaded as a string.
 */
package de.talbelor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import app.helpers.LanguageMapper;

import de.talbelor.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LegalActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageMapper.getLanguageCode();

        Intent intent = getIntent();
        String docName = intent.getStringExtra("extra_doc");

        int docId = 0;
        // A switch on a null String throws NullPointerException, so the extra must be present. An
        // unmatched name leaves docId at 0, which is not a resource id.
        switch (docName) {
            case "usage_terms":
                docId = R.raw.usage_terms_de;
                break;
            case "privacy":
                docId = R.raw.privacy_de;
                break;
            case "imprint":
                docId = R.raw.imprint;
                break;
            case "open_source_licenses":
                docId = R.raw.open_source_licenses;
                break;
        }

        WebView view = new WebView(this);
        setContentView(view);

        InputStream iS = getResources().openRawResource(docId);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {

            // Copies the stream in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = iS.read(buffer)) != -1) {
                bo.write(buffer, 0, length);
            }
            bo.close();

        } catch (IOException e) {
        } finally {
            try {
                iS.close();
                bo.close();
            } catch (IOException e) {
            }
        }

        // toString decodes the bytes with the platform default charset. The null base URL gives
        // the page no origin for relative links.
        view.loadDataWithBaseURL(null, bo.toString(), "text/html", "UTF-8", null);
    }

}
