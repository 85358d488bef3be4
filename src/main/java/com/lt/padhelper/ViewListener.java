/*
 * Callbacks for clicks, long clicks and tagging of a View.
 */
package com.lt.padhelper;

import android.view.View;

interface ViewListener {
    void onViewClicked(View view);
    void onViewLongClicked(View view);
    void onViewTagged(View view, String tag);
}
