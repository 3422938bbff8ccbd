/*
 * Scans external storage for folders that directly contain .png, .jpeg or .jpg files and publishes
 * them through ConstantsVar. Each folder becomes an ImageSelectionModel in filesFolders, with its
 * newest image as thumbnail, and its image list, newest first, goes into hashMap under the same
 * File. onPreExecute clears both collections and shows a blocking dialog, and doInBackground walks
 * the tree from strings[0], plus primary storage when ConstantsVar.sdCard is set. onPostExecute
 * then adds the primary storage root, sorts by name, dismisses the dialog and sends message 100,
 * so the collections are complete only once the handler gets it.
 */
package com.valrario.tools.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.valrario.tools.model.ImageSelectionModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * strings[0] is the root path to scan. The result is always null, since completion is reported
 * through the Handler instead.
 */
public class GetAllImages extends AsyncTask<String, String, String> {
    private ProgressDialog dialog;
    private Handler handler;
    private Activity activity;

    public GetAllImages(Handler handler, Activity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Both shared collections are emptied on the UI thread before the scan, so a repeated run
        // does not append to earlier results.
        ConstantsVar.filesFolders.clear();
        ConstantsVar.hashMap.clear();
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Please Wait!");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            // Scans the folders below strings[0]. When sdCard is set, the block below also lists
            // image files lying directly in strings[0] and then scans primary storage as well.
            getAllFileFolder(strings[0]);

            if (ConstantsVar.sdCard) {
                File dir = new File(strings[0]);
                File[] listFile = dir.listFiles();
                List<File> imageFile = new ArrayList<>();

                for (File aListFile : listFile) {
                    if (!aListFile.isDirectory() && checkExtension(aListFile)) {
                        imageFile.add(aListFile);
                    }
                }

                if (imageFile.size() != 0) {
                    Collections.sort(imageFile, new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            // Comparing f2 to f1 sorts newest first, so index 0 is the most
                            // recently modified image, used as the folder thumbnail.
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        }
                    });
                    // The key is a display path, not a real directory: "/storage/ABCD-1234" splits
                    // into ["", "storage", "ABCD-1234"], and replacing element 2 yields
                    // "/storage/External". Element 2 must exist, and replace swaps every
                    // occurrence of it in the path.
                    String[] totalPath = strings[0].split("/");
                    String currentPath = strings[0].replace(totalPath[2], "External");
                    File file = new File(currentPath);
                    ImageSelectionModel imageSelectionModel = new ImageSelectionModel();
                    imageSelectionModel.setImagePath(file);
                    imageSelectionModel.setItemType(1);
                    imageSelectionModel.setFolderImage(imageFile.get(0).toString());
                    // Arrays.asList is backed by listFile, so this sorts the array itself.
                    Collections.sort(Arrays.asList(listFile), new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        }
                    });
                    ConstantsVar.filesFolders.add(imageSelectionModel);
                    ConstantsVar.hashMap.put(file, imageFile);
                    // Cleared only when the root held images; otherwise the flag stays set for the
                    // next run.
                    ConstantsVar.sdCard = false;
                }
                // Primary storage is scanned after the card, so its folders follow in filesFolders
                // until onPostExecute sorts by name.
                getAllFileFolder(Environment.getExternalStorageDirectory().toString());
            }

        } catch (Exception ie) {
            ie.printStackTrace();
        }

        return null;
    }

    /**
     * Looks two levels down. For each visible directory X under path, a child directory holding an
     * image is listed and then scanned recursively, while image files lying in X itself list X.
     * Names starting with ".", "Android" or "com." are skipped, and so is a directory whose
     * listFiles returns null. Called with the storage root, /DCIM/Camera/a.jpg lists Camera
     * through the first branch, and /Pictures/b.png lists Pictures through the else branch. Images
     * lying directly in path are not listed here.
     */
    private void getAllFileFolder(String path) {
        File getDir = new File(path);
        File[] listDir = getDir.listFiles();
        if (listDir == null) return;

        for (File aListDir : listDir) {
            if (aListDir.isDirectory() && !aListDir.getName().startsWith(".") &&
                    !aListDir.getName().startsWith("Android") && !aListDir.getName().startsWith
                    ("com.")) {

                File[] getAllFolder = aListDir.listFiles();
                if (getAllFolder == null) continue;
                // Keeps X from being added once per image file it holds; it starts false for each
                // X.
                boolean listed = false;
                for (File aGetAllFolder : getAllFolder) {

                    if (aGetAllFolder.isDirectory() && !aGetAllFolder.getName().startsWith(".") &&
                            !aGetAllFolder.getName().startsWith("Android")
                            && !aGetAllFolder.getName().startsWith("com.")) {

                        File[] filter = aGetAllFolder.listFiles();
                        if (filter == null) continue;
                        // The first visible image in the child triggers listing, and the break
                        // below stops the loop so the child is added once.
                        for (File aFilter : filter) {
                            if (!aFilter.getName().startsWith(".")) {
                                if (checkExtension(aFilter)) {
                                    List<File> imageFile = new ArrayList<>();
                                    for (File aFile : filter) {
                                        if (!aFile.isDirectory() && !aFile.getName().startsWith(".")) {
                                            if (checkExtension(aFile)) {
                                                imageFile.add(aFile);
                                            }
                                        }
                                    }

                                    Collections.sort(imageFile, new Comparator<File>() {
                                        public int compare(File f1, File f2) {
                                            return Long.valueOf(f2.lastModified()).compareTo
                                                    (f1.lastModified());
                                        }
                                    });
                                    ImageSelectionModel imageSelectionModel = new ImageSelectionModel();
                                    imageSelectionModel.setItemType(1);
                                    imageSelectionModel.setImagePath(aGetAllFolder);
                                    imageSelectionModel.setFolderImage(imageFile.get(0).toString());
                                    ConstantsVar.filesFolders.add(imageSelectionModel);
                                    ConstantsVar.hashMap.put(aGetAllFolder, imageFile);
                                    // Recursing with the child as path applies the same two-level
                                    // scan below it, only for children that hold images.
                                    getAllFileFolder(aGetAllFolder.toString());
                                    break;
                                }
                            }
                        }
                    } else {
                        // Reached for plain files and for directories the filter above rejected;
                        // the extension check picks out image files.
                        if (!aGetAllFolder.getName().startsWith(".") && !listed)
                            if (checkExtension(aGetAllFolder)) {
                                List<File> imageFile = new ArrayList<>();
                                for (File aGetAllFolder1 : getAllFolder) {
                                    if (!aGetAllFolder1.isDirectory() && !aGetAllFolder1.getName
                                            ().startsWith(".")) {
                                        if (checkExtension(aGetAllFolder1)) {
                                            imageFile.add(aGetAllFolder1);
                                        }
                                    }
                                }

                                Collections.sort(imageFile, new Comparator<File>() {
                                    public int compare(File f1, File f2) {
                                        return Long.valueOf(f2.lastModified()).compareTo(f1
                                                .lastModified());
                                    }
                                });

                                ImageSelectionModel imageSelectionModel = new ImageSelectionModel();
                                imageSelectionModel.setItemType(1);
                                imageSelectionModel.setImagePath(aListDir);
                                imageSelectionModel.setFolderImage(imageFile.get(0).toString());
                                ConstantsVar.filesFolders.add(imageSelectionModel);
                                ConstantsVar.hashMap.put(aListDir, imageFile);
                                // aListDir is listed once; its later children are still visited,
                                // so its subfolders are scanned too.
                                listed = true;
                            }
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String s) {
        try {

            File dir = new File(Environment.getExternalStorageDirectory().toString());
            File[] listFile =dir.listFiles();
            // A null listing is treated as empty, so the sort, dismissal and message still happen.
            if (listFile == null) listFile = new File[0];
            List<File> imageFile = new ArrayList<>();

            for (File aListFile : listFile) {
                if (!aListFile.isDirectory() && checkExtension(aListFile)) {
                    imageFile.add(aListFile);
                }
            }

            if (imageFile.size() != 0) {
                Collections.sort(imageFile, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });

                String currentPath = Environment.getExternalStorageDirectory().toString();
                // Builds a display name only: "/storage/emulated/0" becomes
                // "/storage/emulated/Internal", whose getName is "Internal". replace changes every
                // "0" in the path, not just the last segment.
                currentPath = currentPath.replace("0", "Internal");
                File file = new File(currentPath);
                ImageSelectionModel imageSelectionModel = new ImageSelectionModel();
                imageSelectionModel.setImagePath(file);
                imageSelectionModel.setItemType(1);
                imageSelectionModel.setFolderImage(imageFile.get(0).toString());
                Collections.sort(Arrays.asList(listFile), new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });
                ConstantsVar.filesFolders.add(imageSelectionModel);
                ConstantsVar.hashMap.put(file, imageFile);
            }

            // Sorts all entries by folder name ignoring case, so "camera" comes before "Download";
            // the two roots sort as "External" and "Internal".
            Collections.sort(ConstantsVar.filesFolders, new Comparator<ImageSelectionModel>() {
                @Override
                public int compare(ImageSelectionModel imageSelectionModel1, ImageSelectionModel imageSelectionModel2) {
                    return imageSelectionModel1.getImagePath()
                            .getName().toLowerCase().compareTo(imageSelectionModel2.getImagePath()
                            .getName().toLowerCase());
                }
            });

            dialog.dismiss();

            Message message = new Message();
            // Sent only after both shared collections have been filled.
            message.what = 100;
            handler.sendMessage(message);
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Ignores case, so names ending in ".JPG" or ".PNG" are matched too.
     */
    private boolean checkExtension(File file) {
        return (file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpeg")
                || file.getName().toLowerCase().endsWith(".jpg"));
    }
}
