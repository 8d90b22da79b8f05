/*
 * Shows one image full-screen by reading the "imgPath" extra and decoding it through
 * MediaThumbnails at twice the display's longer side. A tap on the image, or a launch without
 * extras, finishes the activity.
 */
package com.belrafen.notemanager.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrafen.notemanager.R;

public class FullscreenImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_img);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, a 1080x2340 display gives 4680, which both loaders receive as the target
        // size.
        int size = Math.max(metrics.widthPixels, metrics.heightPixels) * 2;
        Intent intent = getIntent();

        if (intent.getExtras() != null) {
            String path = intent.getExtras().getString("imgPath");
            ImageView fullscreen = findViewById(R.id.fullscreen_img);
            Bitmap bitmap;

            if (path.startsWith("content://")) {
                bitmap = MediaThumbnails.getImageThumbnail(this, Uri.parse(path), size, true,
                        false, false).getThumbnail();
            } else {
                bitmap = MediaThumbnails.getImageFileThumbnail(this, path, size, true,
                        false, false).getThumbnail();
            }

            fullscreen.setImageBitmap(bitmap);
            fullscreen.setOnClickListener(v -> finish());

        } else {
            finish();
        }
    }
}
