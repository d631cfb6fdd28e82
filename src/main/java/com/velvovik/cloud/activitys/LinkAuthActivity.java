/*
 * Lets the user build a list of phone numbers and/or e-mail addresses and return it to the caller.
 * onCreate reads the allowed kinds and a semicolon-separated starting list from the launching
 * intent into authList. It then wires the views and hands authList to the adapter. Typed text is
 * checked against the allowed kinds before the send button adds it, and the adapter's delete
 * callback removes entries. The menu action joins the list with ";" and returns it with its size
 * as RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.LinkAuthAdapter;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.util.TextFormatter;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.util.ArrayList;

public class LinkAuthActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, LinkAuthAdapter.OnItemDeleteListener {
	private ListView listView;

	private LinkAuthAdapter adapter;

	private EmojiconEditText inputEdit;

	private MenuItem authMenuItem;

	private Button sendButton;

	/**
	 * Entries to return, in insertion order. The send button adds an entry only if it is absent,
	 * but entries loaded from the intent are not de-duplicated.
	 */
	private ArrayList<String> authList = new ArrayList<String>();

	/**
	 * Set from the "link_auth_mobile" extra. With mailAuth it decides the input hint and which
	 * validator the text watcher applies.
	 */
	private boolean mobileAuth = false;

	private boolean mailAuth = false;

	private void initViews() {
		sendButton = (Button) findViewById(R.id.link_auth_send_btn);
		inputEdit = (EmojiconEditText) findViewById(R.id.link_auth_edit);
		listView = (ListView) findViewById(R.id.list);

		sendButton.setEnabled(false);
		// With neither flag set, no hint is set here, so the layout's own hint stays.
		if (mobileAuth && mailAuth) {
			inputEdit.setHint(String.format(getString(R.string.link_auth_edit_hint),
					getString(R.string.link_auth_emailphone)));
		}
		else if (mobileAuth) {
			inputEdit.setHint(String.format(getString(R.string.link_auth_edit_hint),
					getString(R.string.link_auth_phone)));
		}
		else if (mailAuth) {
			inputEdit.setHint(String.format(getString(R.string.link_auth_edit_hint),
					getString(R.string.link_auth_email)));
		}

		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String content = s.toString();

				// Empty text disables the button before returning.
				if (content.length() == 0) {
					sendButton.setEnabled(false);
					return;
				}

				// Sending is only allowed for a valid phone number or e-mail address, depending on the allowed kinds
				boolean bEnable = false;

				if (mobileAuth && mailAuth) {
					if (TextFormatter.isEmail(content) || TextFormatter.isPhoneNumber(content)) {
						bEnable = true;
					}
				}
				else if (mobileAuth) {
					if (TextFormatter.isPhoneNumber(content)) {
						bEnable = true;
					}
				}
				else if (mailAuth) {
					if (TextFormatter.isEmail(content)) {
						bEnable = true;
					}
				}
				else {
					// Neither kind is allowed, so the button keeps its current state. It starts
					// disabled and empty text disables it, so it never becomes enabled here.
					return;
				}

				sendButton.setEnabled(bEnable);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					TextFormatter.hideSoftKeyboard(LinkAuthActivity.this, inputEdit);
				}
			}
		});

		inputEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
						break;
					default:
						break;
				}
				return false;
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String authString = inputEdit.getText().toString();
				// indexOf compares with equals, so an exact repeat is not added again, though the
				// field is still cleared.
				if (authList.indexOf(authString) == -1) {
					authList.add(authString);
					adapter.notifyDataSetChanged();
				}
				inputEdit.setText("");
				sendButton.setEnabled(false);
				// Relies on onCreateOptionsMenu having already assigned authMenuItem. Adding an
				// entry makes returning the list possible.
				authMenuItem.setEnabled(true);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int scrollState;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.scrollState = scrollState;
				handleScrollState();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			                     int totalItemCount) {
			}

			private void handleScrollState() {

			}
		});

		listView.setOnItemClickListener(this);
	}

	private void initAdapter() {
		adapter = new LinkAuthAdapter(this, authList, this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemDelete(LinkAuthAdapter listAdapter, int position) {
		// authList.remove(String) drops the first equal entry, so the two lists stay in step even
		// when the position differs.
		String str = (String) listAdapter.getItem(position);
		if (str != null) {
			listAdapter.removeItem(position);
			authList.remove(str);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yk_activity_link_auth);
		setTitle(R.string.link_auth_title);

		mobileAuth = getIntent().getBooleanExtra("link_auth_mobile", false);
		mailAuth = getIntent().getBooleanExtra("link_auth_mail", false);

		String outAuthString = getIntent().getStringExtra("link_auth");
		// An empty extra yields an empty list. Otherwise, for example, "a;b" gives two entries,
		// and String.split drops trailing empties, so "a;b;" also gives two.
		if (outAuthString.length() > 0) {
			String[] arrAuths = outAuthString.split(";");
			for (int i = 0; i < arrAuths.length; i++) {
				authList.add(arrAuths[i]);
			}
		}

		// initViews must run first because initAdapter attaches the adapter to the listView it
		// finds.
		initViews();
		initAdapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_link_auth, menu);
		authMenuItem = menu.findItem(R.id.btn_menu_link_auth);
		// The return action starts disabled when no entries were passed in.
		authMenuItem.setEnabled(authList.size() > 0);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.btn_menu_link_auth:
				Intent data = new Intent();
				// For example, ["a","b"] is returned as "a;b" with link_auth_num 2, the same
				// format onCreate parses.
				data.putExtra("link_auth", TextFormatter.join(authList, ";"));
				data.putExtra("link_auth_num", authList.size());
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
		}

		// Runs even after finish() so the base class still sees the selection.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	                        long id) {

	}
}
