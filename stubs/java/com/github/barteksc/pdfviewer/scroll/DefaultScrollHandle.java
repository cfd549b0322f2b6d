package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

/**
 * Stand-in for the PDF viewer library's scroll handle (the library is not served by a registry);
 * the stand-in viewer draws no handle. Written for this project.
 */
public class DefaultScrollHandle {
    public DefaultScrollHandle(Context context) {
    }
}
