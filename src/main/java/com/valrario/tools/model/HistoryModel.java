package com.valrario.tools.model;

import java.io.File;

/**
 * One saved GIF of the history table.
 */
public class HistoryModel {

    private int id;
    private File filePath;

    public HistoryModel(int id, File filePath) {
        this.id = id;
        this.filePath = filePath;
    }

    public int getId() {
        return id;
    }

    public File getFilePath() {
        return filePath;
    }
}
