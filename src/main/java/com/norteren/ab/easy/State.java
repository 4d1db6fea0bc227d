package com.norteren.ab.easy;

import java.util.ArrayList;
import java.util.HashMap;

public class State extends HashMap<String,Object> {
    private ArrayList<Runnable> cleanupList = new ArrayList<>();

    public State() {
        super();
    }

    public void addCleanUp(Runnable r) {
        cleanupList.add(r);
    }
    /**
     * Runs cleanups in the order they were added. The size is read once, so cleanups added during
     * the loop are not run. The ones run are then removed, so each cleanup runs once.
     */
    public void cleanUp() {
        int len = cleanupList.size();
        for(int i = 0; i < len; i++) {
            Runnable r = cleanupList.get(i);
            r.run();
        }
        cleanupList.subList(0, len).clear();
    }
}
