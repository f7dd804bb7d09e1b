package com.dormero.facecensor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    public Intent createPickVideoIntent()
    {
        return new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8 = pick video request
        if(requestCode == 8)
        {
            if(resultCode == RESULT_OK && data != null)
            {
                Uri videoFileUri = data.getData();
                Intent intent = new Intent(this, VideoActivity.class);
                intent.setData(videoFileUri);
                startActivity(intent);
            }
            // The splash closes so that Back from the video screen does not return to it, and a
            // cancelled pick leaves no empty screen behind.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start video selector, once: a recreated splash waits for the picker already shown
        if (savedInstanceState == null)
            startActivityForResult(createPickVideoIntent(), 8);
    }
}
