/*
 * Home screen that checks storage and camera permissions, prepares the working folders, and starts
 * each way of bringing a video to VideoTrimActivity. Once all three permissions are held, loadData
 * sets up the capture file and the folders. The camera intent, the gallery picker and an incoming
 * "capture" launch all end in openTrimVideo, which passes on a file only if it exists and is
 * larger than 10 bytes. The capture file lives in pathVideoCapture, which is saved across
 * recreation so the camera result can still find it. Screen recording goes through CaptureHelper,
 * and the other buttons open image selection, history and the store page.
 */
package com.valrario.tools.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valrario.tools.R;
import com.valrario.tools.service.CaptureHelper;
import com.valrario.tools.utility.AdManager;
import com.valrario.tools.utility.ConstantsVar;
import com.valrario.tools.utility.NotificationUtils;
import com.valrario.tools.utility.RealFilePath;
import com.valrario.tools.utility.Utility;

import java.io.File;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {

    /**
     * The request order is read, write, camera, and onRequestPermissionsResult reads the grant
     * results at these same indexes.
     */
    private String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    private static final int MY_PERMISSIONS_REQUEST_CODE = 1;
    private Activity activity;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    private int CAMERACODE = 100, GALLERYCODE = 200;
    private String TAG = "MainActivity ";
    /**
     * Target file for the camera capture. It stays null until loadData runs, and openVideoCapture
     * takes null to mean the permissions are missing.
     */
    private File pathVideoCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        // A capture still being recorded keeps its file when the screen is made again.
        if (savedInstanceState != null) {
            pathVideoCapture = (File) savedInstanceState.getSerializable("pathVideoCapture");
        }

        // Notification channels exist only from Android O onward, so older versions skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils notificationUtils = new NotificationUtils(this);
            notificationUtils.createChannels();
        }

        // loadData runs only once every permission is held; otherwise it waits for the result in
        // onRequestPermissionsResult.
        if (!checkPermission()) {
            requestPermission();
        } else {
            loadData();
        }

        AdManager.bannerAds(findViewById(R.id.layout_ads));
    }


    //=====================================================
//              CHECK PERMISSION
//=========================================================
    private boolean checkPermission() {

        // True only when read, write and camera are all granted, so a single denial leads to a new
        // request for all three.
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;

    }

    private void requestPermission() {

        ActivityCompat.requestPermissions(this, perms, MY_PERMISSIONS_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CODE:

                // An empty results array, which comes back when the request is interrupted, leaves
                // the screen unchanged.
                if (grantResults.length > 0) {
                    boolean READ = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean WRITE = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean CAMERA = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    // Only a grant of all three loads data. After a denial, the explanation dialog
                    // appears only when the system asks for a rationale for each of the three;
                    // otherwise nothing further happens and no data is loaded.
                    if (READ && WRITE && CAMERA) {
                        loadData();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                showMessageOKCancel("You need to allow access all the permissions");
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the capture file so onCreate can restore it after the activity is recreated, for
        // example while the camera app is in front.
        outState.putSerializable("pathVideoCapture", pathVideoCapture);
    }

    @Override
    public void onBackPressed() {
        // Back shows the rating dialog instead of closing the screen, since super is not called.
        Utility.displayRatingDialogue(activity);
    }

    private void loadData() {
        // The capture target is named after the current time in milliseconds, as <millis>.mp4,
        // inside the camera capture folder. Only a new screen names it and empties that folder.
        if (pathVideoCapture == null) {
            pathVideoCapture = new File(ConstantsVar.getCameraCaptureDirName(), System.currentTimeMillis() + ".mp4");
            Utility.deleteAndCreateDir(pathVideoCapture.getParentFile());
        }
        // Each call empties and recreates the temp video and temp image folders, so files left
        // from an earlier run are removed.
        Utility.deleteAndCreateDir(new File(ConstantsVar.getSaveTempVideo()));
        Utility.deleteAndCreateDir(new File(ConstantsVar.getSaveTempImage()));
        try {
            // When "from" is "capture", the given file goes straight to trimming. Any other launch,
            // one without a "from" extra too, resets the screen-recording folder.
            String type = getIntent().getStringExtra("from");
            if("capture".equalsIgnoreCase(type)) {
                File f = new File(getIntent().getStringExtra("filepath"));
                openTrimVideo(f.toString());
            }else {
                //delete and create folder
                Utility.deleteAndCreateDir(new File(ConstantsVar.getScreenRecordingDirName()));
                // The interstitial is posted to run 1500 ms later on the handler of the thread
                // that called loadData.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.interstitialShow(1);
                    }
                }, 1500);
            }
        }catch (NullPointerException e){
            // A "capture" launch without a "filepath" extra makes new File throw a
            // NullPointerException, which ends up here and is only logged.
            e.printStackTrace();
        }
    }

    //=========================================================
