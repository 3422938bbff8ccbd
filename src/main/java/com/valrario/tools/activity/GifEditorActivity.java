package com.valrario.tools.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.valrario.tools.R;
import com.valrario.tools.model.ImageSelectionModel;
import com.valrario.tools.progress.DonutProgress;
import com.valrario.tools.utility.AdManager;
import com.valrario.tools.utility.ConstantsVar;
import com.valrario.tools.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the photos of "ArrangedImageList", in their order, into one GIF with ffmpeg: each photo is
 * shown for the time chosen on the seekbar and all are fitted into one size. The GIF is saved
 * where VideoTrimActivity saves, added to the history and opened in PlayerActivity.
 */
public class GifEditorActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int GIF_SIZE = 480;
    private ArrayList<ImageSelectionModel> images;
    private Activity activity;
    private FFmpeg ffmpeg;
    private Dialog dialog;
    private DonutProgress donutProgress;
    private TextView durationTextView;
    private int frameMillis;
    private File outputFile;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_editor);
        activity = this;
        AdManager.bannerAds(findViewById(R.id.layout_bannerAds));

        images = (ArrayList<ImageSelectionModel>) getIntent().getExtras().getSerializable("ArrangedImageList");
        Glide.with(activity).load(images.get(0).getImagePath()).into((ImageView) findViewById(R.id.imageview));

        durationTextView = findViewById(R.id.duration_textview);
        SeekBar seekBar = findViewById(R.id.duration_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each step is a tenth of a second: progress 0 shows every photo for 0.1 s.
                frameMillis = (progress + 1) * 100;
                durationTextView.setText(String.format(Locale.US, "%.1f sec per photo", frameMillis / 1000f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar.setProgress(9);

        findViewById(R.id.iv_backpress).setOnClickListener(this);
        findViewById(R.id.btSave).setOnClickListener(this);

        try {
            ffmpeg = FFmpeg.getInstance(activity);
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedExceptionDialog();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedExceptionDialog();
        }
    }

    private void showUnsupportedExceptionDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_backpress:
                finish();
                break;
            case R.id.btSave:
                makeGif();
                break;
        }
    }

    /**
     * One ffmpeg command: every photo is an input looped for frameMillis, fitted and padded into
     * GIF_SIZE square, and the inputs are joined in order.
     */
    private void makeGif() {
        outputFile = new File(ConstantsVar.getParentPath(), ConstantsVar.getSaveDirName());
        Utility.makeDirs(outputFile);
        outputFile = new File(outputFile, System.currentTimeMillis() + ".gif");

        String seconds = String.format(Locale.US, "%.1f", frameMillis / 1000f);
        String fit = "scale=" + GIF_SIZE + ":" + GIF_SIZE + ":force_original_aspect_ratio=decrease,pad=" + GIF_SIZE + ":"
                + GIF_SIZE + ":(ow-iw)/2:(oh-ih)/2,setsar=1";
        List<String> command = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < images.size(); i++) {
            command.addAll(Arrays.asList("-loop", "1", "-t", seconds, "-i", images.get(i).getImagePath().toString()));
            filter.append("[").append(i).append(":v]").append(fit).append("[v").append(i).append("];");
            joined.append("[v").append(i).append("]");
        }
        filter.append(joined).append("concat=n=").append(images.size()).append(":v=1:a=0,fps=10");
        command.addAll(Arrays.asList("-filter_complex", filter.toString(), outputFile.toString()));

        showProgressDialog();
        final long totalMillis = (long) images.size() * frameMillis;
        try {
            ffmpeg.execute(command.toArray(new String[0]), new ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String message) {
                    Matcher matcher = Pattern.compile("time=(\\d+):(\\d+):(\\d+)").matcher(message);
                    if (matcher.find()) {
                        long doneMillis = (Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60
                                + Long.parseLong(matcher.group(3))) * 1000;
                        donutProgress.setProgress((int) (doneMillis * 100 / totalMillis));
                    }
                }

                @Override
                public void onSuccess(String message) {
                    dialog.dismiss();
                    if (outputFile.exists()) {
                        Utility.insertHistory(activity, outputFile);
                        startActivity(new Intent(activity, PlayerActivity.class).putExtra("filepath", outputFile.toString()).putExtra("from", "editor"));
                        finish();
                    } else {
                        Utility.ToastMassage("Something went wrong, Please try again !!!");
                    }
                }

                @Override
                public void onFailure(String message) {
                    dialog.dismiss();
                    Utility.ToastMassage("Something went wrong, Please try again !!!");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            dialog.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    private void showProgressDialog() {
        dialog = new Dialog(activity, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        donutProgress = dialog.findViewById(R.id.progressbar);
        AdManager.bannerAds(dialog.findViewById(R.id.layout_bannerAds));
        dialog.show();
    }
}
