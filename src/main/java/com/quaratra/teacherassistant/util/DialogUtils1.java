package com.quaratra.teacherassistant.util;

/** The download's loading dialog: the same dialog as DialogUtils. */
public class DialogUtils1 extends DialogUtils {
}
