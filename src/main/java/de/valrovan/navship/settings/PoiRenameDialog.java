/*
 * A text input dialog that, on confirm, sets the entered text as the title of every checked
 * bookmark in the owning POIFragment. It then saves the bookmarks and rebuilds the fragment's list
 * so the new titles appear.
 */
package de.valrovan.navship.settings;

import app.map.BookmarkStore;
import app.ui.TextInputDialog;

import android.content.Context;

class PoiRenameDialog extends TextInputDialog {
    final POIFragment fragment;
    PoiRenameDialog(final POIFragment fragment, Context context, int title, int message, boolean cancellable) {
        super(context, title, message, cancellable);
        this.fragment = fragment;
    }

    @Override
    public boolean onConfirm(final String text) {
        for (int i = fragment.checkBoxes.size() - 1; i >= 0; --i) {
            if (fragment.checkBoxes.get(i).isChecked() && BookmarkStore.bookmarks.size() > i) {
                BookmarkStore.bookmarks.get(i).setTitle(text);
            }
        }
        BookmarkStore.saveBookmarks();
        fragment.populatePois(fragment.getActivity());
        return true;
    }
}
