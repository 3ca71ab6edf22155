package com.bridanix.Bridanix_Camera_Viewer.image;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts the files whose name ends in "." and the given extension.
 */
class ExtensionFileFilter implements FileFilter {
    private final String mSuffix;

    ExtensionFileFilter(String extension) {
        // The lower-casing uses Locale.US, so "JPG" and "jpg" match the same way on every device
        // locale.
        mSuffix = "." + extension.toLowerCase(Locale.US);
    }

    @Override
    public boolean accept(File f) {
        // Directories are refused even when their name ends in the extension.
        return f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(mSuffix);
    }
}
