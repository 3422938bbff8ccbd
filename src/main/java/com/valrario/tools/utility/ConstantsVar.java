/*
 * Holds app-wide constants and mutable static state. This covers the notification channel id and
 * name taken from the package name, the folder list and folder-to-images map that GetAllImages
 * fills, and the sdCard flag that makes that scan include an extra root. The getters return
 * directories under the app's external files directory, except getSaveDirName, which returns the
 * app name string.
 */
package com.valrario.tools.utility;

import android.os.Environment;

import com.valrario.tools.R;
import com.valrario.tools.model.ImageSelectionModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConstantsVar {
    /**
     * Evaluated when the class is first loaded, so MyAppClass must already hold its context by
     * then.
     */
    public static final String ANDROID_CHANNEL_ID = MyAppClass.getContext().getPackageName();
    public static final String ANDROID_CHANNEL_NAME = MyAppClass.getContext().getPackageName() + "ANDROID_CHANNEL";
    public static ArrayList<ImageSelectionModel> filesFolders = new ArrayList<>();
    public static int MAXVIDEOLIMIT = 20;
    public static ArrayList<ImageSelectionModel> filesImages = new ArrayList<>();
    public static HashMap<File, List<File>> hashMap = new HashMap<>();

    public static boolean sdCard = false;

    public static String getParentPath() {
        return Environment.getExternalStorageDirectory().toString();
    }

    public static String getCameraCaptureDirName() {
        return MyAppClass.getContext().getExternalFilesDir("/.camera").toString();
    }

    public static String getScreenRecordingDirName() {
        return MyAppClass.getContext().getExternalFilesDir("/.screen_record").toString();
    }

    public static String getSaveDirName() {
        return MyAppClass.getContext().getResources().getString(R.string.app_name);
    }
    public static String getSaveTempVideo() {
        return MyAppClass.getContext().getExternalFilesDir("/.tempvideo").toString();
    }
    public static String getSaveTempImage() {
        return MyAppClass.getContext().getExternalFilesDir("/.tempimage").toString();
    }
}
