/*
 * A blank board to draw on with a finger, opened from the chat's "+" panel. Clear wipes the board.
 * Send saves the drawing as a PNG in the app's cache and hands its path to the open chat, which is
 * brought back by the singleTask DialogMessageActivity and sends it as an image.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.velvovik.cloud.R;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DrawingBoardActivity extends ToolbarActivity {

    private static final int MENU_CLEAR = Menu.FIRST;
    private static final int MENU_SEND = Menu.FIRST + 1;

    private BoardView boardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_board);
        setTitle(R.string.scr_title_drawing_board);
        // Swiping from the edge would draw, not close the screen.
        setSwipeGestureEnabled(false);
        boardView = (BoardView) findViewById(R.id.drawing_board_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CLEAR, 0, R.string.scr_menu_clear);
        menu.add(Menu.NONE, MENU_SEND, 1, R.string.scr_menu_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CLEAR:
                boardView.clear();
                return true;
            case MENU_SEND:
                send();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void send() {
        if (boardView.isEmpty()) {
            ToastUtils.show(R.string.scr_tip_drawing_empty);
            return;
        }
        File file = new File(getCacheDir(), "drawing_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boardView.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AppLog.logError("DrawingBoardActivity", "save drawing: " + e.getMessage());
            ToastUtils.show(R.string.scr_tip_drawing_save_failed);
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        Intent intent = new Intent(this, DialogMessageActivity.class);
        // A drawing is sent as drawn, without compression.
        intent.putExtra("is_compress_upload", false);
        intent.putExtra("dialog_message_upload_localpaths", paths);
        startActivity(intent);
        finish();
    }

    /**
     * The board: each finger stroke becomes a path drawn in black over the white background.
     */
    public static class BoardView extends View {
        private final ArrayList<Path> strokes = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Path currentStroke;

        public BoardView(Context context) {
            this(context, null);
        }

        public BoardView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Path stroke : strokes) {
                canvas.drawPath(stroke, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    currentStroke = new Path();
                    currentStroke.moveTo(x, y);
                    // A tap without moving still leaves a dot.
                    currentStroke.lineTo(x + 0.1f, y);
                    strokes.add(currentStroke);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (currentStroke != null) {
                        currentStroke.lineTo(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    currentStroke = null;
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        public void clear() {
            strokes.clear();
            currentStroke = null;
            invalidate();
        }

        public boolean isEmpty() {
            return strokes.isEmpty();
        }

        /**
         * The board as a bitmap of its size, white behind the strokes.
         */
        public Bitmap toBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            for (Path stroke : strokes) {
                canvas.drawPath(stroke, paint);
            }
            return bitmap;
        }
    }
}
