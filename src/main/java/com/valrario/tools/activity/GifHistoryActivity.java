/*
 * Shows the GIFs stored in the database history as a vertical list, or a message view when there
 * are none. onCreate reads the history once into historyModelList, and the inner adapter draws
 * every row from that same list. Each row decodes its file into an animated background, shows the
 * file name, and wires delete, share and open actions. Delete removes the database row by id and
 * then the list entry, which keeps the list and the database in step, and it hides the list when
 * the last entry goes. Tapping a row opens PlayerActivity with the file path and a "from" value of
 * "history".
 */
package com.valrario.tools.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrario.tools.R;
import com.valrario.tools.database.DatabaseHandler;
import com.valrario.tools.model.HistoryModel;
import com.valrario.tools.utility.AdManager;
import com.valrario.tools.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifHistoryActivity extends AppCompatActivity {

    /**
     * Kept as the context for the rows, dialogs, FileProvider lookups and intents built inside the
     * inner classes.
     */
    private Activity activity;
    private DatabaseHandler databaseHandler;
    /**
     * Loaded once in onCreate and not reloaded here; the adapter counts, binds and deletes through
     * it, so each row position is an index into this list.
     */
    private List<HistoryModel> historyModelList;
    private RecyclerView recyclerView;
    private TextView errorTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        activity = this;

        AdManager.bannerAds(findViewById(R.id.layout_bannerAds));
        AdManager.interstitialShow(3);

        errorTextView = findViewById(R.id.textview);
        recyclerView = findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        databaseHandler = new DatabaseHandler(activity);
        historyModelList = databaseHandler.getHistory();

        // An empty history shows the message view and leaves the list without an adapter;
        // otherwise the list is shown with a new adapter.
        if(historyModelList.size() > 0){
            errorTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            GifHistoryAdapter gifHistoryAdapter = new GifHistoryAdapter();
            recyclerView.setAdapter(gifHistoryAdapter);
        }else {
            errorTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        ImageView iv_backpress = findViewById(R.id.iv_backpress);
        iv_backpress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Binds rows from historyModelList; every listener keeps the row's position from bind time and
     * looks the entry up again in historyModelList when clicked.
     */
    private class GifHistoryAdapter extends RecyclerView.Adapter<GifHistoryAdapter.SubAdapter> {
        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public SubAdapter onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_history, null);
            return new SubAdapter(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SubAdapter subAdapter, @SuppressLint("RecyclerView") final int i) {

            try {
                // The file is decoded straight into a GifDrawable used as the view's background.
                // If that throws an IOException the same decode is tried once more, and a second
                // failure falls back to the loading image, so an unreadable file still gets a row.
                GifDrawable gifDrawable = new GifDrawable(historyModelList.get(i).getFilePath());
                subAdapter.gifImageView.setBackground(gifDrawable);
            } catch (IOException e) {
                try {
                    GifDrawable gifDrawable = new GifDrawable(historyModelList.get(i).getFilePath());
                    subAdapter.gifImageView.setBackground(gifDrawable);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    subAdapter.gifImageView.setBackgroundResource(R.mipmap.loading);
                }
            }

            // The row title is the bare file name; for example, a path ending in /gifs/a1.gif
            // shows a1.gif.
            String name = historyModelList.get(i).getFilePath().getName();
            subAdapter.textView.setText(name);

            subAdapter.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDeleteDialog(i);
                }
            });

            subAdapter.share.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(View v) {
                    // The file is checked when the button is clicked, not when the row is bound,
                    // so a file removed after binding gives the toast instead of a share.
                    File file = historyModelList.get(i).getFilePath();
                    if (file.exists()) {
                        // The authority is the package name plus the file_provider_name string,
                        // and it has to match the provider declared for this app, or getUriForFile
                        // throws.
                        Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + getResources().getString(R.string.file_provider_name), file);
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.setType("image/" + Utility.getFileExtension(file));
                        // Lets the receiving app read the content URI without holding a storage
                        // permission of its own.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.putExtra(Intent.EXTRA_SUBJECT, "Download " + getResources().getString(R.string.app_name) + " Application");
                        share.putExtra(Intent.EXTRA_TEXT, "Download amazing application to create " + getResources().getString(R.string.app_name).toLowerCase() + " :\nhttp://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        share.setType("image/*");
                        activity.startActivity(Intent.createChooser(share, "Share with..."));

                    } else {
                        Utility.ToastMassage("Share after some time !!!");
                    }
                }
            });

            subAdapter.parentRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, PlayerActivity.class);
                    intent.putExtra("filepath", historyModelList.get(i).getFilePath().toString());
                    intent.putExtra("from", "history");
                    startActivity(intent);
                }
            });

        }


        /**
         * Asks for confirmation. On Yes it deletes the database row whose id is read from
         * historyModelList at index i, then removes that entry; the id has to be read before the
         * removal, or it would belong to the next entry.
         */
        private void openDeleteDialog(final int i) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Are you sure, You wanted to delete ?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    databaseHandler.deleteHistory(historyModelList.get(i).getId());
                    historyModelList.remove(i);

                    // notifyItemRemoved animates the gap, and notifyDataSetChanged then rebinds
                    // every row, which refreshes the position held by each row's listeners. For
                    // example, after row 0 of three is deleted, the old row 1 is rebound with i =
                    // 0.
                    notifyItemRemoved(i);
                    notifyItemRangeChanged(i, historyModelList.size());
                    notifyDataSetChanged();
                    // Deleting the last entry switches the screen back to the empty-history
                    // message.
                    if (historyModelList.size() == 0) {
                        errorTextView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }


        @Override
        public int getItemCount() {
            return historyModelList.size();
        }

        /**
         * Holds the views of one item_history row, looked up once when the row is created.
         */
        class SubAdapter extends RecyclerView.ViewHolder {
            GifImageView gifImageView;
            TextView textView;
            ImageView delete, share;
            RelativeLayout parentRelativeLayout;

            SubAdapter(@NonNull View itemView) {
                super(itemView);
                parentRelativeLayout = itemView.findViewById(R.id.parent_rl);
                gifImageView = itemView.findViewById(R.id.gifImageView);
                textView = itemView.findViewById(R.id.name);
                delete = itemView.findViewById(R.id.delete);
                share = itemView.findViewById(R.id.share);
            }
        }
    }


}
