/*
 * Reports which menu item was chosen for the list item at position.
 */
package org.ta.easy.view.recycler;

import android.view.MenuItem;
import android.view.View;

public interface OnRecyclerViewMenuListener {
    void onMenuItemClick(View v, int position, MenuItem item);
}
