/*
 * Single-method callback that receives an int position.
 */
package com.beldedex.flip.utils;

public interface OnBottomReachedListener {
    void onBottomReached(int position);
}
