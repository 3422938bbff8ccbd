/*
 * Static helpers used across screens: toasts on the main thread, emptying and creating folders,
 * file extensions, time labels, history records and the rating dialog.
 */
package com.valrario.tools.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valrario.tools.R;
import com.valrario.tools.database.DatabaseHandler;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class Utility {

    /**
     * Shows a short toast. Background tasks call it too, so off the main thread it is posted there.
     */
    public static void ToastMassage(final String message) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // Uses the context saved by MyAppClass, so it needs MyAppClass.onCreate to have
                // run.
                Toast.makeText(MyAppClass.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };
        // Comparing loopers tells whether this thread is the main one; any other thread posts the
        // toast to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * Removes the folder with its contents and makes it again, empty.
     */
    public static void deleteAndCreateDir(File dir) {
        // Deletes depth-first, children before parents, because File.delete fails on a folder that
        // still has contents.
        delete(dir);
        // mkdirs also creates any missing parent folders.
        dir.mkdirs();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result is ignored, so items that cannot be deleted stay behind without notice.
        file.delete();
    }

    public static void makeDirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * The extension without the dot, "gif" for "a.gif"; empty when the name has none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts. Examples: "a.tar.gz" gives "gz", ".hidden"
        // gives "hidden", and "a." gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour on.
     */
    public static String stringForTime(int timeMs) {
        // Integer division drops the milliseconds. Example: 3725999 ms is 3725 s, which gives 1
        // hour, 2 minutes and 5 seconds, "1:02:05"; 65000 ms gives "01:05".
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device's locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static void insertHistory(Context context, File file) {
        // Opens a new DatabaseHandler on each call.
        new DatabaseHandler(context).insertHistory(file);
    }

    /**
     * Asks the user to rate the app: Rate opens the store page, Exit finishes the activity.
     */
    public static void displayRatingDialogue(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("Do you like " + activity.getString(R.string.app_name) + "? Please rate us.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // Builds the store page address from this app's package name.
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                        activity.startActivity(i);
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .create()
                .show();
    }
}
