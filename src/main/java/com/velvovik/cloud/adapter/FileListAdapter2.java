/*
 * Binds a directory's file list to a ListView, choosing one of seven row layouts per item (normal,
 * upload, header, checkbox, search, cache and recycle) and wiring their buttons back to this
 * adapter. The items list is shared state: sorting, replacing, selection and the collect*
 * permission checks synchronize on a private lock, while getView and onClick read the list
 * directly. getItemViewType picks the layout, findReusableView rejects recycled views of the wrong
 * kind, and getView fills a ViewHolder, starts or stops ProgressSyncManager animations and loads
 * thumbnails through ImageLoader. Clicks on upload and cache controls update FileDataBaseManager
 * and TransferDao here, and the remaining clicks routed to this adapter go to the
 * ItemClickListener.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.animation.AnimatedListAdapter;
import com.velvovik.cloud.animation.AnimationFrameLayout;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.IndexedListSource;
import com.velvovik.cloud.data.ListSource;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.cloud.progress.ProgressSyncManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.AppController;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.callback.ResultCallback;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.image.NetworkUtils;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 列表数据适配器，负责文件和目录显示，下拉菜单动画，上传和缓存进度等.
 * 滚动时暂停图标加载和进度动画.
 * 属性
 * <ul>
 *     <li>{@link #items} 该目录文件列表</li>
 *     <li>{@link #recycleMode} 是否回收站</li>
 *     <li>{@link #clickListener} 点击监听器</li>
 *     <li>{@link #iconLoader} 异步显示文件图标的工具类</li>
 *     <li>{@link #highlightPath} 需要高亮显示的路径</li>
 *     <li>{@link #highlightSticky} 是否固定高亮该项目</li>
 * </ul>
 */
public class FileListAdapter2 extends AnimatedListAdapter implements OnClickListener {

    private Context context;
    /**
     * When true, ordinary rows use the checkbox layout (type 3) and the header row's return text
     * is disabled. It is a boxed Boolean assigned only through setHeaderDisabled.
     */
    private Boolean headerDisabled = false;
    private LayoutInflater inflater;
    /**
     * Backing list, held by reference. It may be null after clearItems, in which case getCount
     * reports 0. Index 0 may hold a local header row (isLocal), which sortItems keeps at the top.
     */
    private ArrayList<FileItem2> items;
    private ItemClickListener clickListener;
    /**
     * Shared image loader. It is given the ai, psd and image placeholder drawables in the
     * constructor and is paused while the list is flung or dragged.
     */
    private ImageLoader iconLoader;

    /**
     * Selects the recycle row layout (type 6) both for ordinary items and for search results.
     */
    private boolean recycleMode = false;
    /**
     * Read from VelvovikConfig by refreshNameLines. It is applied only when a row is first
     * inflated, so rows already built keep their old max line count.
     */
    private boolean multiLineNames;
    /**
     * Created without a Looper argument, so it posts to the thread that built the adapter.
     * highlightView uses it to undo a flash highlight.
     */
    private Handler handler;
    /**
     * One-shot value: getView clears it after binding the matching normal row, so later rebinds of
     * that row show the plain selector again.
     */
    private String highlightPath;
    private boolean highlightSticky;
    /**
     * 0 sorts by type, 1 by date and 2 by size (see sortItems). Any other value leaves the order
     * untouched.
     */
    private int sortMode;

