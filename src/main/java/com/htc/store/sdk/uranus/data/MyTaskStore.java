/*
 * Lazily created singleton holding one list of Future<Integer> results; getFutureList returns that
 * same live list, so every caller adds to and reads one shared instance.
 */
package com.htc.store.sdk.uranus.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class MyTaskStore {

    private static MyTaskStore ourInstance;
    private List<Future<Integer>> mFutureList;

    private MyTaskStore() {
        mFutureList = new ArrayList<>();
    }

    public synchronized static MyTaskStore getInstance() {
        if (ourInstance == null) {
            ourInstance = new MyTaskStore();
        }
        return ourInstance;
    }

    public List<Future<Integer>> getFutureList() {
        return mFutureList;
    }
}
