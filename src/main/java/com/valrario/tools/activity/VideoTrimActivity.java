/*
 * Lets the user preview a video, pick a time range and an output size, and convert that range to a
 * GIF with an ffmpeg binary. onCreate reads the video path from the intent, wires up the player,
 * the range slider and the size seek bar, and loads ffmpeg. The player's first prepare fills the
 * duration fields and starts a one-second polling loop that keeps playback inside the range.
 * Saving the whole video goes straight to VideoToGIFTask; a narrower range first goes through
 * TrimmingVideoTask, which cuts a temporary mp4 and hands it on. VideoToGIFTask fills the shared
 * outputFile, size and totalSeconds fields that the ffmpeg callbacks read, and on success the GIF
 * is added to history and opened in PlayerActivity.
 */
package com.valrario.tools.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.valrario.tools.R;
import com.valrario.tools.progress.DonutProgress;
import com.valrario.tools.progress.RoundedHorizontalProgressBar;
import com.valrario.tools.trimmerview.RangeSlider;
import com.valrario.tools.trimmerview.TimeLineView;
import com.valrario.tools.trimmerview.TrimVideoUtils;
import com.valrario.tools.utility.AdManager;
import com.valrario.tools.utility.ConstantsVar;
import com.valrario.tools.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Pattern;

public class VideoTrimActivity extends AppCompatActivity implements View.OnClickListener {
    private VideoView videoView;

    private TextView rangeReachTime;
    private TextView rangeTotalTime;
    private TextView actualReachTime;
    private TextView actualTotalTime;

    private ImageView playBtn;
    private RoundedHorizontalProgressBar mProgressBar;

    /**
     * Range bounds in milliseconds within the video. The end is set to the full duration on the
     * first prepare, and both are recomputed from the slider on every range change.
     */
    private int rangeStartPosition = 0, rangeEndPosition = 0;
    /**
     * Full length in milliseconds. It stays 0 until the first prepare, and the prepare guard
     * relies on that. mTimeVideo is the selected range's length and equals mDuration until the
     * range is narrowed.
     */
    private int mDuration = 0;
    private int mTimeVideo = 0;
    /**
     * Created while the activity is constructed on the main thread, so the polling runnables run
     * there too.
     */
    private Handler handler = new Handler();

    private DonutProgress roundedProgressBarFrames;

