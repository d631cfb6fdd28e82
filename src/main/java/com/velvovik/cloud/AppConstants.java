package com.velvovik.cloud;

import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fixed values shared by the screens and the core layer.
 */
public final class AppConstants {

    private AppConstants() {
    }

    /**
     * Where a preview or download comes from ("preview_type": 0 a library file, 1 a file sent in a
     * dialog message) mapped to the transfer's data_type, which DownloadThread reads as the way to
     * ask for the file's addresses: 0 by library path (/2/file/open), 1 by file hash
     * (/1/file/get_url_by_filehash). An unknown source gives 0.
     */
    public static final SparseIntArray TaskIds = new SparseIntArray();

    static {
        TaskIds.put(0, 0);
        TaskIds.put(1, 1);
    }

    /**
     * Display order of the permission names of a member or department (LetterOrderComparator):
     * from viewing up to administering a file.
     */
    public static final Map<String, Integer> letterOrder;

    /**
     * The text shown for each permission name (TextFormatter.formatList), as string resources.
     */
    public static final Map<String, Integer> PERMISSION_NAMES;

    static {
        String[] order = {"file_preview", "file_read", "file_upload", "file_write", "file_delete",
                "file_delete_com", "file_recycle", "file_history", "file_discuss", "file_link"};
        Map<String, Integer> orderMap = new HashMap<>();
        for (int i = 0; i < order.length; i++) {
            orderMap.put(order[i], i);
        }
        letterOrder = Collections.unmodifiableMap(orderMap);

        Map<String, Integer> names = new LinkedHashMap<>();
        names.put("file_preview", R.string.permission_name_file_preview);
        names.put("file_read", R.string.permission_name_file_read);
        names.put("file_upload", R.string.permission_name_file_upload);
        names.put("file_write", R.string.permission_name_file_write);
        names.put("file_delete", R.string.permission_name_file_delete);
        names.put("file_delete_com", R.string.permission_name_file_delete_com);
        names.put("file_recycle", R.string.permission_name_file_recycle);
        names.put("file_history", R.string.permission_name_file_history);
        names.put("file_discuss", R.string.permission_name_file_discuss);
        names.put("file_link", R.string.permission_name_file_link);
        PERMISSION_NAMES = Collections.unmodifiableMap(names);
    }

    /**
     * The "check_mode" values of the member pickers in which several members are chosen: 1 members
     * for a library (with a role), 2 members for a department, 3 receivers of a shared file. Mode 0
     * browses, 5 picks a department and 15 picks the member a departing member's files go to.
     */
    private static final Set<Integer> MULTI_SELECT = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(1, 2, 3)));

    public static final Set<Integer> SELECTABLE_TYPES = MULTI_SELECT;
    public static final Set<Integer> MULTI_SELECT_CHECK_MODES = MULTI_SELECT;
    public static final Set<Integer> MULTI_SELECT_MODES = MULTI_SELECT;
    public static final Set<Integer> CHECKABLE_MODES = MULTI_SELECT;
    public static final Set<Integer> MEMBER_SELECT_MODES = MULTI_SELECT;

    /**
     * Server error codes after which a folder listing no longer exists for the member: no
     * permission (40301), no such path (40400), no such library (40401), folder gone (40402). The
     * file list empties itself and the folder picker stops offering OK.
     */
    public static final Set<Integer> EMPTY_LIST_ERROR_CODES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(40301, 40400, 40401, 40402)));
    public static final Set<Integer> RELOAD_ERROR_CODES = EMPTY_LIST_ERROR_CODES;

    /**
     * Icons of the chat's "+" panel, in the order of R.array.chat_add_function_type: a library
     * file, a photo, a drawing.
     */
    public static final int[] chatFunctionIcons = {
            R.drawable.yk_chat_function_library,
            R.drawable.yk_chat_function_photo,
            R.drawable.yk_chat_function_draw
    };

    /**
     * Put between names joined into one line (TextFormatter.formatNames).
     */
    public static final String NAME_SEPARATOR = ", ";
}
