/*
 * Searches one mount for the keyword given in the intent and lists the results. onCreate reads the
 * keyword, mount id, optional parent path and mount properties, and builds an image loader for
 * thumbnails. initViews then wires two search fields, one in the content layout and one inflated
 * as a list header, and runs the first search. search turns the keyword and optional path into
 * Condition JSON and hands it to AccountManager with SearchCallback. The returned task is
 * cancelled in onDestroy.
 */
package com.velvovik.cloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.adapter.SearchResultAdapter;
import com.velvovik.library.BaseActivity;
import com.velvovik.library.ResultCallback;
import com.velvovik.library.data.Condition;
import com.velvovik.library.data.MountPropertyData;
import com.velvovik.library.image.ImageLoader;

public class SearchActivity extends BaseActivity {
    SearchResultAdapter resultAdapter;
    TextView emptyView;
    ImageLoader imageLoader;
    ListView listView;
    private int mountId;
    String parentPath;
    private AsyncTask searchTask;
    private String keyword;
    private TextView.OnEditorActionListener editorListener = new SearchEditorActionListener(this);
    private View.OnKeyListener keyListener = new SearchKeyListener(this);
    ResultCallback callback = new SearchCallback(this);
    MountPropertyData mountProperty;

    private void search(String keyword, String parentPath) {
        Condition condition = new Condition();
        Condition.Include include = new Condition.Include();
        include.setKeywords(Condition.addTextParam(keyword));

        // A null or empty parentPath leaves out the path rule, so the condition holds only the
        // keyword; a path such as "/docs" adds it as a prefix match.
        if (!TextUtils.isEmpty(parentPath)) {
            include.setPath(Condition.addPrefixParam(parentPath));
        }

        condition.setInclude(include);
        String conditionStr = condition.toJsonString();
        // Each call replaces searchTask, so onDestroy cancels only the latest search.
        searchTask = AccountManager.getInstance().searchFiles(this, callback, conditionStr, mountId);
    }

    private void initViews() {
        // The header is inflated without a parent, so its views are reached through
        // header.findViewById. Calling findViewById on the activity finds the matching field in
        // the content layout instead.
        View header = getLayoutInflater().inflate(R.layout.search_edit_layout, null);
        EditText editText = (EditText) findViewById(R.id.stick_edit);
        editText.setOnEditorActionListener(editorListener);
        editText.setText(keyword);
        emptyView = (TextView) findViewById(R.id.empty);
        EditText editText2 = (EditText) header.findViewById(R.id.stick_edit);

        editText2.setOnEditorActionListener(editorListener);
        editText2.setOnKeyListener(keyListener);
        editText2.setText(keyword);
        // The sort button is hidden in both copies of the search bar.
        header.findViewById(R.id.stick_action_sort_btn).setVisibility(View.GONE);
        findViewById(R.id.stick_action_sort_btn).setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.list);

        // The search header sits inside the list, so it scrolls with the results.
        listView.addHeaderView(header);
        listView.setEmptyView(findViewById(R.id.empty_ll));
        listView.setOnItemClickListener(new SearchItemClickListener(this));
        // The first search runs as soon as the views are wired, using the keyword and path from
        // the intent.
        search(keyword, parentPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout_with_search_empty);
        setTitle(R.string.search);
        getTitleBar().showBack();
        int size = getResources().getDimensionPixelSize(R.dimen.list_item_image_size);
        imageLoader = new ImageLoader(this, size);
        imageLoader.init(this, ".thumbnail/");
        Intent intent = getIntent();
        keyword = intent.getStringExtra("keyword");
        mountId = intent.getIntExtra("mount_id", 0);
        parentPath = intent.getStringExtra("parent_path");
        mountProperty = intent.getParcelableExtra("mount_property_data");
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (imageLoader != null) {
            // The loader is destroyed before the search is cancelled, and both happen before
            // super.onDestroy.
            imageLoader.destroy();
        }

        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imageLoader != null) {
            // On pause the loader leaves scrolling mode, pauses and flushes its cache. onResume
            // only unpauses it and does not restore the scrolling state.
            imageLoader.setScrolling(false);
            imageLoader.setPaused(true);
            imageLoader.flushCache();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageLoader != null) {
            imageLoader.setPaused(false);
        }
    }


}
