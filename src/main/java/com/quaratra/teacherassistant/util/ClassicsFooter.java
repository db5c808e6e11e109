/*
 * Passes the context to the library's classic footer and adds no behaviour of its own.
 */
package com.quaratra.teacherassistant.util;

import android.content.Context;

/** SmartRefreshLayout's classic load-more footer. */
public class ClassicsFooter extends com.scwang.smart.refresh.footer.ClassicsFooter {
    public ClassicsFooter(Context context) {
        super(context);
    }
}
