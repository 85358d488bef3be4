/*
 * Single callback that receives a changed index value.
 */
package com.lt.padhelper;

interface IndexListener {
    void onIndexChanged(int index);
}
