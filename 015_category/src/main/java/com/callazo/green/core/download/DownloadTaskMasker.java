package com.callazo.green.core.download;

import com.callazo.green.core.download.api.TaskSet;

/**
 * What a download task carries, as flag letters: M memory (the device's files and all its
 * parameters), P parameters to the field, U parameters from the field, V, S schedules, B the BBMD
 * table. The letters are kept in this order whatever order they were given in; other characters
 * are dropped. V is kept and shown, and no step of this server answers it.
 */
public class DownloadTaskMasker {
    private static final String LETTERS = "MPUVSB";
    private final String flags;

    public DownloadTaskMasker(String flags) {
        StringBuilder kept = new StringBuilder();
        String given = flags == null ? "" : flags.toUpperCase();
        for (char letter : LETTERS.toCharArray()) {
            if (given.indexOf(letter) >= 0)
                kept.append(letter);
        }
        this.flags = kept.toString();
    }

    public DownloadTaskMasker(TaskSet taskSet) {
        this(letters(taskSet));
    }

    private static String letters(TaskSet taskSet) {
        switch (taskSet) {
            case MEMORY: return "M";
            case BBMD: return "B";
            case MEMORY_BBMD: return "MB";
            case PARAM_DOWN: return "P";
            case PARAM_UP: return "U";
            case SCHEDULES: return "S";
            default: return "";
        }
    }

    public boolean has(char letter) {
        return flags.indexOf(letter) >= 0;
    }

    /** The letters of both. */
    public DownloadTaskMasker merge(DownloadTaskMasker other) {
        return new DownloadTaskMasker(flags + other.flags);
    }

    /**
     * The task set that covers the most of the flags: memory (with the BBMD table when B is set)
     * before parameters down, schedules, parameters up and the BBMD table alone.
     */
    public TaskSet toTaskSet() {
        if (has('M'))
            return has('B') ? TaskSet.MEMORY_BBMD : TaskSet.MEMORY;
        if (has('P'))
            return TaskSet.PARAM_DOWN;
        if (has('S'))
            return TaskSet.SCHEDULES;
        if (has('U'))
            return TaskSet.PARAM_UP;
        if (has('B'))
            return TaskSet.BBMD;
        return TaskSet.NONE;
    }

    @Override
    public String toString() {
        return flags;
    }
}