    private FFmpeg ffmpeg;
    /**
     * Assigned by showProgressDialog and dismissed by the ffmpeg callbacks or by a failed trim, so
     * one of the show paths must run before conversion starts.
     */
    private Dialog dialog;
    /**
     * Whole seconds of the clip being converted, set by VideoToGIFTask and used as the divisor for
     * the conversion percentage.
     */
    private int totalSeconds;
    private File filePath;
    private File outputFile;
    private Activity activity;
    private TextView resolutionTextView;
    private int videoWidth;
    private int videoHeight;
    /**
     * Defaults that onCreate replaces with sizes scaled from the video's dimensions.
     */
    private int gifWidth = 250;
    private int gifHeight = 300;
    private String TAG = "VideoTrimActivity  ";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity = VideoTrimActivity.this;
        RelativeLayout adLayoutMain = findViewById(R.id.layout_bannerAds);
        AdManager.bannerAds(adLayoutMain);
        Intent intent = getIntent();
        // An intent without the filepath extra passes null here, and the File constructor then
        // throws NullPointerException.
        filePath = new File(intent.getStringExtra("filepath"));
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(activity, Uri.parse(filePath.toString()));
            videoWidth = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            metaRetriever.release();
        } catch (NumberFormatException e) {
            videoWidth = 500;
            videoHeight = 700;
        } catch (IllegalArgumentException e) {
            videoWidth = 500;
            videoHeight = 700;
        } catch (IOException e) {
            e.printStackTrace();
        }

        rangeReachTime = findViewById(R.id.range_reach_time);
        rangeReachTime.setText(Utility.stringForTime(0));

        rangeTotalTime = findViewById(R.id.range_total_time);
        rangeTotalTime.setText(Utility.stringForTime(0));

        playBtn = findViewById(R.id.play_btn);
        playBtn.setOnClickListener(this);

        actualReachTime = findViewById(R.id.actual_reach_time);
        actualReachTime.setText(Utility.stringForTime(0));

        actualTotalTime = findViewById(R.id.actual_total_time);
        actualTotalTime.setText(Utility.stringForTime(0));

        videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(filePath.toString());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // A later prepare, after returning to the screen, keeps the chosen range, the one
                // polling loop and the pause.
                if (mDuration > 0) {
                    return;
                }
                // rangeStartPosition is still 0 at this point, so playback starts from the
                // beginning.
                playVideo();
                mDuration = videoView.getDuration();
                mTimeVideo = videoView.getDuration();
                rangeEndPosition = videoView.getDuration();
                rangeTotalTime.setText(Utility.stringForTime(videoView.getDuration()));
                actualTotalTime.setText(Utility.stringForTime(videoView.getDuration()));
                // The bar counts milliseconds elapsed since the range start.
                mProgressBar.setMax(videoView.getDuration());
                // Starts the single self-rescheduling polling loop. The mDuration guard above
                // keeps later prepares from starting a second one.
                setProgress();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Utility.ToastMassage("Video file not found or not supported !!!");
                finish();
                return true;
            }
        });

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setProgress(0);

        TimeLineView mTimeLineView = findViewById(R.id.timelineview);
        try {
            mTimeLineView.setVideo(Uri.parse(filePath.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        RangeSlider mRangeSlider = findViewById(R.id.range_slider);
        mRangeSlider.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider view, int fromPx, int toPx) {
                // Slider values are treated as parts of 100. With mDuration 60000, fromPx 25 and
                // toPx 50 give 15000 and 30000 ms, and mTimeVideo becomes 15000.
                rangeStartPosition = (int) (mDuration * fromPx / 100L);
                rangeEndPosition = (int) (mDuration * toPx / 100L);
                rangeReachTime.setText(Utility.stringForTime(rangeStartPosition));
                rangeTotalTime.setText(Utility.stringForTime(rangeEndPosition));
                mTimeVideo = rangeEndPosition - rangeStartPosition;
                actualReachTime.setText(Utility.stringForTime(0));
                actualTotalTime.setText(Utility.stringForTime(mTimeVideo));
                videoView.seekTo(rangeStartPosition);
                mProgressBar.setProgress(0);
                // The bar's max is half a second shorter than the range. For a 2000..7000 ms
                // range, mTimeVideo is 5000 and the max is 4500.
                mProgressBar.setMax(mTimeVideo - 500);
            }
        });

        resolutionTextView = findViewById(R.id.resolution_textview);
        SeekBar seekbar = findViewById(R.id.resolution_seekbar);
        seekbar.setProgress(50);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is offset by 10, so the output runs from 10% of the video's size at
                // progress 0 up to past full size at the top. For a 1280x720 video at progress 50
                // of 100, this gives 768X432.
                gifWidth = videoWidth * (progress + 10) / seekBar.getMax();
                gifHeight = videoHeight * (progress + 10) / seekBar.getMax();
                // This text is what the ffmpeg command later reads as the scale value; the gif
                // fields only feed it.
                resolutionTextView.setText(gifWidth + "X" + gifHeight);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Divides by a fixed 100 rather than getMax(). With the default SeekBar max of 100, both
        // give the same starting size.
        gifWidth = videoWidth * (seekbar.getProgress() + 10) / 100;
        gifHeight = videoHeight * (seekbar.getProgress() + 10) / 100;
        resolutionTextView.setText(gifWidth + "X" + gifHeight);

        findViewById(R.id.iv_backpress).setOnClickListener(this);
        findViewById(R.id.btSave).setOnClickListener(this);

        // Loads ffmpeg asynchronously. A load failure or an unsupported device shows a dialog
        // whose only button closes the screen.
        loadFFMpegBinary();
    }

    private void loadFFMpegBinary() {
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
        // Not cancelable, so the screen can only be left through OK, which finishes it.
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .create()
                .show();
    }

    private void playVideo() {
        if (videoView == null || playBtn == null)
            return;

        // Every play restarts from the range start, not from the paused position.
        videoView.seekTo(rangeStartPosition);
        videoView.start();
        playBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
    }

    private void pauseVideo() {
        if (videoView == null || playBtn == null)
            return;
        videoView.pause();
        playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_backpress:
                finish();
                break;
            case R.id.play_btn:
                if (videoView.isPlaying()) {
                    pauseVideo();
                } else {
                    playVideo();
                }
                break;
            case R.id.btSave:
                VideoCutter();
                break;
        }
    }

    private void showProgressDialog() {
        // Posted to the UI thread because the dialog and the progress view it assigns are used
        // later from the ffmpeg callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(activity, R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.progress_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                roundedProgressBarFrames = dialog.findViewById(R.id.progressbar);
                RelativeLayout adLayoutMain = dialog.findViewById(R.id.layout_bannerAds);
                AdManager.bannerAds(adLayoutMain);
                dialog.show();
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void VideoCutter() {
        // Compares whole seconds of the range, so 10.9 seconds counts as 10. The message names the
        // limit plus one, the first length that is rejected.
        if (mTimeVideo / 1000 > ConstantsVar.MAXVIDEOLIMIT) {
            Utility.ToastMassage("You must select less then " + (ConstantsVar.MAXVIDEOLIMIT + 1) + " seconds of video !!!");
        } else {
            // Also whole seconds: 2300..2900 ms gives 2 - 2 = 0 and is rejected, while 2900..3100
            // gives 1 and passes.
            if ((rangeEndPosition / 1000) - (rangeStartPosition / 1000) > 0) {
                pauseVideo();

                // Whole video selected: convert directly, otherwise trim first
                if (mTimeVideo != mDuration) {
                    // This path shows the progress dialog in the task's onPreExecute.
                    new TrimmingVideoTask().execute();
                } else {
                    // Needed here because execFFMPEGVideoToGif dismisses the dialog whatever the
                    // outcome.
                    showProgressDialog();
                    Uri uri = Uri.fromFile(filePath);
                    new VideoToGIFTask(filePath.getAbsolutePath(), uri).execute();
                }
            } else {
                Utility.ToastMassage("You are selecting 0 second of video !!!");
            }
        }
    }

    @Override
    protected void onPause() {
        // Playback is stopped when the screen is left; the polling loop keeps its own schedule.
        pauseVideo();
        handler.removeCallbacksAndMessages(handler);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The screen always comes back paused, and the user restarts playback with the play
        // button.
        pauseVideo();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending runnable, which ends the polling loop so it stops
        // touching the views.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void setProgress() {
        // Runs one second after each call and reschedules itself at the end, so once started it
        // keeps going until the handler is cleared.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoView.isPlaying()) {
                    playBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                    // The second test also stops playback when the position and the range end
                    // format to the same text through Utility.stringForTime. That stops it even
                    // while the position is still just below the end, before the next poll a
                    // second later.
                    if (videoView.getCurrentPosition() >= rangeEndPosition ||
                            Utility.stringForTime(videoView.getCurrentPosition()).equalsIgnoreCase(Utility.stringForTime(rangeEndPosition))) {
                        pauseVideo();
                    }
                    // Progress is measured from the range start and clamped at 0 for positions
                    // before the start.
                    int progress = videoView.getCurrentPosition() - rangeStartPosition;
                    progress = progress < 0 ? 0 : progress;
                    mProgressBar.setProgress(progress);
                    actualReachTime.setText(Utility.stringForTime(progress));
                } else {
                    playBtn.setImageDrawable(getResources().getDrawable(R.drawable.play));
                }
                setProgress();
            }
        }, 1000);

    }

    private void execFFMPEGVideoToGif(String[] complexCommand) {
        try {
            ffmpeg.execute(complexCommand, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(final String message) {
                    // outputFile was set by VideoToGIFTask before this command was started.
                    dialog.dismiss();
                    Intent intent = new Intent(activity, PlayerActivity.class).putExtra("filepath", outputFile.toString()).putExtra("from", "trim");
                    // ffmpeg can report success without writing the file; in that case the user
                    // stays on this screen with a message.
                    if (outputFile.exists()) {
                        Utility.insertHistory(activity, outputFile);
                        startActivity(intent);
                        finish();
                    } else {
                        Utility.ToastMassage("Something went wrong, Please try again !!!");
                    }
                }

                @Override
                public void onProgress(final String message) {
                    // Reads progress from an ffmpeg output line. For "time=00:00:05.40
                    // bitrate=...", the text between "time=" and "bitrate=" with spaces removed is
                    // "00:00:05.40".
                    String timeString = message;
                    Pattern pattern = Pattern.compile("(?<=time=)[\\d]*");
                    Scanner scn = new Scanner(timeString);
                    // Lines without a time= value are skipped.
                    if (scn.findWithinHorizon(pattern, 0) != null) {

                        // Extract the "time=" value from the ffmpeg output line
                        timeString = timeString.substring(timeString.indexOf("time="));
                        timeString = timeString.substring(5, timeString.indexOf("bitrate=")).replace(" ", "");
                        try {
                            Date time = new SimpleDateFormat("HH:mm:ss.SSS").parse(timeString);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(time);

                            // Only hours, minutes and seconds are counted, so 05.40 gives 5. With
                            // totalSeconds 10, the donut shows 50.
                            final double doneSeconds = (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (cal.get(Calendar.MINUTE) * 60) + cal.get(Calendar.SECOND);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    roundedProgressBarFrames.setProgress((int) (doneSeconds * 100 / totalSeconds));
                                }
                            });
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onFailure(String message) {
                    dialog.dismiss();
                    Utility.ToastMassage("Something went wrong, Please try again !!!");
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // The library throws when another command is still running. The dialog is closed so
            // the screen does not stay blocked.
            dialog.dismiss();
            Utility.ToastMassage("Something went wrong, Please try again !!!");
        }
    }

    /**
     * Cuts the selected range on a background thread into a timestamped temporary mp4, then passes
     * that file to VideoToGIFTask.
     */
    @SuppressLint("StaticFieldLeak")
    private class TrimmingVideoTask extends AsyncTask<Void, Void, File> {
        // Placeholder path meaning the trim did not produce a file
        File outFile = new File("abc");

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected File doInBackground(Void... unused) {
            try {
                // The millisecond timestamp name keeps each trim output distinct within the temp
                // directory.
                File dest = new File(ConstantsVar.getSaveTempVideo(), System.currentTimeMillis() + ".mp4");
                Utility.deleteAndCreateDir(dest.getParentFile());
                // The trim works in whole seconds of the range. For example, 2300..7800 ms gives
                // st 2 and en 7, so 2000..7000 ms is trimmed.
                // When en equals st, nothing is trimmed and the placeholder file is returned.
                int st = rangeStartPosition / 1000;
                int en = rangeEndPosition / 1000;

                if (en > st) {
                    // startTrim receives the second-aligned bounds back in milliseconds.
                    outFile = TrimVideoUtils.startTrim(filePath, dest.toString(), st * 1000, en * 1000);
                } else {
                    Utility.ToastMassage("Please try again !!!");
                }
            } catch (IOException e) {
                // On failure outFile keeps its placeholder path, so onPostExecute takes the error
                // branch.
                e.printStackTrace();
            }
            return outFile;
        }

        @Override
        protected void onPostExecute(File outFile) {
            super.onPostExecute(outFile);
            // File.equals compares pathnames, so only a result that still has the placeholder path
            // counts as failure.
            if (outFile.equals(new File("abc"))) {
                dialog.dismiss();
                Utility.ToastMassage("Something went wrong in trim video, please try again later !!!");
            } else {
                Uri uri = Uri.fromFile(outFile);
                // The progress dialog opened in onPreExecute stays up for the conversion.
                new VideoToGIFTask(outFile.getAbsolutePath(), uri).execute();
            }
        }
    }

    /**
     * Gathers what the conversion needs (output path, dimensions, length) off the UI thread, then
     * builds and starts the ffmpeg command on it.
     */
    @SuppressLint("StaticFieldLeak")
    private class VideoToGIFTask extends AsyncTask<Void, Void, Void> {
        private String selectedPath;
        private Uri selectedUri;

        VideoToGIFTask(String selectedPath, Uri selectedUri) {
            this.selectedPath = selectedPath;
            this.selectedUri = selectedUri;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... strings) {
            // The GIF goes into the save directory, named by the current time in milliseconds.
            outputFile = new File(ConstantsVar.getParentPath(), ConstantsVar.getSaveDirName());
            Utility.makeDirs(outputFile);
            outputFile = new File(outputFile.toString(), System.currentTimeMillis() + ".gif");

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(activity, selectedUri);
            try {
                // Reads the dimensions of the clip being converted, which is the temp mp4 after a
                // trim. This overwrites the fields that the size seek bar scales from on its next
                // change.
                videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (NumberFormatException e) {
                videoWidth = 500;
                videoHeight = 700;
            }

            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The cast applies before the division, so a duration of "5400" ms gives 5400 / 1000 =
            // 5 whole seconds.
            totalSeconds = (int) Double.parseDouble(time) / 1000;
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The input is the video or the trimmed clip, the scale value is the displayed size
            // text such as "768X432", and ffmpeg picks the GIF format from the .gif extension of
            // the output.
            String[] complexCommand = {"-i", selectedPath, "-vf", "scale=" + resolutionTextView.getText(), outputFile.toString()};
            // Only a warning; large clips are still converted.
            if (totalSeconds >= 100) {
                Utility.ToastMassage("You have selected large file, It will take more time to convert, So please wait some time !!!");
            }
            Utility.ToastMassage("It may take 10 seconds to starts, Please wait !!!");
            execFFMPEGVideoToGif(complexCommand);
        }
    }
}
