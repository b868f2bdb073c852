package com.beldedex.flip.utils;

/**
 * Playable range of a media activity, in whole seconds: start inclusive, end exclusive.
 */
public class Segment {

    private final int start;
    private final int end;

    public Segment(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean hasSecond(int second) {
        return second >= start && second < end;
    }

    /**
     * Where playback resumes from miliseconds: this segment's start when it lies ahead, else -1.
     */
    public int closestMilisecond(int miliseconds) {
        return start * 1000 > miliseconds ? start * 1000 : -1;
    }
}
