/*
 * Stand-in for EmojiconGridFragment of the Emojicon library (io.github.rockerhieu.emojicon): a grid
 * of emoji; a tap hands the emoji to the OnEmojiconClickedListener found around the fragment.
 * Written for this project from its callers; only the members the app uses.
 */
package io.github.rockerhieu.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment extends Fragment {

    /** Receives the emoji the user taps. */
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    /** The emoji offered: faces, hands and a few common symbols. */
    static final int[] CODE_POINTS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609,
            0x1F60A, 0x1F60B, 0x1F60D, 0x1F618, 0x1F61C, 0x1F60E, 0x1F610, 0x1F611,
            0x1F612, 0x1F614, 0x1F622, 0x1F62D, 0x1F620, 0x1F621, 0x1F631, 0x1F633,
            0x1F634, 0x1F637, 0x1F914, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F, 0x1F44C,
            0x1F4AA, 0x270C, 0x1F389, 0x1F525, 0x2764, 0x1F494, 0x2B50, 0x1F4A9
    };

    public static EmojiconGridFragment newInstance() {
        return new EmojiconGridFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createGrid(this, inflater.getContext());
    }

    /** The emoji grid; a tap goes to the listener found for {@code owner} at that moment. */
    static GridView createGrid(final Fragment owner, Context context) {
        final Emojicon[] emojis = new Emojicon[CODE_POINTS.length];
        for (int i = 0; i < emojis.length; i++) {
            emojis[i] = Emojicon.fromCodePoint(CODE_POINTS[i]);
        }
        final float density = context.getResources().getDisplayMetrics().density;
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (44 * density));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojis) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                cell.setMinHeight((int) (44 * density));
                cell.setText(getItem(position).getEmoji());
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnEmojiconClickedListener listener = findListener(owner, OnEmojiconClickedListener.class);
                if (listener != null) {
                    listener.onEmojiconClicked(emojis[position]);
                }
            }
        });
        return grid;
    }

    /**
     * The listener is the parent fragment, else the activity, else another fragment shown by the
     * same fragment manager (the chat screen adds the panel to its activity's manager).
     */
    static <T> T findListener(Fragment owner, Class<T> type) {
        Fragment parent = owner.getParentFragment();
        if (type.isInstance(parent)) {
            return type.cast(parent);
        }
        if (type.isInstance(owner.getActivity())) {
            return type.cast(owner.getActivity());
        }
        FragmentManager fm = owner.getFragmentManager();
        if (fm != null) {
            for (Fragment f : fm.getFragments()) {
                if (f != owner && f != null && f.isAdded() && type.isInstance(f)) {
                    return type.cast(f);
                }
            }
        }
        return null;
    }
}
