/*
 * Stand-in for LockPatternView of android-lockpattern (haibison.android.lockpattern.widget): a 3x3
 * grid of dots on which the user draws a pattern with one finger. Touches become an ordered list of
 * cells (a dot passed over on a straight line between two chosen dots is added too), reported to
 * an OnPatternListener; the view draws the dots and the path in the current display mode, and can
 * replay a given pattern (Animate).
 * Written for this project from its callers; only the members the app uses.
 */
package haibison.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LockPatternView extends View {

    /** The grid is 3 by 3. */
    public static final int MATRIX_WIDTH = 3;
    public static final int MATRIX_SIZE = MATRIX_WIDTH * MATRIX_WIDTH;

    /** One dot of the grid, by row and column (0 to 2). Instances are shared: compare with ==. */
    public static final class Cell implements Parcelable {

        private static final Cell[] CELLS = new Cell[MATRIX_SIZE];

        static {
            for (int i = 0; i < MATRIX_SIZE; i++) {
                CELLS[i] = new Cell(i / MATRIX_WIDTH, i % MATRIX_WIDTH);
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            if (row < 0 || row >= MATRIX_WIDTH || column < 0 || column >= MATRIX_WIDTH) {
                throw new IllegalArgumentException("row and column must be 0 to 2: " + row + ", " + column);
            }
            return CELLS[row * MATRIX_WIDTH + column];
        }

        /** The cell of an id, row * 3 + column. */
        public static Cell of(int id) {
            if (id < 0 || id >= MATRIX_SIZE) {
                throw new IllegalArgumentException("id must be 0 to 8: " + id);
            }
            return CELLS[id];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public int getId() {
            return row * MATRIX_WIDTH + column;
        }

        @Override
        public String toString() {
            return "(ROW=" + row + ",COL=" + column + ")";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(row);
            dest.writeInt(column);
        }

        public static final Parcelable.Creator<Cell> CREATOR = new Parcelable.Creator<Cell>() {
            @Override
            public Cell createFromParcel(Parcel source) {
                int row = source.readInt();
                int column = source.readInt();
                return of(row, column);
            }

            @Override
            public Cell[] newArray(int size) {
                return new Cell[size];
            }
        };
    }

    /** How the current pattern is shown. */
    public enum DisplayMode {
        /** The pattern drawn is fine (also used while drawing). */
        Correct,
        /** The pattern is replayed dot by dot, over and over. */
        Animate,
        /** The pattern is wrong: shown in the error colour, even in stealth mode. */
        Wrong
    }

    /** Callbacks while the user draws. */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private static final long ANIMATE_STEP_MS = 700;
    private static final int COLOR_DOT = 0xFF9E9E9E;
    private static final int COLOR_CORRECT = 0xFF2196F3;
    private static final int COLOR_WRONG = 0xFFF44336;

    private final ArrayList<Cell> pattern = new ArrayList<Cell>(MATRIX_SIZE);
    private final boolean[] drawn = new boolean[MATRIX_SIZE];
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    private boolean inputEnabled = true;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled = true;
    private boolean patternInProgress;
    private float fingerX = -1;
    private float fingerY = -1;
    private long animationStart;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        listener = onPatternListener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public boolean isInStealthMode() {
        return inStealthMode;
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    public boolean isTactileFeedbackEnabled() {
        return tactileFeedbackEnabled;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode == null ? DisplayMode.Correct : displayMode;
        if (this.displayMode == DisplayMode.Animate) {
            animationStart = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    /** A copy of the pattern drawn (or set) so far. */
    public List<Cell> getPattern() {
        return new ArrayList<Cell>(pattern);
    }

    /** Shows the given pattern in the given mode, replacing what was drawn. */
    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        resetPattern();
        if (pattern != null) {
            for (Cell cell : pattern) {
                if (!drawn[cell.getId()]) {
                    drawn[cell.getId()] = true;
                    this.pattern.add(cell);
                }
            }
        }
        setDisplayMode(displayMode);
    }

    /** Removes the pattern and goes back to Correct mode. */
    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    private void resetPattern() {
        pattern.clear();
        for (int i = 0; i < MATRIX_SIZE; i++) {
            drawn[i] = false;
        }
        patternInProgress = false;
        displayMode = DisplayMode.Correct;
    }

    // ---------------------------------------------------------------- geometry

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) MATRIX_WIDTH;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) MATRIX_WIDTH;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /** The cell whose touch area holds the point, or null. */
    private Cell cellAt(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int row = 0; row < MATRIX_WIDTH; row++) {
            for (int column = 0; column < MATRIX_WIDTH; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(row, column);
                }
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int min = (int) (3 * 64 * getResources().getDisplayMetrics().density);
        int width = sizeFor(widthMeasureSpec, min);
        int height = sizeFor(heightMeasureSpec, min);
        // Square unless the parent fixes both sides.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int side = Math.min(width, height);
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                width = side;
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                height = side;
            }
        }
        setMeasuredDimension(width, height);
    }

    private static int sizeFor(int spec, int preferred) {
        int size = MeasureSpec.getSize(spec);
        switch (MeasureSpec.getMode(spec)) {
            case MeasureSpec.EXACTLY:
                return size;
            case MeasureSpec.AT_MOST:
                return size == 0 ? preferred : size;
            default:
                return preferred;
        }
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                fingerX = event.getX();
                fingerY = event.getY();
                touchAt(fingerX, fingerY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    touchAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                fingerX = event.getX();
                fingerY = event.getY();
                touchAt(fingerX, fingerY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                touchAt(event.getX(), event.getY());
                if (!pattern.isEmpty()) {
                    patternInProgress = false;
                    if (listener != null) {
                        listener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (patternInProgress) {
                    resetPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                invalidate();
                return true;
            default:
                return false;
        }
    }

    private void touchAt(float x, float y) {
        Cell hit = cellAt(x, y);
        if (hit == null || drawn[hit.getId()]) {
            return;
        }
        if (!patternInProgress) {
            patternInProgress = true;
            displayMode = DisplayMode.Correct;
            if (listener != null) {
                listener.onPatternStart();
            }
        }
        if (!pattern.isEmpty()) {
            int middle = LockPatternUtils.middleOf(pattern.get(pattern.size() - 1).getId(), hit.getId());
            if (middle >= 0 && !drawn[middle]) {
                addCell(Cell.of(middle));
            }
        }
        addCell(hit);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private void addCell(Cell cell) {
        drawn[cell.getId()] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(Collections.unmodifiableList(new ArrayList<Cell>(pattern)));
        }
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(cellWidth(), cellHeight());
        if (cell <= 0) {
            return;
        }
        int shown = pattern.size();
        float partial = 0f;
        if (displayMode == DisplayMode.Animate && !pattern.isEmpty()) {
            // One more dot every step, then a pause of one step before starting again.
            long elapsed = (SystemClock.uptimeMillis() - animationStart) % (ANIMATE_STEP_MS * (pattern.size() + 1));
            shown = Math.min(pattern.size(), (int) (elapsed / ANIMATE_STEP_MS) + 1);
            partial = shown < pattern.size() ? (elapsed % ANIMATE_STEP_MS) / (float) ANIMATE_STEP_MS : 0f;
            postInvalidateOnAnimation();
        }
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        if (showPath && shown > 0) {
            pathPaint.setColor(color);
            pathPaint.setAlpha(160);
            pathPaint.setStrokeWidth(cell * 0.06f);
            for (int i = 1; i < shown; i++) {
                Cell a = pattern.get(i - 1);
                Cell b = pattern.get(i);
                canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
                        centerX(b.getColumn()), centerY(b.getRow()), pathPaint);
            }
            Cell last = pattern.get(shown - 1);
            float lx = centerX(last.getColumn());
            float ly = centerY(last.getRow());
            if (displayMode == DisplayMode.Animate && shown < pattern.size()) {
                Cell next = pattern.get(shown);
                canvas.drawLine(lx, ly, lx + (centerX(next.getColumn()) - lx) * partial,
                        ly + (centerY(next.getRow()) - ly) * partial, pathPaint);
            } else if (patternInProgress && fingerX >= 0) {
                canvas.drawLine(lx, ly, fingerX, fingerY, pathPaint);
            }
        }

        boolean[] lit = new boolean[MATRIX_SIZE];
        if (showPath) {
            for (int i = 0; i < shown; i++) {
                lit[pattern.get(i).getId()] = true;
            }
        }
        for (int row = 0; row < MATRIX_WIDTH; row++) {
            for (int column = 0; column < MATRIX_WIDTH; column++) {
                boolean on = lit[row * MATRIX_WIDTH + column];
                dotPaint.setColor(on ? color : COLOR_DOT);
                canvas.drawCircle(centerX(column), centerY(row), cell * (on ? 0.12f : 0.07f), dotPaint);
            }
        }
    }
}
