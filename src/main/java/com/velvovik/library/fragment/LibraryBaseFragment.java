package com.velvovik.library.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the library's and the app's content fragments (file lists, previews, message and
 * setting pages).
 */
public abstract class LibraryBaseFragment extends Fragment {
}
