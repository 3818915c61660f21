/*
 * Shows the image at the URI carried by the launching intent and lets the user accept or reject
 * it. Either button returns that same intent to the caller, with RESULT_OK or RESULT_CANCELED, and
 * closes the activity. The other lifecycle callbacks only log and then pass on to the superclass.
 */
package com.dalrovo.nativecamera;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zaldetor.android.R;

public class PreviewActivity extends Activity {

    private ImageView imageView;

    @Override
    protected void onStart() {
        Log.d("PreviewActivity", "onStart...");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d("PreviewActivity", "onStop...");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("PreviewActivity", "onDestroy...");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("PreviewActivity", "onPause...");
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("PreviewActivity", "onCreate...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        imageView = findViewById(R.id.previewImgView);
        // set image
        try {
            // An OutOfMemoryError while loading the image is swallowed, so the activity still
            // opens and both buttons can still return a result.
            imageView.setImageURI(getIntent().getData());
        }
        catch (OutOfMemoryError ignored) {
        }

        // set listeners
        findViewById(R.id.previewImgOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launching intent is passed back as result data, so the caller gets back the
                // data URI it sent.
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
        findViewById(R.id.previewImgCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });
    }
}
