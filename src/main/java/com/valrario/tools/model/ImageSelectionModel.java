package com.valrario.tools.model;

import java.io.File;
import java.io.Serializable;

/**
 * One folder (item type 1, with its cover image) or one image (item type 2) of the photo picker.
 */
public class ImageSelectionModel implements Serializable {

    private File imagePath;
    private int itemType;
    private String folderImage;

    public ImageSelectionModel() {
    }

    public ImageSelectionModel(ImageSelectionModel model) {
        this.imagePath = model.imagePath;
        this.itemType = model.itemType;
        this.folderImage = model.folderImage;
    }

    public File getImagePath() {
        return imagePath;
    }

    public void setImagePath(File imagePath) {
        this.imagePath = imagePath;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getFolderImage() {
        return folderImage;
    }

    public void setFolderImage(String folderImage) {
        this.folderImage = folderImage;
    }
}
