package com.evdarix.lib.pdfreader.ui;

import android.app.Activity;

/**
 * Shell so the reader core compiles; the reader UI issue writes the real activity.
 */
public class PdfReaderActivity extends Activity {
}
