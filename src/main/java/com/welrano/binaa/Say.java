package com.welrano.binaa;

import java.util.ArrayList;
import java.util.List;

/**
 * One spoken line: exact displayed text + ordered clip keys. Numbers are
 * decomposed into clips when the line is built.
 */
public class Say {
    public final String text;
    public final List<String> clips = new ArrayList<>();
    /** false when any clip had no spoken form (a chunk was null). */
    public boolean complete = true;

    public Say(String text) { this.text = text; }

    /**
     * Keys are appended in order. A null key is dropped but clears complete, and complete never
     * becomes true again.
     */
    public Say c(String... keys) {
        for (String k : keys) {
            if (k == null) complete = false; else clips.add(k);
        }
        return this;
    }

    public Say num(long n) { return addAll(Numbers.compose(n, false)); }

    public Say stepNum(long n) { return addAll(Numbers.compose(n, true)); }

    private Say addAll(List<String> ids) {
        for (String id : ids) {
            if (id == null) complete = false; else clips.add(id);
        }
        return this;
    }

    /**
     * Takes the other line's clips and incompleteness but keeps this line's own text.
     */
    public Say append(Say other) {
        clips.addAll(other.clips);
        if (!other.complete) complete = false;
        return this;
    }
}
