/*
 * Runs the app in a terminal, with Robolectric standing in for the device. Files saved under the
 * folder named by save.dir are copied into the app's files folder before MainActivity starts. Then
 * each input line taps a button, presses back or ends the loop, and the screen is printed again.
 * The buttons list is refilled by every show call and read by the loop, so a typed number always
 * refers to the screen printed last. After the activity is torn down, the save folder is emptied
 * and the app's files are copied back into it.
 */
package com.welrano.binaa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Console launcher: Robolectric is the Android host. It prints the visible screen, reads one line
 * at a time (a number taps that button, b presses back, q or the end of input leaves), and keeps
 * the app's files in the folder named by save.dir between launches. Not a test: run it with
 * JUnit's runner, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    private final List<Button> buttons = new ArrayList<>();

    @Test
    public void play() throws Exception {
        File save = new File(System.getProperty("save.dir", "save"));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        copy(save, files);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        show(app.get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("q")) {
            line = line.trim();
            // At most four digits, so parseInt cannot overflow. Any other input becomes 0, which
            // is out of range. For example, "3" on a screen with five buttons taps buttons.get(2).
            int n = line.matches("\\d{1,4}") ? Integer.parseInt(line) : 0;
            if (line.equals("b")) app.get().onBackPressed();
            else if (n >= 1 && n <= buttons.size()) buttons.get(n - 1).performClick();
            else { System.out.println("? اكتب رقم زر، أو b للرجوع، أو q للخروج"); continue; }
            // Runs main-looper tasks that are due within the next two seconds, including delayed
            // ones, before the screen is printed again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show(app.get());
        }
        // Teardown comes before the copy-back, so anything the activity writes while pausing or
        // stopping is saved too.
        app.pause().stop().destroy();
        save.mkdirs();
        // Old files are cleared first, so a file the app deleted does not come back on the next
        // launch.
        for (File f : save.listFiles()) f.delete();
        copy(files, save);
    }

    private void show(MainActivity a) {
        // Expects the content view's first child to be a container whose first child holds the
        // rows. Only direct children of that row holder are listed; nested groups are skipped.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup root = (ViewGroup) scroll.getChildAt(0);
        buttons.clear();
        System.out.println("----------");
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v.getVisibility() != View.VISIBLE) continue;
            // Button is tested before TextView because Button extends TextView and would otherwise
            // print as plain text.
            if (v instanceof Button) {
                buttons.add((Button) v);
                System.out.println("[" + buttons.size() + "] " + ((Button) v).getText());
            } else if (v instanceof TextView) {
                System.out.println(((TextView) v).getText());
            }
        }
    }

    /**
     * Copies regular files only, one level deep, replacing existing ones. A missing source folder
     * returns early without creating the target.
     */
    private static void copy(File from, File to) throws Exception {
        File[] list = from.listFiles();
        if (list == null) return;
        to.mkdirs();
        for (File f : list)
            if (f.isFile()) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
