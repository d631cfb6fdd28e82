/*
 * Records audio to an MP3 file through Mp3Recorder and returns the saved file's path to the
 * caller. One start button cycles through three states: origin, recording and paused; finish and
 * cancel buttons act only once recording has begun. onCreate reads the target directory and the
 * existing file names from the Intent, sets the chronometer to show HH:MM:SS, and passes each
 * block of captured samples to the waveform view. Finishing pauses recording and opens a naming
 * dialog. The dialog rejects empty or duplicate names, renames the recording into the root
 * directory, stops the recorder and sets the result. Cancelling deletes the output and resets to
 * the origin state, leaving the screen goes through an exit confirmation, and onDestroy deletes
 * the recorder's directory.
 */
package com.velvovik.library.activitys;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.library.R;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.Mp3Recorder;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.views.WaveformView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 录音Activity
 */
public class AudioRecordActivity extends ToolbarActivity implements View.OnClickListener{

    private ImageView startButton, finishButton, cancelButton;
    private Chronometer chronometer;
    private WaveformView waveformView;
    private Dialog exitDialog, saveDialog;
    private View positiveButton;
    private Mp3Recorder recorder;

    /**
     * Directory passed in by the caller. The recorder uses it as its base directory, and the save
     * dialog places the renamed file in it.
     */
    private String rootPath = null;
    /**
     * Recorder output captured when the save dialog is confirmed; this is the file renamed to the
     * chosen name.
     */
    private File audioFile;

    /**
     * Replaced by the Intent's list in readIntentExtras. The save dialog compares each chosen name
     * plus ".mp3" against it to reject duplicates.
     */
    private ArrayList<String> filenameList = new ArrayList<>();  //此目录下音频文件名列表

