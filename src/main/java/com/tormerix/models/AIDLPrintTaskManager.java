/*
 * Keeps one process-wide list of print entries shared by all callers; every method locks the class
 * so that adds, reads and clears never interleave, and getTask throws for an index outside
 * 0..size-1.
 */
package com.tormerix.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of the JSON print job being prepared.
 */
public class AIDLPrintTaskManager {
    private static final List<AIDLPrintModel> tasks = new ArrayList<>();

    public static synchronized void addTask(AIDLPrintModel model) {
        tasks.add(model);
    }

    public static synchronized AIDLPrintModel getTask(int i) {
        return tasks.get(i);
    }

    public static synchronized int getTaskSize() {
        return tasks.size();
    }

    public static synchronized void clearTask() {
        tasks.clear();
    }
}
