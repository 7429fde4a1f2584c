package com.welrano.binaa;

import java.util.ArrayList;
import java.util.List;

/**
 * Spoken form of numbers as a list of clip ids. Values outside 0..MAX yield
 * a single null chunk, which marks the spoken line as incomplete.
 */
public class Numbers {
    /**
     * Twelve nines: the largest value whose billions group stays below 1000.
     */
    public static final long MAX = 999_999_999_999L;

    /** Clip ids for the number; a null entry means no spoken form. */
    public static List<String> compose(long n, boolean forSteps) {
        List<String> out = new ArrayList<>();
        if (n < 0 || n > MAX) { out.add(null); return out; }
        // Step numbers 1 to 24 use a single ordinal clip; 0 and anything above 24 fall through to
        // cardinal clips.
        if (forSteps && n >= 1 && n <= 24) { out.add("o_" + n); return out; }
        if (n == 0) { out.add("n_0"); return out; }

        // Split into 3-digit groups: 1,234,567,890 gives b=1, m=234, k=567, u=890.
        int b = (int) (n / 1_000_000_000L);
        int m = (int) ((n / 1_000_000L) % 1000);
        int k = (int) ((n / 1000L) % 1000);
        int u = (int) (n % 1000);

        boolean first = true;
        // first stays true until a group emits, so only the leading group gets "n_" clips and
        // later groups get the "w_" form.
        if (b > 0) first = !group(out, b, "billion", true);
        if (m > 0) first = !group(out, m, "million", first);
        if (k > 0) first = !group(out, k, "thousand", first);
        if (u > 0) first = !group(out, u, "", first);
        return out;
    }

    /** Append one 3-digit group; returns true if anything was emitted. */
    private static boolean group(List<String> out, int v, String name, boolean powerFirst) {
        int before = out.size();
        int h = v / 100, t = v % 100;
        int hv = h * 100;
        boolean pf = powerFirst;

        // A named group of 1 or 2 is the power word alone: 2,000 yields only "n_thousand2".
        if (name.length() > 0 && v <= 2 && v >= 1) {
            out.add((pf ? "n_" : "w_") + name + (v == 2 ? "2" : ""));
            return true;
        }
        if (h > 0) { out.add((pf ? "n_" : "w_") + hv); pf = false; }
        if (t > 0) { out.add((pf ? "n_" : "w_") + t); }
        if (name.length() > 0) {
            // The power word's form depends on the group's last two digits: 5,000 ends in
            // "n_thousands", 11,000 in "n_thousand_tn", 100,000 in "n_thousand".
            if (t >= 3 && t <= 10) out.add("n_" + name + "s");
            else if (t >= 11) out.add("n_" + name + "_tn");
            else out.add("n_" + name);
        }
        return out.size() > before;
    }
}
