package com.valrario.tools.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valrario.tools.model.HistoryModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The history of saved GIFs: one row per file, listed newest first.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "gif_history.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_HISTORY = "history";
    private static final String KEY_ID = "id";
    private static final String KEY_FILE_PATH = "file_path";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_FILE_PATH + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        onCreate(db);
    }

    public void insertHistory(File file) {
        ContentValues values = new ContentValues();
        values.put(KEY_FILE_PATH, file.getAbsolutePath());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_HISTORY, null, values);
        db.close();
    }

    public List<HistoryModel> getHistory() {
        List<HistoryModel> historyModels = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_HISTORY, new String[]{KEY_ID, KEY_FILE_PATH}, null, null, null, null, KEY_ID + " DESC");
        while (cursor.moveToNext()) {
            historyModels.add(new HistoryModel(cursor.getInt(0), new File(cursor.getString(1))));
        }
        cursor.close();
        db.close();
        return historyModels;
    }

    public void deleteHistory(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_HISTORY, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }
}
