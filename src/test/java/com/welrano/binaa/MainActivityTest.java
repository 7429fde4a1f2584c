package com.welrano.binaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAtHome() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup list = (ViewGroup) root.getChildAt(0);
        int buttons = 0;
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i) instanceof Button) buttons++;
        assertEquals(16, buttons);
        assertTrue(((TextView) list.getChildAt(2)).getText().toString().startsWith("المستوى 1"));
    }
}
