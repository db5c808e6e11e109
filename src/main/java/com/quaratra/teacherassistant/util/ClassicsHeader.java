/*
 * Passes the context to the library's classic header and adds no behaviour of its own.
 */
package com.quaratra.teacherassistant.util;

import android.content.Context;

/** SmartRefreshLayout's classic pull-down header. */
public class ClassicsHeader extends com.scwang.smart.refresh.header.ClassicsHeader {
    public ClassicsHeader(Context context) {
        super(context);
    }
}
