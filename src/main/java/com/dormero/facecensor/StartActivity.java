/*
 * Hosts the main screen, swapping a menu fragment and an image-editing fragment inside R.id.frame
 * and starting the video screen for videos. Images come from the gallery, the camera or an
 * incoming VIEW/SEND intent, and each path ends in showImage, which opens the editor with the
 * image's URI. Permission requests use codes 2 and 3 and return through onOtherPermissionResult;
 * picker and camera results arrive in onActivityResult. Ads are read from SettingsStore at
 * creation and turned off for good once billing reports the ad_free purchase.
 */
package com.dormero.facecensor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.dormero.facecensor.ads.AdBanner;
import com.dormero.facecensor.ads.AdBannerControl;
import com.dormero.facecensor.billing.BillingManager;
import com.dormero.facecensor.imaging.FileUris;
import com.dormero.facecensor.imaging.SettingsStore;
import com.dormero.facecensor.screen.CensorFragment;
import com.dormero.facecensor.screen.MainFragment;

import java.io.File;
import java.util.List;

// Request codes: 2 = camera permission, 3 = gallery permission,
// 5 = pick image, 6 = take photo, 8 = pick video
public class StartActivity extends PermissionsActivity
        implements CensorFragment.EditorListener,
        MainFragment.MainListener {

    /**
     * Created at the end of onCreate; onUpgrade uses it to start the ad_free purchase.
     */
    private BillingManager billingManager;

    /**
     * True only when the activity opened with an incoming image; it survives recreation and makes
     * Back and Done finish the activity rather than show the menu.
     */
    private boolean fragmentShown = false;
    /**
     * Mirrors the stored ads-disabled setting; isUpgraded reports it to the fragments.
     */
    private boolean adFree = false;
    /**
     * Stays null when ads were already disabled at creation, so every use checks for null.
     */
    private AdBannerControl adBanner = null;

    /**
     * Output location handed to the camera app, read back when request 6 returns.
     */
    Uri photoUri;

    // Show replacement fragment (without animation)
    private void showFragment(int type, Uri fileUri)
    {
        Window window = getWindow();
        FragmentTransaction transaction;
        // Type 1 shows the editor for fileUri and type 0 the main menu; any other type commits no
        // transaction but still updates the window.
        switch (type) {
            case 1:
                // Show image editing fragment
                transaction = getSupportFragmentManager().beginTransaction();
                // replace the main screen's fragments
                transaction.replace(R.id.frame, CensorFragment.newInstance(fileUri));
                transaction.commit();
                break;
            case 0:
                // Create the fragment and show main menu
                transaction = getSupportFragmentManager().beginTransaction();
                // replace the main screen's fragments
                transaction.replace(R.id.frame, new MainFragment());
                transaction.commit();

                break;
        }

        // Copy the current window attributes
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying keeps every existing attribute, so setAttributes below changes only the pixel
        // format.
        layoutParams.copyFrom(window.getAttributes());


        layoutParams.format = PixelFormat.OPAQUE;

        // Background depends on the shown fragment
        window.setBackgroundDrawableResource(type != 0 ? R.color.mainBackground : R.mipmap.background);

        window.setAttributes(layoutParams);
    }

    private void openVideoActivity(Uri fileUri)
    {
        // Videos open in a separate activity rather than a fragment, so this activity stays on the
        // back stack beneath it.
        Intent intent = new Intent(StartActivity.this, VideoActivity.class);
        intent.setData(fileUri);
        startActivity(intent);
    }


    /**
     * The result comes back through onOtherPermissionResult under the code passed here, which
     * onTakePhoto sets to 2.
     */
    private void requestCameraPermission(int requestCode)
    {
        ActivityCompat.requestPermissions(StartActivity.this,
                new String[] {Manifest.permission.CAMERA},
                requestCode);
    }

    // Open image editing view for the given file
    private void showImage(Uri fileUri)
    {
        // Show image if passed
        if (fileUri != null) {
            // A null URI, such as a pick that returned no data, leaves the current fragment in
            // place.
            showFragment(1, fileUri);
        }
    }


    /**
     * Can run more than once: the setting is written only on the first call, so later launches
     * skip ad setup, while the banner and the upgrade view are hidden on each call.
     */
    private void disableAds()
    {
        if(!adFree) {
            adFree = true;
            SettingsStore.setAdsDisabled(this, adFree);
        }
        if (adBanner != null) {
            adBanner.setEnabled(false);
        }
        View upgrade = findViewById(R.id.upgrade);
        if(upgrade != null && upgrade.getVisibility() != View.GONE)
        {
            upgrade.setVisibility(View.GONE);
        }
    }

    // Open main gui or other view (if the call from file assoc)
    private void handleIncomingIntent()
    {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only VIEW and SEND with a MIME type count; EXTRA_STREAM is tried first and the intent
        // data second.
        if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) && type != null) {
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileUri == null) {
                fileUri = intent.getData();
            }
            if(fileUri != null)
            {
                // For image/png the editor opens and fragmentShown is set; for video/mp4 the video
                // activity starts and fragmentShown stays false, so the menu is also placed
                // beneath it.
                if (type.startsWith("image/")) {
                    try {
                        showImage(fileUri);
                        fragmentShown = true;
                    }catch (Exception ignore){}
                }
                else if (type.startsWith("video/")) {
                    try {
                        openVideoActivity(fileUri);
                    }catch (Exception ignore){}
                }
            }

        }

        // A failed, unrecognised or video intent falls back to the main menu.
        if(!fragmentShown)
        {
            showFragment(0, null);
        }
    }

    /**
     * The result arrives in onActivityResult as request 5; a missing gallery app and a launch
     * failure show the same toast.
     */
    private void pickImageFromGallery() {

        try {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (pickPhoto.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(pickPhoto, 5);
            } else {
                Toast toast = Toast.makeText(this, "Your Device can not select image from gallery.", Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (ActivityNotFoundException anfe) {
            Toast toast = Toast.makeText(this, "Your Device can not select image from gallery.", Toast.LENGTH_LONG);
            toast.show();
        }

    }

    @Override
    public void onOtherPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because each of these requests asks for one permission;
        // an empty result, as on an interrupted request, does nothing.
        if (requestCode == 3 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImageFromGallery();
        } else if (requestCode == 2 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            launchCamera();
        }
    }

    @Override
    public void onDone(boolean leave) {
        // Done on the main menu closes the activity. In the editor it returns to the menu only
        // when told to leave or when canLeave agrees.
        if (fragmentShown || getCurrentFragment() instanceof MainFragment) {
            finish();
        }else if(getCurrentFragment() instanceof CensorFragment && (leave || ((CensorFragment) getCurrentFragment()).canLeave()))
        {
            this.showFragment(0, null);
        }
    }

    @Override
    public boolean isUpgraded() {
        return adFree;
    }

    @Override
    public void onUpgrade() {
        // The purchase outcome comes back through purchaseListener.onPurchasesUpdated.
        billingManager.startPurchase("ad_free", "inapp");
    }

    /**
     * onPurchasesUpdated disables ads when any listed purchase matches ad_free; a list without it
     * leaves the ad state untouched, so ads are never turned back on here.
     */
    private BillingManager.BillingListener purchaseListener = new BillingManager.BillingListener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            boolean hasAdFreePurchase = false;

            for (Purchase purchase : purchaseList) {
                switch (purchase.a()) {
                    case "ad_free":
                        hasAdFreePurchase = true;
                        break;
                }
            }
            if (hasAdFreePurchase) {
                disableAds();
            }
        }
    };

    public Fragment getCurrentFragment()
    {
        // Commits are asynchronous, so right after showFragment this can still return the previous
        // fragment.
        return getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    void launchCamera()
    {
        try {
            // Every capture goes to the same cache file, so a new photo overwrites the previous
            // one.
            File photoFile = new File(getExternalCacheDir().getAbsolutePath(), "temp_photo.jpg");
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera returns no data for EXTRA_OUTPUT, so this URI is kept for
            // onActivityResult to open.
            photoUri = FileUris.getFileUri(getApplicationContext(), photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Without a camera app nothing is launched and no message is shown.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(cameraIntent, 6);
            }
        }catch (Exception ignore){}
    }

    @Override
    public void onTakePhoto() {
        if(!hasCamera())
        {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
            return;
        }
        // Code 2 routes a later grant back to launchCamera through onOtherPermissionResult.
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            requestCameraPermission(2);
        }
    }

    @Override
    public void onOpenGallery() {
        // Gallery access is gated on the storage write permission; code 3 resumes with
        // pickImageFromGallery once granted.
        int writePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission == PackageManager.PERMISSION_GRANTED) {
            pickImageFromGallery();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    @Override
    public void onOpenVideo() {
        pickVideo();
    }

    void pickVideo() {
        Intent selector = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // When nothing handles ACTION_PICK for videos a document chooser is used instead; both
        // return their result as request 8.
        if (selector.resolveActivity(getPackageManager()) == null)
        {
            selector = createVideoChooser();
        }
        startActivityForResult(selector, 8);
    }

    public Intent createVideoChooser() {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return Intent.createChooser(intent, "Choose a video file");
    }

    public boolean hasCamera()
    {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            Uri imageUri = null;
            switch (requestCode) {
                case 6:
                    // The camera wrote to photoUri and may return no intent, so data is not
                    // consulted.
                    imageUri = this.photoUri;
                    break;
                case 5:
                    if(data == null)
                        return;
                    imageUri = data.getData();
                    break;
                case 8:
                    if(data == null)
                        return;
                    // A video never reaches showImage; this case returns after starting the video
                    // activity, or does nothing if the pick carried no URI.
                    Uri videoFileUri = data.getData();
                    if(videoFileUri != null)
                    {
                        openVideoActivity(videoFileUri);
                    }
                    return;
            }
            // Show image if passed
            showImage(imageUri);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        // This works like onDone without the leave shortcut. The editor stays open while
        // canLeave is false.
        if (fragmentShown || getCurrentFragment() instanceof MainFragment) {
            super.onBackPressed();
        }else if(getCurrentFragment() instanceof CensorFragment && ((CensorFragment) getCurrentFragment()).canLeave())
        {
            this.showFragment(0, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // Phones are locked to portrait; tablets keep the default orientation handling.
        if(!res.getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_start);

        // Read before the banner is created, so an earlier ad_free purchase keeps the banner from
        // ever being built.
        adFree = SettingsStore.areAdsDisabled(this);

        if (!adFree && adBanner == null) {
            adBanner = new AdBanner(this, (LinearLayout) findViewById(R.id.adview));
            adBanner.setEnabled(true);
        }

        // This must run after setContentView because fragment transactions target R.id.frame. A
        // recreated activity keeps its restored fragment and does not handle the intent again.
        if (savedInstanceState == null) {
            handleIncomingIntent();
        } else {
            // Restores the camera URI and the incoming-image flag saved in onSaveInstanceState.
            photoUri = savedInstanceState.getParcelable("photoUri");
            fragmentShown = savedInstanceState.getBoolean("fragmentShown");
        }
        // Creating billing manager
        billingManager = new BillingManager(this, purchaseListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera result carries no data, so the photo's URI must outlive a recreation.
        outState.putParcelable("photoUri", photoUri);
        outState.putBoolean("fragmentShown", fragmentShown);
    }

    /*
     * Home (up) button click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up from the editor returns to the menu without asking canLeave, unlike Back and
                // Done, even when the editor was opened by an incoming image; from the menu it
                // closes the activity.
                if (!(getCurrentFragment() instanceof MainFragment)) {
                    showFragment(0, null);
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner exists only when ads were on at creation, so nothing resumes otherwise.
        if (adBanner != null)
            adBanner.resume();
    }
}
