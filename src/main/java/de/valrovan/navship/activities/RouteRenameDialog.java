/*
 * Handles a confirmed route rename from a text input dialog, writing the new name into
 * RouteLoadInfo's static route state and the action bar title. Online routes keep every content
 * line after the first, replace the first line with the new name and re-upload under the same
 * createdAt. Offline routes rename the .rou file under the main activity's currentTitle path. Both
 * paths reload the routes list when it is still alive.
 */
package de.valrovan.navship.activities;

import app.ui.TextInputDialog;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.ActionBar;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.io.File;

class RouteRenameDialog extends TextInputDialog {
    final RouteLoadInfo routeInfo;

    RouteRenameDialog(RouteLoadInfo routeInfo, Context context, int label, int hint, boolean allowAddingNewLines) {
        super(context, label, hint, allowAddingNewLines);
        this.routeInfo = routeInfo;
    }

    @Override
    public boolean onConfirm(String newName) {
        // Strips all line breaks, CRLF first and then lone CR and LF, because the name becomes
        // either the first content line or a file name.
        newName = newName.replace("\r\n", "");
        newName = newName.replace("\r", "");
        newName = newName.replace("\n", "");
        ActionBar actionBar = this.routeInfo.getSupportActionBar();
        if (RouteLoadInfo.isOnline) {
            Log.e("navshiproutes", "created_at > " + RouteLoadInfo.createdAt);
            Log.e("navshiproutes", "content_vl > " + newName);
            // Example: content Old\np1\np2 renamed to New becomes New\np1\np2; the loop starts at
            // 1 to drop the old first line, and content without a newline becomes just the new
            // name.
            String[] parts = RouteLoadInfo.fileName.split("\n");

            String newFileName = newName;

            for (int i = 1; i < parts.length; i++) {
                newFileName = newFileName + "\n" + parts[i];
            }

            if (RouteLoadInfo.hasMainActivity() && RouteLoadInfo.getMainActivity().router != null) {
                // The online route's content is kept in fileName, so rewriting its first line and
                // uploading it with the same createdAt performs the rename.
                RouteLoadInfo.fileName = newFileName;
                RouteLoadInfo.getMainActivity().router.uploadRoute(RouteLoadInfo.fileName, RouteLoadInfo.createdAt, R.string.route_rename_success_message);
                RouteLoadInfo.routeTitle = newName;
                if (actionBar != null) {
                    actionBar.setTitle(newName);
                }

                if (RouteLoadInfo.hasSettings()) {
                    RouteLoadInfo.getSettings().reloadRoutes();
                }
            }
        } else if (!newName.isEmpty()) {
            File file = new File(RouteLoadInfo.getMainActivity().currentTitle + "/" + RouteLoadInfo.fileName);
            File newFile = new File(RouteLoadInfo.getMainActivity().currentTitle + "/" + newName + ".rou");
            if (!file.renameTo(newFile)) {
                Log.e("navshiproutes", "rename failed");
                MainActivity.showMessage(RouteLoadInfo.getMainActivity().getResources().getString(R.string.error_route_file));
            } else {
                RouteLoadInfo.routeTitle = newName;
                RouteLoadInfo.fileName = newName + ".rou";
                if (actionBar != null) {
                    actionBar.setTitle(newName);
                }

                MainActivity.showMessage(RouteLoadInfo.getMainActivity().getResources().getString(R.string.route_rename_success_message));
                if (RouteLoadInfo.hasSettings()) {
                    RouteLoadInfo.getSettings().reloadRoutes();
                }
            }
        }

        return true;
    }
}
