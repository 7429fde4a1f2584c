package com.welrano.binaa;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared view plumbing for the menu screens: one scrolling root layout per
 * screen with a status line, headings, text and buttons.
 */
public class Ui {
    /** Per-screen container with the hidden status line on top. */
    public static class Screen {
        /**
         * root holds the content; scroll wraps root as its only child.
         */
        public LinearLayout root;
        public ScrollView scroll;
        public TextView status;
        public List<Button> buttons = new ArrayList<>();
        public String focusTag;
    }

    /**
     * Creates a scrollable vertical layout whose first child is a status line,
     * initially hidden.
     */
    public static Screen newScreen(Context ctx) {
        // The status line is the first child and starts GONE, so it takes no space until shown.
        Screen s = new Screen();
        s.scroll = new ScrollView(ctx);
        s.root = new LinearLayout(ctx);
        s.root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(ctx, 12);
        s.root.setPadding(pad, pad, pad, pad);
        s.status = new TextView(ctx);
        s.status.setTextSize(17);
        s.status.setPadding(0, 0, 0, dp(ctx, 8));
        s.status.setVisibility(View.GONE);
        s.root.addView(s.status);
        // A ScrollView takes a single child, so further views go into root, not scroll.
        s.scroll.addView(s.root);
        return s;
    }

    public static TextView heading(Context ctx, String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(24);
        t.setTextColor(0xFF000000);
        t.setPadding(0, dp(ctx, 6), 0, dp(ctx, 10));
        // Focusable so focus navigation and screen readers can stop on the heading, not only on
        // buttons.
        t.setFocusable(true);
        return t;
    }

    public static TextView text(Context ctx, String s) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(18);
        t.setTextColor(0xFF444444);
        t.setPadding(0, dp(ctx, 4), 0, dp(ctx, 4));
        t.setFocusable(true);
        return t;
    }

    public static interface Action { void run(); }

    /** Full-width touch button with large text; the tag holds the given line. */
    public static Button btn(Context ctx, String label, final String speak,
                             final Action action) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setTextSize(19);
        // The spoken line travels as the view tag; it may differ from the label and may be null.
        b.setTag(speak);
        b.setMinHeight(dp(ctx, 52));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(ctx, 4), 0, dp(ctx, 4));
        b.setLayoutParams(lp);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { action.run(); }
        });
        return b;
    }

    public static int dp(Context ctx, int v) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 is 7.5,
        // stored as 8.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