//              CHECK PERMISSION USING DIALOG
//=========================================================
    private void showMessageOKCancel(String message) {
        // OK asks for all three permissions again, which leads back to onRequestPermissionsResult;
        // Cancel shows a toast and closes the screen.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(perms, MY_PERMISSIONS_REQUEST_CODE);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utility.ToastMassage("You need to allow access for all permissions");
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Opens the store page for this application's package name through ACTION_VIEW.
     */
    public void Rate(View v) {
        String url = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void openVideoCapture(View v) {
        // pathVideoCapture is only set by loadData, so without it the permissions are asked for
        // again. The camera writes into it through a FileProvider URI, and the result handler
        // reads the video back from the same field.
        if (pathVideoCapture == null) {
            requestPermission();
            return;
        }
        // The authority is the package name plus the file_provider_name string, and it has to
        // match the app's declared provider.
        Uri cameraCaptureUri = FileProvider.getUriForFile(activity, activity.getPackageName() + getResources().getString(R.string.file_provider_name), pathVideoCapture);
        Intent cameraCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The duration cap comes from ConstantsVar.MAXVIDEOLIMIT and is read by the camera app as
        // seconds.
        cameraCapture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, ConstantsVar.MAXVIDEOLIMIT);
        cameraCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraCapture.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureUri);
        startActivityForResult(cameraCapture, CAMERACODE);
    }

    public void selectImageActivity(View view) {
        startActivity(new Intent(activity, SelectImageActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results are handled, so a cancelled camera, picker or capture leaves the
        // screen as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERACODE) {
                // The camera wrote into pathVideoCapture, so the returned data is not read.
                openTrimVideo(pathVideoCapture.toString());
            } else if (requestCode == GALLERYCODE) {
                if (data.getData() != null) {
                    // RealFilePath turns the picked content URI into a file path before trimming.
                    String realFilePath = RealFilePath.getPath(activity, data.getData());
                    openTrimVideo(realFilePath);
                } else {
                    Utility.ToastMassage("Please select again !!!");
                }
            }else if (requestCode == CaptureHelper.CAPTURE_REQUEST_CODE) {
                // Capture results go to CaptureHelper, and the default handling runs when it does
                // not take them. In both cases this screen then closes.
                if (!CaptureHelper.handleActivityResult(this, requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                finish();
            }
        }
    }

    private void openTrimVideo(String s) {

        File file = new File(s);
        // The file has to exist and hold more than 10 bytes; for example, an empty file left by an
        // aborted capture gives the corrupted-video toast instead of opening the trimmer.
        if (file.exists() && file.length() > 10) {
            Intent trimVideo = new Intent(activity, VideoTrimActivity.class);
            trimVideo.putExtra("filepath", s);
            startActivity(trimVideo);
        } else {
            Utility.ToastMassage("Your video is corrupted !!!");
        }
    }

    public void pickFromGallery(View v) {
        Intent intent = new Intent();
        // Picks any video through a chooser, and the result comes back under GALLERYCODE.
        intent.setTypeAndNormalize("video/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Pick Video"), GALLERYCODE);
    }

    public void openHistory(View v) {
        Intent intent = new Intent(activity, GifHistoryActivity.class);
        startActivity(intent);
    }

    public void recordScreen(View view) {
        // Screen capture needs Android Lollipop or later, and older versions get a toast instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CaptureHelper.fireCaptureIntent(MainActivity.this);
        } else {
            Utility.ToastMassage("Your device not supported to record screen !!!");
        }
    }

}
