/*
 * Fragment with no members of its own beyond Fragment.
 */
package com.hyphenate.chatuidemo.ui;

import android.app.Fragment;

public class TaskFragment extends Fragment {
}