    /**
     * Chronometer base minus the current time at pause, so never positive. resumeRecording adds it
     * back to the current time so the display carries on from where it stopped.
     */
    private long pausedElapsed = 0;
    /**
     * Current step of the cycle ORIGIN -> RECORDING -> PAUSE -> RECORDING. Only onClick and the
     * cancel dialog's confirm callback write it.
     */
    private int recordState = STATE_ORIGIN;
    private static final int STATE_ORIGIN = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_PAUSE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_audio_record);
        setSwipeGestureEnabled(false);
        setupChronometer();
        readIntentExtras();
        setTitle(getString(R.string.audio_record));
        // Buttons are bound only once RECORD_AUDIO is granted. Otherwise
        // onRequestPermissionsResult binds them when request 1221 comes back granted.
        if(TextFormatter.checkPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1221)){
            initViews();
        }

        // Created whatever the permission outcome. Every sample block the recorder delivers is
        // handed to waveformView.setSamples.
        recorder = new Mp3Recorder(new Mp3Recorder.OnDataListener() {
            @Override
            public void onData(short[] data) {
                waveformView.setSamples(data);
            }
        });
    }

    /**
     * Replaces the chronometer's default display with zero-padded HH:MM:SS text, rewritten on
     * every tick.
     */
    private void setupChronometer(){
        chronometer = (Chronometer)findViewById(R.id.audio_chronometer);
        chronometer.setText("00:00:00");
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed milliseconds since the base are split into hours, minutes and seconds.
                // For 3725000 ms: hour 1 leaves 125000, minute 2 leaves 5000, second 5, giving
                // "01:02:05". Hours of 100 or more print with more digits.
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                int hourTemp = (int)(time / 3600000L);
                time = time - 3600000 * hourTemp;
                int minuteTemp = (int)time / 60000;
                time = time - 60000 * minuteTemp;
                int secondTemp = (int)time / 1000;
                String hourStr = "";
                String minuteStr = "";
                String secondStr = "";
                if(hourTemp < 10){
                    hourStr = "0"+hourTemp;
                }else{
                    hourStr = hourTemp+"";
                }

                if(minuteTemp < 10){
                    minuteStr = "0"+minuteTemp;
                }else{
                    minuteStr = minuteTemp+"";
                }

                if(secondTemp < 10){
                    secondStr = "0"+secondTemp;
                }else{
                    secondStr = secondTemp+"";
                }
                chronometer.setText(hourStr+":"+minuteStr+":"+secondStr);
            }
        });
    }

    /**
     * Reads the save directory and the list of existing audio file names from the launching
     * Intent; the save dialog depends on both.
     */
    private void readIntentExtras(){
        Intent intent = getIntent();
        rootPath = intent.getStringExtra("extra_aduio_root_path");
        filenameList = intent.getStringArrayListExtra("extra_audio_filename_list");
    }

    private void initViews(){
        startButton = (ImageView)findViewById(R.id.audio_start_iv);
        finishButton = (ImageView)findViewById(R.id.audio_finish_iv);
        cancelButton = (ImageView)findViewById(R.id.audio_cancel_iv);
        waveformView = (WaveformView)findViewById(R.id.audio_waveformview);
        startButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grant){
        super.onRequestPermissionsResult(requestCode, permissions, grant);
        // Views are bound only for the request code used in onCreate, and only when the first
        // result is granted; a denial leaves the buttons without listeners.
        if (requestCode == 1221 && grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED ){
            initViews();
        }
    }

    @Override
    public void onClick(View view){
        // The start button advances the state machine. Finish and cancel do nothing until a
        // recording has started.
        int id = view.getId();
        if(id == R.id.audio_start_iv){
            if(recordState == STATE_ORIGIN){
                startRecording();
                recordState = STATE_RECORDING;
            }else if(recordState == STATE_RECORDING){
                pauseRecording();
                recordState = STATE_PAUSE;
            }else if(recordState == STATE_PAUSE){
                resumeRecording();
                recordState = STATE_RECORDING;
            }
        }else if(id == R.id.audio_finish_iv){
            // Recording is paused before the naming dialog opens, so nothing is captured while the
            // user types. The state becomes PAUSE even if the dialog is left open, so the start
            // button then resumes.
            if(recordState == STATE_RECORDING || recordState == STATE_PAUSE){
                if(recorder.isRecording()){
                    pauseRecording();
                }
                showSaveDialog();
                recordState = STATE_PAUSE;
            }
        }else if(id == R.id.audio_cancel_iv){
            if(recordState == STATE_RECORDING || recordState == STATE_PAUSE){
                showCancelDialog();
            }
        }
    }

    /**
     * Switches to the pause icon, shows the waveform and starts the recorder in rootPath. An
     * IOException from start is only printed, and the chronometer starts from now either way.
     */
    private void startRecording(){
        startButton.setImageResource(R.drawable.ic_audio_pause);
        waveformView.setVisibility(View.VISIBLE);
        recorder.setBaseDir(rootPath);
        try{
            recorder.start();
        }catch(IOException e){
            e.printStackTrace();
        }
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    private void pauseRecording(){
        if(recorder != null){
            // Stores base minus now, the negative elapsed time: with the base at 1000 and now at
            // 6000, pausedElapsed is -5000.
            pausedElapsed = chronometer.getBase() - SystemClock.elapsedRealtime();
            chronometer.stop();
            startButton.setImageResource(R.drawable.ic_audio_play);
            recorder.pause();
        }
    }

    /**
     * Opens a dialog prefilled with the recorder's file name. Auto-dismiss is off, so the dialog
     * stays open and shows errors inline in desTv until a valid, unused name is accepted.
     */
    private void showSaveDialog(){
        final View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_edit_with_check, null);
        final EditText fileNameEt = (EditText)dialogView.findViewById(R.id.dialog_edit);
        fileNameEt.setText(recorder.getFileName());
        fileNameEt.setSelection(recorder.getFileName().length());
        final TextView desTv = (TextView)dialogView.findViewById(R.id.dialog_check);

        DialogBuilder b = DialogBuilder.with(this);
        b.setTitle(getString(R.string.name_file));
        b.setView(dialogView);
        b.setAutoDismiss(false);

        b.setNegativeCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        b.setPositiveCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                // Captures the recorder's current output file before it is renamed.
                if (recorder.getOutputFile()!=null) {
                    audioFile = recorder.getOutputFile();
                }

                String typedName = fileNameEt.getText().toString().trim();

                // An empty name shows an inline error and returns, keeping the dialog open and the
                // recording paused.
                if(TextUtils.isEmpty(typedName.trim())){
                    desTv.setVisibility(View.VISIBLE);
                    desTv.setText(R.string.name_invalid_file_name);
                    return;
                }

                // ".mp3" is always appended, so the duplicate check compares full file names. For
                // example, typing "memo" matches an existing "memo.mp3".
                String newFileName = typedName+".mp3";

                int count = filenameList.size();

                for (int i=0;i<count;i++) {
                    if(filenameList.get(i).equals(newFileName)){
                        desTv.setVisibility(View.VISIBLE);
                        desTv.setText(R.string.same_file_name_exist);
                        return;
                    }
                }

                File baseDirFile = new File(rootPath);
                File newFile = new File(baseDirFile,newFileName);
                // The rename runs only when the root directory and the recorded file both exist.
                // If it does not succeed, an inline error is shown and the dialog stays open.
                boolean renamed = false;
                if(!TextUtils.isEmpty(typedName) && audioFile != null && baseDirFile.exists() && audioFile.exists()){
                    renamed = audioFile.renameTo(newFile);
                }
                if(!renamed){
                    desTv.setVisibility(View.VISIBLE);
                    desTv.setText(R.string.name_invalid_file_name);
                    return;
                }

                // The recorder is stopped only after the rename. The new path then goes back to
                // the caller as extra_audio_path with RESULT_OK.
                recorder.stop();

                Intent intent = new Intent();
                intent.putExtra("extra_audio_path", newFile.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        b.setAutoDismiss(false);
        b.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button can only be fetched once the dialog is showing, so the text
                // watcher that enables and disables it is attached here.
                positiveButton = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                fileNameEt.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every edit re-checks the name. Spaces or special characters get the
                        // first message, and other invalid names get the second. The hint shows,
                        // and the positive button is disabled, whenever a check fails or the
                        // trimmed text is empty.
                        boolean nameContainSpace = TextFormatter.containsSpace(s.toString());
                        boolean containSpecialChar = TextFormatter.containsSpecialChar(s);
                        boolean isInvalidName = TextFormatter.isInvalidName(s.toString());
                        if(nameContainSpace || containSpecialChar){
                            desTv.setText(R.string.tip_name_contain_special_char);
                        }else{
                            if(isInvalidName){
                                desTv.setText(R.string.name_invalid_file_name);
                            }
                        }
                        desTv.setVisibility(nameContainSpace || isInvalidName ||containSpecialChar ? View.VISIBLE : View.GONE);
                        positiveButton.setEnabled(!nameContainSpace && !containSpecialChar && !TextUtils.isEmpty(s.toString().trim()) && !isInvalidName && s.length() > 0);
                    }
                    public void afterTextChanged(Editable s) {}
                    public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
                });
            }
        });

        saveDialog = b.create();
        saveDialog.show();
        // Opens the soft keyboard on the name field right after the dialog is shown.
        TextFormatter.showSoftInput(this,fileNameEt);
    }

    private void resumeRecording(){
        // Adding the negative offset puts the base in the past by the recorded time. If paused at
        // 5000 ms elapsed and resumed when now is 20000, the base becomes 15000 and the display
        // continues from 00:00:05.
        chronometer.setBase(SystemClock.elapsedRealtime()+pausedElapsed);
        chronometer.start();
        startButton.setImageResource(R.drawable.ic_audio_pause);
        recorder.resume();
    }

    /**
     * On confirm, deletes the recorder's output file and stops the recorder. It then resets the
     * icon, chronometer, waveform and state to ORIGIN, so the next press of start begins a new
     * recording.
     */
    private void showCancelDialog(){
        if(recordState == STATE_RECORDING ||recordState == STATE_PAUSE){
            DialogBuilder b = DialogBuilder.with(this);
            b.setTitle(getString(R.string.tip));
            b.setMessage(getString(R.string.audio_dialog_message_cancel));
            b.setPositiveCallback(new DialogBuilder.ButtonCallback() {
                @Override
                public void onClick(DialogInterface dialogInterface) {
                    final File outputFile = recorder.getOutputFile();
                    if(outputFile != null){
                        TextFormatter.deletePath(outputFile.getAbsolutePath());
                    }
                    startButton.setImageResource(R.drawable.ic_audio_play);
                    chronometer.stop();
                    chronometer.setText("00:00:00");
                    recorder.stop();
                    recordState = STATE_ORIGIN;
                    waveformView.setVisibility(View.GONE);
                }
            });
            b.setNegativeCallback(new DialogBuilder.ButtonCallback() {
                @Override
                public void onClick(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                }
            });
            b.create().show();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The toolbar home button behaves like onBackPressed: it asks for confirmation whenever a
        // recorder exists.
        switch(item.getItemId()){
            case android.R.id.home:
                if(recorder != null){
                    showExitDialog();
                }else{
                    finish();
                }
                break;
        }

        return true;
    }

    /**
     * Confirming stops the chronometer and the recorder before finishing. Declining only dismisses
     * the dialog and marks the waveform view activated.
     */
    private void showExitDialog(){
        DialogBuilder b = DialogBuilder.with(this);
        b.setTitle(getString(R.string.tip));
        b.setMessage(getString(R.string.audio_dialog_message_exit));
        b.setPositiveCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialogInterface) {
                chronometer.stop();
                recorder.stop();
                finish();
            }
        }).setNegativeCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialogInterface) {
                if(waveformView != null && !waveformView.isActivated()){
                    waveformView.setActivated(true);
                }
                dialogInterface.dismiss();
            }
        });
        exitDialog = b.create();
        exitDialog.show();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Deletes the directory reported by recorder.getDirPath once the activity is destroyed,
        // when that path is not null.
        recorder.stop();
        String dirPath = recorder.getDirPath();
        if(dirPath != null){
            TextFormatter.deletePath(dirPath);
        }
    }

    @Override
    public void onBackPressed(){
        // Back goes through the same exit confirmation as the toolbar home button.
        if(recorder != null){
            showExitDialog();
        }else{
            super.onBackPressed();
        }
    }
}
