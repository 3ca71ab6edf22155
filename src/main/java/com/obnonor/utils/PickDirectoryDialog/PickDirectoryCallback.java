/*
 * Receives the directory a user confirms in the directory picker dialog.
 */
package com.obnonor.utils.PickDirectoryDialog;

import java.io.File;

public interface PickDirectoryCallback {
	void onSelected(File file);
}
