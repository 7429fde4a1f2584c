/*
 * Checks that every phrase the voice can be asked for, and every sound effect a stage or action
 * names, maps to something Voice or Sound can play. The first test walks each building, client,
 * stage and action from Db and builds the matching phrase through Phrases. The second test pins
 * down what makes a single spoken line playable.
 */
package com.welrano.binaa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped assets find every clip and effect they name, through Phrases, Voice and Sound. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    @Test
    public void everyNameInTheAssetsResolvesToARawResource() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Db db = Db.load(ctx);
        InputStream in = ctx.getAssets().open("voice_maps.json");
        // The \A delimiter makes Scanner return the whole stream as one token, so Phrases receives
        // the complete map text.
        Phrases phrases = new Phrases(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        Voice voice = new Voice(ctx, null);
        Sound sound = new Sound(ctx);
        for (Db.Building b : db.buildings) {
            assertTrue(b.workers, voice.canPlay(phrases.hired("", b.workers)));
            for (Db.Client c : db.clients) assertTrue(c.id, voice.canPlay(phrases.accepted("", c.id, b.id)));
            for (Db.Stage st : b.stages) {
                assertTrue(st.sfx, sound.has(st.sfx));
                for (Db.StageAction a : st.actions) {
                    assertTrue(a.sfx, sound.has(a.sfx));
                    Game.StepResult r = new Game.StepResult();
                    // Only the fields the step phrase reads are filled, and step 1 is paired with
                    // the stage's real step total.
                    r.stageKey = st.key; r.stageName = st.name; r.buildingId = b.id; r.actionName = a.name;
                    r.stepNo = 1; r.stepTotal = st.steps;
                    assertTrue(a.name + " / " + st.name, voice.canPlay(phrases.step("", r)));
                }
            }
        }
    }

    @Test
    public void voicePlaysOnlyCompleteLinesWhoseClipsAllExist() {
        Voice voice = new Voice(RuntimeEnvironment.getApplication(), null);
        // A line is playable only when it holds at least one clip and each clip exists. A known
        // clip plus a number passes, while an unknown name, a null entry or an empty line fails.
        assertTrue(voice.canPlay(new Say("").c("k_home").num(25)));
        assertFalse(voice.canPlay(new Say("").c("k_home", "no_such_clip")));
        assertFalse(voice.canPlay(new Say("").c("k_home", null)));
        assertFalse(voice.canPlay(new Say("")));
    }
}
