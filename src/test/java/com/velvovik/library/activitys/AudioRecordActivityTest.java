/*
 * Drives the audio recorder screen through a record-and-name cycle over a fake microphone. It
 * checks the MP3 path that comes back and the refusal of a name already in the folder. setUp
 * installs the microphone, grants the recording permission, and starts the activity with the
 * existing names and a root folder. recordAndFinish starts recording, waits for the file, parks
 * the recorder's thread in a read, then taps finish. tearDown releases that thread and waits for
 * the encoder thread before the next test.
 */
package com.velvovik.library.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The recorder as FileListFragment2 opens it, over a microphone that hums at real-time pace. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A 44.1 kHz hum. While held, a read waits: the recorder's thread then sits in a read while
     * the naming dialog is open instead of spinning in its paused loop, which does not see stop().
     */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * volatile so the recorder's thread sees a latch that the test thread sets or clears.
         */
        volatile CountDownLatch hold;
        /**
         * Gains one permit each time a read starts waiting, which tells the test the thread is
         * parked.
         */
        final Semaphore waiting = new Semaphore(0);

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            try {
                // Read into a local once, so release() clearing the field cannot leave the await
                // on null.
                CountDownLatch latch = hold;
                if (latch != null) {
                    waiting.release();
                    latch.await();
                }
                // Sleeps as long as size samples last at 44100 per second, with 1 ms at least; for
                // example, 4410 samples take 100 ms.
                Thread.sleep(Math.max(1, size * 1000L / 44100));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (int i = 0; i < size; i++) {
                // A sine of amplitude 8000 over the sample index, restarting at phase 0 in each
                // buffer.
                data[offset + i] = (short) (8000 * Math.sin(i / 10.0));
            }
            return size;
        }

        void release() {
            CountDownLatch latch = hold;
            // Cleared before the count-down, so reads after release do not wait again.
            hold = null;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    private final Microphone microphone = new Microphone();
    private String root;
    private AudioRecordActivity activity;

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(microphone);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        root = tmp.getRoot().getPath() + "/audio/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordActivity.class);
        // memo.mp3 and notes.txt are the existing names that the duplicate-name test runs into.
        intent.putStringArrayListExtra("extra_audio_filename_list", new ArrayList<>(Arrays.asList("memo.mp3", "notes.txt")));
        intent.putExtra("extra_aduio_root_path", root);
        activity = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup().get();
    }

    /** The MP3 encoder is one per process: the next test starts once this one's has closed its file. */
    @After
    public void tearDown() throws InterruptedException {
        microphone.release();
        // Waits up to 10 s for each thread named DataEncodeThread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DataEncodeThread")) {
                thread.join(10_000);
            }
        }
        ShadowAudioRecord.clearSource();
    }

    /** Start, let the recorder make its file, then finish: the naming dialog. */
    private MaterialDialog recordAndFinish() throws InterruptedException {
        activity.findViewById(R.id.audio_start_iv).performClick();
        File recordDir = new File(root, "record");
        // Idles until the record folder holds exactly one file, meaning recording has started
        // writing.
        Screens.idleUntil(() -> recordDir.list() != null && recordDir.list().length == 1);
        // The latch makes the next read block. tryAcquire gives that read ten seconds to start,
        // and the test fails otherwise.
        microphone.hold = new CountDownLatch(1);
        assertTrue(microphone.waiting.tryAcquire(10, TimeUnit.SECONDS));
        activity.findViewById(R.id.audio_finish_iv).performClick();
        // The naming dialog is the latest dialog shown.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void name(MaterialDialog dialog, String name) {
        ((EditText) dialog.getCustomView().findViewById(R.id.dialog_edit)).setText(name);
        // The positive button submits the name typed into dialog_edit.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void aNamedRecordingComesBackAsAnMp3InTheRootFolder() throws Exception {
        MaterialDialog dialog = recordAndFinish();
        assertTrue(dialog.isShowing());
        name(dialog, "meeting");
        // Lets the recorder's thread leave its read so it can stop, which the encoder waits for
        // before finishing the file.
        microphone.release();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("extra_audio_path");
        assertEquals(new File(root, "meeting.mp3").getPath(), path);
        // The encoder finishes the file once the recorder's thread has stopped: MPEG audio frames.
        Screens.idleUntil(() -> new File(path).length() > 0);
        try (InputStream in = new FileInputStream(path)) {
            // The frame sync: all bits of the first byte and the top three bits of the second.
            assertEquals(0xFF, in.read());
            assertEquals(0xE0, in.read() & 0xE0);
        }
    }

    @Test
    public void aNameAlreadyInTheFolderIsRefusedAndTheDialogStays() throws Exception {
        MaterialDialog dialog = recordAndFinish();
        name(dialog, "memo");

        // The activity stays open, the dialog stays up with the same-name hint visible, and no
        // memo.mp3 is written.
        assertFalse(activity.isFinishing());
        assertTrue(dialog.isShowing());
        TextView hint = (TextView) dialog.getCustomView().findViewById(R.id.dialog_check);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(activity.getString(R.string.same_file_name_exist), hint.getText().toString());
        assertFalse(new File(root, "memo.mp3").exists());

        // A new name on the same dialog then goes through.
        name(dialog, "memo2");
        assertEquals(new File(root, "memo2.mp3").getPath(), shadowOf(activity).getResultIntent().getStringExtra("extra_audio_path"));
    }
}
