/*
 * Callback interface with one no-argument method, onLoadMore, that returns nothing.
 */
package com.htc.vpc.ui;

public interface OnLoadMoreListener {
    void onLoadMore();
}