    /**
     * Pauses icon loading and progress animation during a fling or touch scroll, but only when
     * NetworkUtils.shouldPauseOnScroll allows it.
     */
    private OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == OnScrollListener.SCROLL_STATE_FLING
                    || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                if (NetworkUtils.shouldPauseOnScroll()) {
                    iconLoader.setPaused(true);
                    progressAnimator.setPaused(true);

                }
            } else {
                // Any other scroll state, including idle, resumes both unconditionally, so a pause
                // is always lifted once scrolling stops.
                iconLoader.setPaused(false);
                progressAnimator.setPaused(false);
            }
        }

        // Scroll positions are not used here; only state changes matter.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };
    // lock for the items,will never be changed
    private final Object lock = new Object();
    /**
     * Drives progress bars for upload and cache rows. Each row registers its progress, state and
     * reupload view ids once when inflated, and is started or stopped on every bind.
     */
    private ProgressSyncManager progressAnimator;

    /**
     * Keeps the passed list itself, not a copy, and sorts it in place when useSorted is true,
     * using the saved sort mode, which sortItems then writes back to VelvovikConfig. When
     * useSorted is false, sortMode stays 0, so a later replaceItems sorts by type. The list view's
     * scroll listener is replaced with this adapter's pause and resume logic.
     */
    public FileListAdapter2(Context c,
                            ArrayList<FileItem2> items,
                            ListView list, ImageLoader imageFetcher,
                            ItemClickListener l,
                            boolean useSorted) {
        // Must run first; the listView used below comes from the parent adapter.
        super(list);

        this.context = c;
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        if (useSorted) {
            sortMode = VelvovikConfig.getListSort(context);//展示排序
            sortItems(sortMode);
        }

        listView.setOnScrollListener(scrollListener);
        iconLoader = imageFetcher;
        // Three placeholders in the order ai, psd, image. getView tags each image icon view with
        // 2, 1 or 0 by extension before asking the loader for a thumbnail.
        iconLoader.setLoadingImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);
        clickListener = l;
        handler = new Handler();
        // Bound to this adapter. getView registers every newly inflated upload or cache row with
        // it.
        progressAnimator = new ProgressSyncManager(this);
        // Loads the filename line setting before any row is inflated.
        refreshNameLines();
    }

    public void setHeaderDisabled(Boolean disabled) {
        // Takes effect only on the next getView pass; this method does not trigger a refresh
        // itself.
        headerDisabled = disabled;
    }

    /**
     * Active/Inactive dropDown menu of an item in recycle list
     *
     * @param enable
     */
    public void setRecycleMode(boolean enable) {
        // Only changes what getItemViewType returns; the caller must refresh the list to see it.
        recycleMode = enable;
    }

    /**
     * 更新名称显示的行数.
     */
    public void refreshNameLines() {
        // Existing holders are not revisited, so only rows inflated after this call get the new
        // max line count.
        multiLineNames = VelvovikConfig.isMultilineFilename(context);
    }

    public void setHighlight(String absolutePath, boolean sticky) {
        // A null path disables highlighting. With sticky set, the row keeps the sticky selector
        // background; otherwise it flashes for 500 ms.
        highlightPath = absolutePath;
        highlightSticky = sticky;
    }

    public ArrayList<FileItem2> getItems() {
        // Returns the live list, so changes made through it bypass the lock.
        return items;
    }

    /**
     * 组织规划需要删除的文件.
     */
    public void collectDeletable(final Permissions rolePermission, final ResultCallback callback) {
        // Each checked item is judged by its own permission when it has one, and by rolePermission
        // otherwise. The first item lacking delete right shows the no-permission dialog and
        // returns without calling callback, so callback only ever receives a selection that is
        // fully deletable. With nothing checked, callback receives an empty list.
        synchronized (lock) {
            ArrayList<FileItem2> selections = new ArrayList<>();
            for (FileItem2 item : items) {
                if (!item.isChecked()) {
                    continue;
                }
                selections.add(item);
                Permissions permissions = item.getPermission();
                if (permissions == null) {
                    if (!rolePermission.getFileDelete()) {
                        DialogHelper.showNoPermission(context.getString(R.string.delete));
                        return;
                    }
                } else {
                    if (!permissions.getFileDelete()) {
                        DialogHelper.showNoPermission(context.getString(R.string.delete));
                        return;
                    }
                }
            }
            callback.onResult(selections);
        }
    }

    /**
     * 组织规划需要恢复的文件，其实就是已选择的文件，包括文件夹.
     */
    public void collectRecoverable(final Permissions permissions, final ResultCallback callback) {
        // Unlike collectDeletable, only the single passed permission is checked, once, not per
        // item. When permissions is null, both the check and the loop are skipped and callback
        // receives an empty list.
        synchronized (lock) {
            ArrayList<FileItem2> selection = new ArrayList<>();

            if (permissions != null) {
                //没有恢复权限.
                if (!permissions.getFileRecycle()) {
                    DialogHelper.showNoPermission(context.getString(R.string.lib_member_menu_recover));
                    return;
                }
                for (FileItem2 item : items) {
                    if (item.isChecked()) {
                        selection.add(item);
                    }
                }
            }

            callback.onResult(selection);
        }
    }

    /**
     * 组织规划需要彻底删除的文件，其实就是已选择的文件，包括文件夹.
     */
    public void collectDeleteCompletely(final Permissions permissions, final ResultCallback callback) {
        // Same flow as collectRecoverable, but it requires the complete-delete right. A null
        // permissions again yields an empty list.
        synchronized (lock) {
            ArrayList<FileItem2> selection = new ArrayList<>();

            if (permissions != null) {
                //没有彻底删除权限.
                if (!permissions.getFileDeleteCom()) {
                    DialogHelper.showNoPermission(context.getString(R.string.delete_completely));
                    return;
                }
                for (FileItem2 item : items) {
                    if (item.isChecked()) {
                        selection.add(item);
                    }
                }
            }

            callback.onResult(selection);
        }
    }

    /**
     * 组织要移动和复制的文件,如果文件事件的权限控制，权限可能和库的权限不同.
     */
    public void collectForMoveOrCopy(final Permissions rolePermission,
                                     final boolean move,
                                     final ResultCallback callback) {
        // Moving needs delete right on each checked item and copying needs read right, with the
        // item's own permission taking precedence over rolePermission. Any refusal returns before
        // callback, so no partial list is ever delivered.
        synchronized (lock) {
            ArrayList<FileItem2> files = new ArrayList<>();
            for (FileItem2 item : items) {
                if (!item.isChecked()) {
                    continue;
                }
                files.add(item);
                Permissions permissions = item.getPermission();
                if (permissions == null) {
                    if (move) {
                        if (!rolePermission.getFileDelete()) {
                            DialogHelper.showNoPermission(context.getString(R.string.move));
                            return;
                        }
                    } else {
                        if (!rolePermission.getFileRead()) {
                            DialogHelper.showNoPermission(context.getString(R.string.copy));
                            return;
                        }
                    }
                } else {
                    if (move) {
                        // Checked before the delete right, so an item with its own non-empty
                        // collection type shows the collection tip as a toast even when deletion
                        // would be allowed. Items without their own permission skip this check
                        // entirely.
                        if (!TextUtils.isEmpty(permissions.getCollectionType())) {
                            ToastUtils.showToast(R.string.tip_collection_folder_can_not_move);
                            return;
                        }
                        if (!permissions.getFileDelete()) {
                            DialogHelper.showNoPermission(context.getString(R.string.move));
                            return;
                        }
                    } else {
                        if (!permissions.getFileRead()) {
                            DialogHelper.showNoPermission(context.getString(R.string.copy));
                            return;
                        }
                    }
                }
            }
            callback.onResult(files);
        }
    }

    public void collectCacheable(final Permissions rolePermission, final ResultCallback callback) {
        // The result list is created outside the lock but filled and delivered inside it.
        ArrayList<FileItem2> files = new ArrayList<>();
        synchronized (lock) {
            for (FileItem2 item : items) {
                // Directories are never cached, and unchecked files are skipped next.
                if (item.getDirFlag() == 1) {
                    continue;
                }
                if (!item.isChecked()) {
                    continue;
                }

                // Files that CloudUtils already reports as complete are dropped silently and need
                // no read right. Only files still to be cached are added and permission-checked,
                // so a single unreadable incomplete file aborts the whole request.
                if (!CloudUtils.isFileComplete(item.getFileHash(), item.getFileSize(), item.getFileName())) {
                    files.add(item);
                    Permissions permissions = item.getPermission();
                    if (permissions == null) {
                        if (!rolePermission.getFileRead()) {
                            DialogHelper.showNoPermission(context.getString(R.string.cache));
                            return;
                        }
                    } else {
                        if (!permissions.getFileRead()) {
                            DialogHelper.showNoPermission(context.getString(R.string.cache));
                            return;
                        }
                    }
                }
            }
            // Example: three checked files, one already complete, give a two-element list,
            // provided both remaining files are readable.
            callback.onResult(files);
        }
    }

    public void replaceItems(ArrayList<FileItem2> fileItems) {
        // Swaps in the new list and re-sorts it with the current mode, keeping a header at index 0
        // there. It does not call notifyDataSetChanged, so the caller must refresh the view.
        synchronized (lock) {
            items = fileItems;
            sortItems(sortMode);

        }
    }

    public void setItems(ArrayList<FileItem2> fileItems) {
        synchronized (lock) {
            // Same swap as replaceItems, but it keeps the given order and does not refresh.
            items = fileItems;

        }
    }

    /**
     * 删除当前的，包括选择记录
     */
    public void clearItems() {
        synchronized (lock) {
            // Set to null rather than emptied: getCount then reports 0, and the selection helpers
            // return early on null. The checked flags lived on the dropped items, so the selection
            // goes with them.
            items = null;
            notifyDataSetChanged();
        }
    }

    /**
     * 设置排序模式.
     */
    public void setSortMode(int mode) {
        // Sorts the current list in place, persists the mode through sortItems and redraws.
        sortMode = mode;
        sortItems(sortMode);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, matching clearItems.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            // An out-of-range position is logged and yields null instead of throwing.
            try {
                return items.get(position);
            } catch (IndexOutOfBoundsException e) {
                AppLog.logError("FileListAdapter", e.getMessage());
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is re-sorted.
        return position;
    }

    /**
     * Mark all items as not selected
     */
    public void deselectAll() {
        // Only clears the flags; the caller must refresh the view afterward, unlike setChecked,
        // which notifies.
        synchronized (lock) {
            for (FileItem2 item : items) {
                item.setChecked(false);
            }
        }
    }

    /**
     * Inflates a layout for the row's view type when no matching recycled view exists, caching its
     * children in a ViewHolder stored as the view's tag, then binds the item data per type.
     * Positions are written into each clickable child's tag so onClick and the dropdown listeners
     * can find the item. Every path ends in super.getView, including the early return taken when
     * thumbnails are skipped.
     */
    @Override
    public View getView(int position, View reuseView, ViewGroup parent) {
        // 0 normal, 1 upload, 2 header, 3 checkbox, 4 search, 5 cache, 6 recycle; see
        // getItemViewType for the order in which they are chosen.
        int type = getItemViewType(position);
        // A recycled view whose root id does not match this type is discarded, which forces a
        // fresh inflate below.
        View view = findReusableView(reuseView, type);
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            switch (type) {
                case 1:
                    view                = inflater.inflate(R.layout.file_item_upload, null);
                    holder.lockIcon     = (ImageView)view.findViewById(R.id.file_item_lock);
                    holder.itemRoot     = view.findViewById(R.id.file_item_rl);
                    holder.cancelButton = (ImageView)view.findViewById(R.id.file_item_uploading_cancel_imgbtn);
                    holder.reuploadButton   = (ImageView)view.findViewById(R.id.file_item_uploading_reupload_imgbtn);
                    holder.progressBar  = (ProgressBar)view.findViewById(R.id.file_item_uploading_progress_pb);
                    holder.stateText    = (TextView)view.findViewById(R.id.file_item_uploading_state_tv);
                    holder.cancelButton.setOnClickListener(this);
                    holder.reuploadButton.setOnClickListener(this);
                    holder.stateText.setOnClickListener(this);
                    holder.footOffsetView = view.findViewById(R.id.file_item_foot_offset_view);
                    // Registers the row root together with the progress bar, state text and
                    // reupload button ids, so the animator can find those children inside the row.
                    progressAnimator.register(
                            holder.itemRoot,
                            R.id.file_item_uploading_progress_pb,
                            R.id.file_item_uploading_state_tv,
                            R.id.file_item_uploading_reupload_imgbtn);

                    break;
                case 0:
                    view                = inflater.inflate(R.layout.file_item_normal, null);
                    // Normal rows carry a dropdown menu whose share, remark, star and more
                    // controls are all routed to onClick.
                    holder.dropdownButton = (Button)view.findViewById(R.id.file_item_dropdown_btn);

                    holder.itemRoot  = view.findViewById(R.id.file_item_rl);
                    holder.animationLayout = (AnimationFrameLayout)view.findViewById(
                            R.id.animation_frame_layout);
                    holder.shareControl   = view.findViewById(R.id.file_item_drop_down_control_share);
                    holder.remarkControl = view.findViewById(R.id.file_item_drop_down_control_remark);
                    holder.starButton = (Button)view.findViewById(R.id.file_item_drop_down_control_star);
                    holder.moreControl = view.findViewById(R.id.file_item_drop_down_control_more);

                    holder.lockIcon     = (ImageView)view.findViewById(R.id.file_item_lock);
                    holder.lastMemberText  = (TextView)view.findViewById(R.id.file_item_lastmembername);
                    holder.dateText     = (TextView)view.findViewById(R.id.file_item_dateline);
                    holder.sizeText     = (TextView)view.findViewById(R.id.file_item_size);
                    holder.footOffsetView = view.findViewById(R.id.file_item_foot_offset_view);

                    holder.animationLayout.setListener(this);
                    holder.itemRoot.setOnClickListener(this);

                    holder.shareControl.setOnClickListener(this);
                    holder.starButton.setOnClickListener(this);
                    holder.remarkControl.setOnClickListener(this);
                    holder.moreControl.setOnClickListener(this);

                    // The dropdown button bypasses onClick. It reads the row position from its tag
                    // and passes this row's animation layout to the parent's toggleItem.
                    holder.dropdownButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int target = (Integer)v.getTag();
                            toggleItem(holder.animationLayout, target);
                        }
                    });
                    break;

                case 5:
                    view            = inflater.inflate(R.layout.file_item_cache, null);
                    holder.lockIcon = (ImageView)view.findViewById(R.id.file_item_lock);
                    holder.itemRoot = view.findViewById(R.id.file_item_rl);
                    holder.progressBar = (ProgressBar)view.findViewById(R.id.file_item_cache_progress_pb);
                    holder.stateText = (TextView)view.findViewById(R.id.file_item_cache_state_tv);
                    holder.cancelButton = (ImageView)view.findViewById(R.id.file_item_cache_cancel_imgbtn);
                    holder.cancelButton.setOnClickListener(this);
                    holder.footOffsetView = view.findViewById(R.id.file_item_foot_offset_view);
                    // Cache rows have no reupload button, so 0 is passed in its place.
                    progressAnimator.register(holder.itemRoot, R.id.file_item_cache_progress_pb,
                                              R.id.file_item_cache_state_tv, 0);
                    break;
                case 2:
                    // The header row has only a return control, and the type 2 guard below keeps
                    // the later binding that needs other children from running on it.
                    view = inflater.inflate(R.layout.file_item_header, null);
                    holder.returnView = view.findViewById(R.id.file_list_return);
                    holder.returnText = view.findViewById(R.id.file_list_return_text);
                    holder.returnView.setOnClickListener(this);
                    break;
                case 3:
                    // Checkbox rows are used while headerDisabled is true. A tap on the row root
                    // goes through onClick to the listener.
                    view             = inflater.inflate(R.layout.file_item_check, null);
                    holder.checkIcon = (ImageView)view.findViewById(R.id.file_item_check);
                    holder.itemRoot  = view.findViewById(R.id.file_item_rl);
                    holder.lockIcon  = (ImageView)view.findViewById(R.id.file_item_lock);
                    holder.lastMemberText  = (TextView)view.findViewById(R.id.file_item_lastmembername);
                    holder.dateText  = (TextView)view.findViewById(R.id.file_item_dateline);
                    holder.sizeText  = (TextView)view.findViewById(R.id.file_item_size);
                    holder.itemRoot.setOnClickListener(this);
                    break;
                case 4:
                    // Search rows wire no click handlers here.
                    view                 = inflater.inflate(R.layout.search_file_item, null);
                    holder.lastMemberText     = (TextView)view.findViewById(R.id.file_item_lastmembername);
                    holder.dateText      = (TextView)view.findViewById(R.id.file_item_dateline);
                    holder.sizeText      = (TextView)view.findViewById(R.id.file_item_size);
                    break;
                case 6:
                    view                = inflater.inflate(R.layout.recycle_file_item, null);
                    holder.dropdownButton   = (Button)view.findViewById(R.id.file_item_dropdown_btn);
                    holder.itemRoot     = view.findViewById(R.id.file_item_rl);
                    holder.animationLayout     = (AnimationFrameLayout)view.findViewById(
                            R.id.animation_frame_layout);
                    holder.lockIcon     = (ImageView)view.findViewById(R.id.file_item_lock);
                    holder.lastMemberText   = (TextView)view.findViewById(
                            R.id.file_item_lastmembername);
                    holder.dateText     = (TextView)view.findViewById(R.id.file_item_dateline);
                    holder.sizeText     = (TextView)view.findViewById(R.id.file_item_size);
                    holder.footOffsetView = view.findViewById(R.id.file_item_foot_offset_view);
                    holder.recoverButton = (Button)view.findViewById(R.id.file_item_drop_down_recover);
                    holder.deleteButton = (Button)view.findViewById(R.id.file_item_drop_down_del_completely);
                    holder.animationLayout.setListener(this);
                    holder.itemRoot.setOnClickListener(this);
                    holder.recoverButton.setOnClickListener(this);
                    holder.deleteButton.setOnClickListener(this);
                    holder.dropdownButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int target = (Integer)v.getTag();
                            toggleItem(holder.animationLayout, target);
                        }
                    });
                    // This replaces the adapter listener set on itemRoot a few lines above, so
                    // tapping a recycle row toggles its dropdown just as the button does.
                    holder.itemRoot.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int target = (Integer)v.getTag();
                            toggleItem(holder.animationLayout, target);
                        }
                    });
                    break;
            }


            // Looked up in every layout; for a layout without one of these ids, findViewById
            // returns null and the field stays null.
            holder.icon = (ImageView) view.findViewById(R.id.file_item_pic);
            holder.nameText = (TextView) view.findViewById(R.id.file_item_name);
            if (holder.nameText != null) {
                // Shows 4 lines when multi-line names are enabled and 1 otherwise. The value is
                // fixed at inflate time.
                holder.nameText.setMaxLines(multiLineNames ? 4 : 1);
            }
            holder.divider = view.findViewById(R.id.item_divider);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Read without the lock, so items must be non-null and hold this position here.
        final FileItem2 item = items.get(position);

        int totalItemCount = items.size();
        // Mount-level properties decide whether member names and the remark control are hidden.
        // item.getPermission is used separately further down for icons and thumbnails.
        Permissions permissions = item.getMountInfo().getProperties();
        boolean hiddenMember = permissions != null && permissions.getHideMember();

        switch (type) {
            case 0:
                // Every clickable child gets the position so onClick and the dropdown listener
                // resolve the right item.
                holder.dropdownButton.setTag(position);
                holder.itemRoot.setTag(position);
                holder.remarkControl.setTag(position);
                holder.shareControl.setTag(position);
                holder.starButton.setTag(position);
                holder.moreControl.setTag(position);
                holder.animationLayout.setTag(position);
                view.setClickable(false);
                holder.remarkControl.setVisibility(hiddenMember? View.GONE :View.VISIBLE);
                ArrayList<Integer> favoriteIds = item.getFavoriteIds();
                // The star drawable is used when the favorite ids contain -1, and the plain
                // collect drawable otherwise, including when the list is null.
                if(favoriteIds != null && favoriteIds.contains(-1)){
                    holder.starButton.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_file_dropdown_star_normal, 0, 0, 0
                    );
                }else {
                    holder.starButton.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_file_dropdown_collect_normal, 0, 0, 0
                    );
                }
                // Only a normal row whose full path equals highlightPath is highlighted, after
                // which the path is cleared so the effect happens once.
                if (highlightPath != null
                        && highlightPath.equals(item.getFullPath())) {
                    if (highlightSticky) {
                        holder.itemRoot.setBackgroundResource(R.drawable.sticky_item_selector);
                    } else {
                        highlightView(holder.itemRoot);
                    }
                    highlightPath = null;
                } else {
                    holder.itemRoot.setBackgroundResource(R.drawable.listview_selector);
                }

                // On the last row the divider is hidden and the foot offset view is shown. For
                // example, with 10 items only position 9 gets this treatment.
                if (totalItemCount - 1 == position) {
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.footOffsetView.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.footOffsetView.setVisibility(View.GONE);
                }

                // Files that CloudUtils reports as complete get blue text and the cache-style
                // dropdown background; all other rows get the standard colors and selector.
                if (CloudUtils.isFileComplete(item.getFileHash(), item.getFileSize(), item.getFileName())) {
                    holder.nameText.setTextColor(context.getResources().getColor(
                            R.color.standard_text_blue_color));
                    holder.lastMemberText.setTextColor(context.getResources().getColor(
                            R.color.standard_text_blue_color));
                    holder.sizeText.setTextColor(context.getResources().getColor(
                            R.color.standard_text_blue_color));
                    holder.dateText.setTextColor(context.getResources().getColor(
                            R.color.standard_text_blue_color));
                    holder.dropdownButton.setBackgroundResource(R.drawable.yk_dropdown_btn_cache_selector);
                } else {
                    holder.nameText.setTextColor(context.getResources().getColor(R.color.color_2));
                    holder.lastMemberText.setTextColor(context.getResources().getColor(R.color.color_9));
                    holder.sizeText.setTextColor(context.getResources().getColor(R.color.color_9));
                    holder.dateText.setTextColor(context.getResources().getColor(R.color.color_9));
                    holder.dropdownButton.setBackgroundResource(R.drawable.dropdown_btn_selector);
                }
                break;
            case 5:
                holder.itemRoot.setTag(position);
                holder.cancelButton.setTag(position);
                view.setClickable(false);
                // The progress bar is tagged with the mount id, path, hash and cache list type of
                // this item.
                IndexedListSource cacheProgress =
                        new IndexedListSource(item.getMountId(), item.getFullPath(),
                                              item.getFileHash(), ListSource.ListType.CACHE_FILE_LIST);
                holder.progressBar.setTag(cacheProgress);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.stateText.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.VISIBLE);

                AppLog.debug("caching:" + item.getFileName());
                // Cache rows always show the progress bar and cancel button, and their animation
                // is started on every bind.
                progressAnimator.start(holder.itemRoot);

                if (totalItemCount - 1 == position) {
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.footOffsetView.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.footOffsetView.setVisibility(View.GONE);
                }
                break;
            case 2:
                // The return text is disabled while headerDisabled is true.
                view.setClickable(false);
                holder.returnView.setTag(position);
                holder.returnText.setEnabled(!headerDisabled);
                break;
            case 3:
                holder.itemRoot.setTag(position);
                holder.checkIcon.setImageResource(R.drawable.checkbox_normal);
                // Rows that are uploading, queued or canceling hide the checkbox. All other rows
                // show checked or unchecked according to item.isChecked.
                if (item.getSourceType() == DatabaseContract.FileState.UPLOADING.ordinal()
                        || item.getSourceType() == DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal()
                        || item.getSourceType() == DatabaseContract.FileState.UPLOAD_CANCELING.ordinal()) {
                    holder.checkIcon.setVisibility(View.INVISIBLE);
                } else {
                    if (item.isChecked()) {
                        holder.checkIcon.setImageResource(R.drawable.checkbox_checked);
                    } else {
                        holder.checkIcon.setImageResource(R.drawable.checkbox_normal);
                    }
                }
                // The dateline is multiplied by 1000 before formatting, so the stored value is
                // treated as seconds. The shared block below sets date, member and size again for
                // type 3.
                holder.dateText.setText(
                        TextFormatter.formatDate(item.getLastDateline() * 1000, "yyyy-MM-dd HH:mm",
                                                     context));
                holder.lastMemberText.setText(item.getLastMemberName());
                // Directories show an empty size. Files show the formatted size followed by a
                // comma.
                holder.sizeText.setText(
                        item.getDirFlag() == 1 ? "" : TextFormatter.formatSize(context,
                                                                                                  item.getFileSize()) + ",");
                break;
            case 1:
                holder.itemRoot.setTag(position);
                holder.cancelButton.setTag(position);
                holder.reuploadButton.setTag(position);
                holder.stateText.setTag(position);

                view.setClickable(false);
                IndexedListSource progress = new IndexedListSource(item.getMountId(), item.getFullPath(),
                                                                   item.getFileHash(),
                                                             ListSource.ListType.UPLOAD_FILE_LIST);
                // The progress bar is tagged with the mount id, path, hash and upload list type of
                // this item.
                holder.progressBar.setTag(progress);

                // Files that are uploading or queued show progress and a cancel button, and the
                // row itself is disabled while the animation runs.
                if ((item.getSourceType() == DatabaseContract.FileState.UPLOADING.ordinal() ||
                        item.getSourceType() == DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal())
                        && item.getDirFlag() != 1) {
                    holder.itemRoot.setEnabled(false);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.cancelButton.setVisibility(View.VISIBLE);
                    holder.reuploadButton.setVisibility(View.GONE);
                    holder.stateText.setVisibility(View.GONE);
                    progressAnimator.start(holder.itemRoot);
                } else if(item.getSourceType() == DatabaseContract.FileState.UPLOAD_CANCELING.ordinal()
                        && item.getDirFlag() != 1) {
                    // Canceling rows show only the canceling text, with any compound drawable
                    // cleared.
                    holder.itemRoot.setEnabled(false);
                    progressAnimator.stop(holder.itemRoot);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    holder.reuploadButton.setVisibility(View.GONE);
                    holder.stateText.setVisibility(View.VISIBLE);
                    holder.stateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.stateText.setText(R.string.tip_is_canceling);
                } else if (item.getSourceType() == DatabaseContract.FileState.UPLOADING_ERROR.ordinal()) {
                    // Unlike the two branches above, the error branch has no dirFlag condition.
                    holder.itemRoot.setEnabled(false);
                    progressAnimator.stop(holder.itemRoot);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.VISIBLE);
                    holder.stateText.setVisibility(View.GONE);

                    // Overrides the GONE set just above, so the state text always shows in the
                    // error state.
                    holder.stateText.setVisibility(View.VISIBLE);
                    String msg = null;
                    // Looks up the transfer record by path, mount and hash, and takes the string
                    // in column 22 of the first row as the message. The cursor is closed whenever
                    // it is non-null.
                    Cursor errorCursor = TransferDao.getInstance().queryByPathAndHash(AppController.getInstance(),
                            item.getFullPath(), item.getMountId(), item.getFileHash());
                    if (errorCursor != null) {
                        if (errorCursor.getCount() > 0 && errorCursor.moveToFirst()) {
                            msg = errorCursor.getString(22);
                        }
                        errorCursor.close();
                    }
                    // A stored message replaces the reupload button. With no message, the generic
                    // failure text and the reupload button are shown, along with the error icon on
                    // the right.
                    if (!TextUtils.isEmpty(msg)) {
                        holder.reuploadButton.setVisibility(View.GONE);
                        holder.stateText.setText(msg);
                    } else {
                        holder.reuploadButton.setVisibility(View.VISIBLE);
                        holder.stateText.setText(R.string.upload_failed);
                    }
                    Drawable drawable = GKApplication.getInstance().getResources().getDrawable(R.drawable.signup_error);
                    holder.stateText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

                }

                // Same last-row rule as the other types: hide the divider and show the foot offset
                // view.
                if (totalItemCount - 1 == position) {
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.footOffsetView.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.footOffsetView.setVisibility(View.GONE);
                }
                break;
            case 6:
                // Recycle rows tag the recover and delete buttons so onClick passes their position
                // to the listener.
                holder.dropdownButton.setTag(position);
                holder.itemRoot.setTag(position);
                holder.animationLayout.setTag(position);
                holder.recoverButton.setTag(position);
                holder.deleteButton.setTag(position);

                view.setClickable(false);
                if (totalItemCount - 1 == position) {
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.footOffsetView.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.footOffsetView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        if ((type != 1 && type != 5)
                && type != 4) {
            //stop the progress animation unless the item is an upload, cache or search item
            progressAnimator.stop(holder.itemRoot);
        }

        // Everything below applies to every row except the header.
        if (type != 2) {
             //Set Last Member
            if (type == 4 || type == 3 || type == 0 || type == 6) {

                // For type 3, this repeats the values already set in its case above.
                holder.lastMemberText.setVisibility(hiddenMember? View.GONE : View.VISIBLE);
                holder.lastMemberText.setText(item.getLastMemberName());
                holder.sizeText.setText(item.getDirFlag() == 1 ? "" : TextFormatter.formatSize(context, item.getFileSize()) + ",");
                holder.dateText.setText(TextFormatter.formatDate(item.getLastDateline() * 1000, "yyyy-MM-dd HH:mm", context));
            }

            if(type != 4) {
                // Directories never show a lock. For files, any lock value above 0 shows the icon,
                // using the locked-by-other drawable for 1 and the locked-by-me drawable for any
                // other positive value.
                if (item.getDirFlag() == 1) {
                    holder.lockIcon.setVisibility(View.GONE);
                } else {
                    holder.lockIcon.setVisibility((item.getLock()>0? View.VISIBLE : View.GONE));
                    holder.lockIcon.setImageResource((item.getLock()==1? R.drawable.ic_lock_by_other: R.drawable.ic_lock_by_me));
                }
            }

            holder.nameText.setText(highlight(context, item.getFileName(), ""));
            // Clears any background left on a recycled icon view before the new image is set.
            holder.icon.setBackgroundDrawable(null);

            Permissions permission = item.getPermission();
            // A directory's icon depends on its own permission's collection type: private, public,
            // or a plain folder when the type is neither or the item has no permission.
            if (item.getDirFlag() == 1) {
                if (permission != null) {
                    if (permission.getCollectionType().equals("private")) {
                        holder.icon.setImageResource(R.drawable.yk_ic_collection_folder);
                    } else if (permission.getCollectionType().equals("public")) {
                        holder.icon.setImageResource(R.drawable.yk_ic_public_folder);
                    } else {
                        holder.icon.setImageResource(R.drawable.yk_ic_dir);
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.yk_ic_dir);
                }
            } else {
                // Files first get their type icon, which remains whenever no thumbnail load
                // follows.
                holder.icon.setImageResource(item.getIconRes(context));
                if (FileTypeUtils.isImage(item.getFileName())) {
                    // The tag encodes the extension as 2 for ai, 1 for psd and 0 for any other
                    // image.
                    if(FileTypeUtils.getExtension(item.getFileName()).equals("ai")){
                        holder.icon.setTag(2);
                    }else if(FileTypeUtils.getExtension(item.getFileName()).equals("psd")){
                        holder.icon.setTag(1);
                    }else{
                        holder.icon.setTag(0);
                    }

                    // Thumbnails are requested only when the item's own permission allows preview.
                    if (permission != null && permission.getFilePreview()) {
                        // When the thumbnail setting is on and the device is not on Wi-Fi, the
                        // method returns here and the type icon stays.
                        if (VelvovikConfig.isDisplaysThumbnails(context)
                                && !TextFormatter.isWifi(context)) {
                            return super.getView(position, view, parent);
                        }

                        String url = item.getDownloadUrl();
                        // Files that are uploading, queued or failed are loaded from the temp
                        // cache path derived from their hash; all others load from the download
                        // URL.
                        if (item.getSourceType() == DatabaseContract.FileState.UPLOADING.ordinal()
                                || item.getSourceType() == DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal()
                                || item.getSourceType() == DatabaseContract.FileState.UPLOADING_ERROR.ordinal()) {
                            iconLoader.loadImage(VelvovikConfig.getTempCacheDir(item.getFileHash()), holder.icon, false);
                        } else {
                            iconLoader.loadImage(url, holder.icon, false);
                        }
                    }
                }
            }
        }
        return super.getView(position, view, parent);
    }

    private View findReusableView(View view, int type) {
        // Only types 0, 1, 2 and 5 are checked against their expected root view id. Other types
        // reuse whatever view the list hands back.
        if (view != null) {
            switch (type) {
                case 0:
                    if (view.getId() != R.id.file_item_view_normal) {
                        AppLog.debug("check item error normal");
                        return null;
                    }
                    break;
                case 5:
                    if (view.getId() != R.id.file_item_view_cache) {
                        AppLog.debug("check item error normal");
                        return null;
                    }
                    break;
                case 2:
                    if (view.getId() != R.id.file_item_view_header) {
                        AppLog.debug("check item error header");
                        return null;
                    }
                    break;
                case 1:
                    if (view.getId() != R.id.file_item_view_upload) {
                        AppLog.debug("check item error upload");
                        return null;
                    }
                    break;
            }
        }

        return view;
    }

    /**
     * Handles clicks from every child that was given this adapter as listener, each of which
     * carries its row position as an Integer tag. When no ItemClickListener was supplied, nothing
     * happens at all, including the upload and cache actions handled here.
     */
    @Override
    public void onClick(View v) {
        if (clickListener == null) {
            return;
        }

        final int position = (Integer)v.getTag();
        if (v.getId() == R.id.file_item_uploading_cancel_imgbtn) {//取消上传
            // Cancelling an upload first marks it in the database and redraws, then asks the
            // server about the file by path.
            final FileItem2 item = items.get(position);
            FileDataBaseManager.getInstance().cancelUpload(item);
            notifyDataSetChanged();

            // A result of 1 shows the network-unavailable dialog. A returned item with code 200 is
            // marked synced locally and its transfer record removed. Error code 40402 deletes the
            // local entry. Any other error message is shown as a toast, and a null result shows
            // the connect-failed toast.
            CloudApi.getInstance().addTransferAsyncByPath(item.getFullPath(), item.getMountId(), "", new BaseHttpEngine
                    .ResponseCallback() {
                @Override
                public void onResult(int requestId, Object resultObject, int result) {
                    boolean isSuccess = false;
                    if (result == 1) {
                        DialogHelper.showNetUnavailable();
                    } else if (resultObject != null) {
                        FileItem2 fileItem = (FileItem2) resultObject;
                        int code = fileItem.getCode();
                        if (code == 200) {
                            FileDataBaseManager.getInstance().markSynced(item);
                            item.setSourceType(DatabaseContract.FileState.SYNCED.ordinal());
                            TransferDao.getInstance().removeUploadByPath(AppController.getInstance(), item.getFullPath(), item.getMountId());
                            notifyDataSetChanged();
                            isSuccess = true;
                        } else if (fileItem.getErrorCode() == 40402) {
                            try {
                                FileDataBaseManager.getInstance().deleteFile(item);
                                // The row is removed only if the same path still sits at that
                                // position, since the list may have changed while the request ran.
                                if (items.size() > 0
                                        && position < items.size()
                                        && item.getFullPath().equals(
                                        items.get(position).getFullPath())) {
                                    items.remove(position);
                                }

                                // If only the local header row remains, it is removed too, which
                                // leaves an empty list.
                                if (items.size() > 0
                                        && items.get(0).isLocal()
                                        && items.size() == 1) {
                                    items.remove(0);
                                }

                                TransferDao.getInstance().removeUploadByPath(AppController.getInstance(), item.getFullPath(), item.getMountId());
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                AppLog.logError(FileListAdapter2.class.getSimpleName(), e.getMessage());
                            }

                            isSuccess = true;
                        } else {
                            ToastUtils.showMessage(fileItem.getErrorMsg());
                        }
                    } else {
                        ToastUtils.showToast( R.string.tip_connect_server_failed);
                    }

                    // Every outcome other than the two handled cases, including network
                    // unavailable, puts the item back on the upload queue.
                    if (!isSuccess) {
                        FileDataBaseManager.getInstance().addToUploadQueue(item);
                        notifyDataSetChanged();
                    }
                }
            });
        } else if (v.getId() == R.id.file_item_uploading_reupload_imgbtn) {//上传失败处重传
            FileItem2 item = items.get(position);
            // Resumes the upload and sets the state to UPLOADING, so the redraw takes the progress
            // branch of getView.
            FileDataBaseManager.getInstance().resumeUpload(item);
            item.setSourceType(DatabaseContract.FileState.UPLOADING.ordinal());
            notifyDataSetChanged();
        } else if (v.getId() == R.id.file_item_uploading_state_tv) {
            FileItem2 item = items.get(position);
            // Tapping the state text shows the stored message from column 22 of the transfer
            // record, or the connect-failed toast when that string is empty.
            Cursor c = TransferDao.getInstance().queryByPathAndHash(AppController.getInstance(), item.getFullPath(),
                    item.getMountId(), item.getFileHash());
            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    String data = c.getString(22);
                    if (!TextUtils.isEmpty(data)) {
                        ToastUtils.showMessage(data);
                    } else {
                        ToastUtils.showToast( R.string.tip_connect_server_failed);
                    }
                }
                c.close();
            }
        } else if (v.getId() == R.id.file_item_cache_cancel_imgbtn) {//取消文件缓存
            // Cancelling a cache resets the file to SYNCED, removes its transfer record under
            // TaskIds.get(0), deletes the local copy at the path derived from hash and name, and
            // redraws, so the row returns to a non-cache layout.
            FileItem2 item = items.get(position);
            String localPath = CloudUtils.getFilePath(item.getFileHash(), item.getFileName());
            FileDataBaseManager.getInstance().setFileStatus(item, DatabaseContract
                    .FileState.SYNCED);
            TransferDao.getInstance().removeByUriAndType(context, item.getFullPath(), AppConstants.TaskIds.get(0));
            TextFormatter.deleteFile(localPath);
            notifyDataSetChanged();
        } else {
            // Everything else, such as share, star, remark, more, recover, delete, row taps and
            // the header return, goes to the listener with the tagged position.
            clickListener.onItemButtonClick(this, v, position);
        }

    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 through 6, so adding a row type means
        // raising this number.
        return 7;
    }

    /**
     * Order matters: a search keyword wins over everything, then the local header, then upload and
     * cache states of files, then recycle mode, then checkbox mode. For example, a file in CACHING
     * state shown with recycleMode on gets type 5, because the cache check comes before the
     * recycle check.
     */
    @Override
    public int getItemViewType(int position) {
        //搜索的话永远在第一个
        if (!TextUtils.isEmpty(searchKeyword)) {
            if (recycleMode) {
                return 6;
            }

            return 4;
        }

        FileItem2 item = items.get(position);
        if (item.isLocal()) {
            return 2;
        } else if ((item.getSourceType() == DatabaseContract.FileState.UPLOADING.ordinal() ||
                item.getSourceType() == DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal()
                 || item.getSourceType() == DatabaseContract.FileState.UPLOADING_ERROR.ordinal()
                 || item.getSourceType() == DatabaseContract.FileState.UPLOAD_CANCELING.ordinal())
                && item.getDirFlag() != 1) {//文件上传状态判断
            return 1;
        } else if (item.getSourceType() == DatabaseContract.FileState.CACHING.ordinal()
                && item.getDirFlag() != 1) {//文件缓存状态判断
            return 5;
        } else if (recycleMode) {
            return 6;
        }

        // Only items that reach this point get checkbox rows, so uploading or caching files keep
        // their progress layouts in selection mode.
        if (headerDisabled) {
            return 3;
        }
        
        return 0;
    }

    /**
     * 排序并保存排序模式.
     */
    private void sortItems(int sortMode) {
        // The mode is saved first, even when the list is null or empty. A leading header row is
        // taken out before sorting, and a new one from FileItem2.createLocal is put back at index
        // 0, so the header never moves.
        synchronized (lock) {
            VelvovikConfig.setListSort(context, sortMode);
            if (items != null && items.size() > 0) {
                boolean islocal = false;
                if (items.get(0).isLocal()) {
                    islocal = true;
                    items.remove(0);
                }

                // Collections.sort is stable, so items that compare equal keep their previous
                // relative order.
                switch (sortMode) {
                    case 0:
                        Collections.sort(items, new TypeComparator());
                        break;
                    case 1:
                        Collections.sort(items, new DateComparator());
                        break;
                    case 2:
                        Collections.sort(items, new SizeComparator());
                        break;
                    default:
                        break;
                }

                if (islocal) {
                    items.add(0, FileItem2.createLocal());
                }
            }
        }
    }

    /**
     * 高亮初始化的视图.
     */
    private void highlightView(final View view) {
        // 选中
        view.setBackgroundColor(view.getResources().getColor(R.color.list_item_selected));// selector
        // 消失
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restores the same selector getView uses for unhighlighted normal rows.
                view.setBackgroundResource(R.drawable.listview_selector);// selector
            }
        }, 500);
    }

    /**
     * Caches child views per inflated row. Fields a layout does not use stay null, so each binding
     * case touches only the fields its own type set.
     */
    private static class ViewHolder {
        private ImageView icon;
        private ImageView checkIcon;

        //下拉菜单里面的菜单项目
        private Button dropdownButton;
        private AnimationFrameLayout animationLayout;
        private View shareControl;
        private View remarkControl;
        private Button starButton;
        private View moreControl;
        private View footOffsetView;
        private ImageView lockIcon;
        private TextView lastMemberText;
        private TextView nameText;
        private TextView sizeText;
        private TextView dateText;
        private View divider;
        private View itemRoot;

        /**
         * Header row controls; returnText is a plain View because only its enabled state changes.
         */
        private View returnView;
        private View returnText;

        private ImageView cancelButton;
        private ImageView reuploadButton;
        private TextView stateText;
        private ProgressBar progressBar;

        //回收站
        private Button recoverButton;
        private Button deleteButton;
    }

    /**
     * Orders directories before files (the higher dirFlag comes first). Then, when both items
     * start with a number, it orders by that leading number ascending, and after that by sort
     * category and sort key. For example, 2a and 10b compare by 2 < 10, so 2a comes first
     * regardless of their sort keys.
     */
    private class TypeComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            FileItem2 file1 = (FileItem2)lhs;
            FileItem2 file2 = (FileItem2)rhs;

            int field1 = file1.getDirFlag();
            int field2 = file2.getDirFlag();
            if (field1 > field2) {
                return -1;
            }
            if (field1 < field2) {
                return 1;
            }

            // same type
            if (file1.startsWithNumber() && file2.startsWithNumber() &&
                    file1.getLeadingNumber() < file2.getLeadingNumber()) {
                return -1;
            }

            if (file1.startsWithNumber() && file2.startsWithNumber() &&
                    file1.getLeadingNumber() > file2.getLeadingNumber()) {
                return 1;
            }

            // Reached when the dirFlags match and at least one item does not start with a number,
            // or both leading numbers are equal.
            if (file1.getSortCategory() < file2.getSortCategory()) {
                return -1;
            }

            if (file1.getSortCategory() > file2.getSortCategory()) {
                return 1;
            }

            return file1.getSortKey().compareTo(file2.getSortKey());
        }
    }

    /**
     * Here the lower dirFlag comes first, so files precede directories, the reverse of
     * TypeComparator. Within each kind, larger sizes come first, for example size 5000 before 300.
     * Ties fall back to sort category, then sort key.
     */
    private class SizeComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            FileItem2 file1 = (FileItem2)lhs;
            FileItem2 file2 = (FileItem2)rhs;

            int field1 = file1.getDirFlag();
            int field2 = file2.getDirFlag();
            if (field1 < field2) {
                return -1;
            }
            if (field1 > field2) {
                return 1;
            }

            long size1 = file1.getFileSize();
            long size2 = file2.getFileSize();


            if (size1 < size2) {
                return 1;
            }

            if (size1 > size2) {
                return -1;
            }

            if (file1.getSortCategory() < file2.getSortCategory()) {
                return -1;
            }

            if (file1.getSortCategory() > file2.getSortCategory()) {
                return 1;
            }

            return file1.getSortKey().compareTo(file2.getSortKey());
        }
    }

    /**
     * Ignores dirFlag entirely, so files and directories are interleaved. The newer dateline comes
     * first, for example 1700 before 1500, then sort category and sort key decide.
     */
    private class DateComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            FileItem2 file1 = (FileItem2)lhs;
            FileItem2 file2 = (FileItem2)rhs;

            long field1 = file1.getLastDateline();
            long field2 = file2.getLastDateline();

            if (field1 > field2) {
                return -1;
            }
            if (field1 < field2) {
                return 1;
            }

            //same date
            if (file1.getSortCategory() < file2.getSortCategory()) {
                return -1;
            }

            if (file1.getSortCategory() > file2.getSortCategory()) {
                return 1;
            }

            return file1.getSortKey().compareTo(file2.getSortKey());
        }
    }

    /**
     * 把当前项目多选标记为checked或unchecked.
     * @param chked the checked state to apply to all items
     */
    public void setChecked(boolean chked) {
        // Does nothing when items is null. Otherwise it skips the local header row so it never
        // becomes selected, then redraws.
        synchronized (lock) {
            if (items == null) {
                return;
            }
            for (FileItem2 i : items) {
                if (i.isLocal()) {
                    continue;
                }
                i.setChecked(chked);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Stops at the first checked directory. Returns false when items is null or when none of the
     * checked items is a directory.
     */
    public boolean hasSelectedDirectory() {
        synchronized (lock) {
            if (items == null) {
                return false;
            }
            for (FileItem2 i : items) {
                if (i.getDirFlag() == 1
                        && i.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts checked files only and ignores directories; for example, two checked files plus one
     * checked folder give 2. Returns 0 for a null list.
     */
    public int countSelectedFiles() {
        synchronized (lock) {
            int count = 0;

            if (items == null) {
                return count;
            }

            for (FileItem2 i : items) {
                if (i.getDirFlag() != 1
                        && i.isChecked()) {
                    count++;
                }
            }

            return count;
        }
    }

    /**
     * 获取选中文件的大小.
     */
    public long getSelectedSize() {
        // Sums the sizes of checked files only. With two checked files of 1024 and 2048 plus a
        // checked folder, the result is 3072, since the folder adds nothing. Returns 0 for a null
        // list.
        synchronized (lock) {
            long size = 0;

            if (items == null) {
                return size;
            }

            for (FileItem2 i : items) {
                if (i.getDirFlag() != 1
                        && i.isChecked()) {
                    size += i.getFileSize();
                }
            }

            return size;
        }
    }

    /**
     * Receives this adapter, the clicked view and the position read from that view's tag.
     */
    public interface ItemClickListener {
        void onItemButtonClick(FileListAdapter2 adapter, View v, int position);
    }
}
