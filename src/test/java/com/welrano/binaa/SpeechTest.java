/*
 * Checks the clip keys that speech is built from. Numbers.compose turns a value into number clips,
 * and Phrases turns step, hire and handover events into clip lists, mapping names through its JSON
 * id tables. Db.fromStrings is also checked: it fills absent optional fields with defaults and
 * throws JSONException when a required stage field is missing.
 */
package com.welrano.binaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

/** Numbers.compose, the Phrases lines and Db.fromStrings. */
public class SpeechTest {

    private static List<String> list(String... s) { return Arrays.asList(s); }

    @Test
    public void numbersUseOrdinalsForStepsAndTheRightPowerWordForms() {
        // With the ordinal flag set, 24 gives an o_ clip, while 25 and 0 stay as n_ cardinal
        // clips.
        assertEquals(list("o_24"), Numbers.compose(24, true));
        assertEquals(list("n_25"), Numbers.compose(25, true));
        assertEquals(list("n_0"), Numbers.compose(0, true));
        // The thousands word changes with the count: 2 takes a single clip, 5 takes the plural, 11
        // takes the _tn form and 100 takes the singular.
        assertEquals(list("n_thousand2"), Numbers.compose(2000, false));
        assertEquals(list("n_5", "n_thousands"), Numbers.compose(5000, false));
        assertEquals(list("n_11", "n_thousand_tn"), Numbers.compose(11000, false));
        assertEquals(list("n_100", "n_thousand"), Numbers.compose(100000, false));
        // A single billion is one clip. Each lower group splits into hundreds and remainder w_
        // clips followed by its power word, so 234 becomes w_200, w_34 and n_million_tn.
        assertEquals(list("n_billion", "w_200", "w_34", "n_million_tn", "w_500", "w_67", "n_thousand_tn", "w_800", "w_90"),
                Numbers.compose(1_234_567_890L, false));
        // Values below zero or above MAX give a one-element list holding null.
        assertEquals(Arrays.asList((String) null), Numbers.compose(-1, false));
        assertEquals(Arrays.asList((String) null), Numbers.compose(Numbers.MAX + 1, false));
    }

    /**
     * Maps one action name and one worker name to their clip ids; names missing from these tables
     * are looked up in the tests below.
     */
    private static final Phrases PHRASES = new Phrases(
            "{\"action_ids\": {\"صب\": \"ac_01\"}, \"workers_ids\": {\"بناء\": \"wk_1\"}}");

    private static Game.StepResult step(String key, String name) {
        Game.StepResult r = new Game.StepResult();
        r.stageKey = key; r.stageName = name; r.buildingId = "block5"; r.actionName = "صب";
        r.stepNo = 2; r.stepTotal = 25;
        return r;
    }

    @Test
    public void stepLinesNameTheActionStageAndStepOrTheStageChange() {
        // The digit 5 in the stage name becomes n_5 followed by st_floors. The step is read as
        // ordinal 2 of cardinal 25.
        Say mid = PHRASES.step("", step("skel", "صب أسقف 5 أدوار عمارة"));
        assertEquals(list("ac_01", "st_skel", "b_block5", "n_5", "st_floors", "o_step", "o_2", "o_of", "n_25"), mid.clips);
        assertTrue(mid.complete);

        // When a stage is finished, the line names the finished stage and the next one, each with
        // a _works clip and the building.
        Game.StepResult done = step("dig", "أعمال حفر وردم عمارة");
        done.stageDone = true; done.nextStageKey = "steel"; done.nextStageName = "أعمال حديد وصب عمارة";
        assertEquals(list("o_stage_done", "st_dig_works", "b_block5", "o_next_stage", "st_steel_works", "b_block5"),
                PHRASES.step("", done).clips);

        // Once the project is finished, o_ready replaces the next-stage part; with stageDone
        // cleared, only o_ready is left.
        done.projectDone = true;
        assertEquals(list("o_stage_done", "st_dig_works", "b_block5", "o_ready"), PHRASES.step("", done).clips);
        done.stageDone = false;
        assertEquals(list("o_ready"), PHRASES.step("", done).clips);

        Game.StepResult unknown = step("skel", "هيكل");
        unknown.actionName = "غير معروف";
        // An action name that is not in action_ids marks the phrase as incomplete.
        assertFalse(PHRASES.step("", unknown).complete);
        assertEquals(list("o_hired", "wk_1"), PHRASES.hired("", "بناء").clips);
    }

    @Test
    public void handoverLineSaysTheLateDaysOrOnTime() {
        Game.Completion c = new Game.Completion();
        // Three late days add k_late, n_3, k_day and k_late_tail after the payout and its currency
        // word.
        c.payout = 300; c.late = true; c.lateDays = 3;
        assertEquals(list("k_handed", "b_room", "k_handed_client", "c_c001", "k_paid", "n_300", "k_pound",
                "k_late", "n_3", "k_day", "k_late_tail"), PHRASES.handover("", c, "room", "c001").clips);
        c.late = false;
        // An on-time handover puts k_ontime at index 7, the place k_late held.
        assertEquals("k_ontime", PHRASES.handover("", c, "room", "c001").clips.get(7));
    }

    /**
     * The first action has no sfx of its own, so it is expected to take the stage's site_prep; the
     * second keeps hammer.
     */
    private static final String STAGE = "{\"key\": \"prep\", \"name\": \"تجهيز\", \"sfx\": \"site_prep\", \"steps\": 2,"
            + " \"actions\": [{\"name\": \"تنظيف\"}, {\"name\": \"دق\", \"sfx\": \"hammer\"}]}";

    @Test
    public void dbFillsDefaultsAndRefusesAMissingRequiredField() throws Exception {
        String building = "[{\"id\": \"b\", \"name\": \"بيت\", \"cat\": \"سكني\", \"level\": 1, \"cost\": 10002,"
                + " \"price\": 12000, \"days\": 5, \"workers\": \"w\", \"materials\": \"m\", \"stages\": [" + STAGE + "]}]";
        Db db = Db.fromStrings(building, "[{\"id\": \"c\", \"name\": \"ن\", \"type\": \"t\", \"budget\": 1,"
                + " \"patience\": 1, \"minLevel\": 1}]");
        Db.Building b = db.building("b");
        // The building JSON gives no labor cost, so 2501 is the value the loader derives for a
        // cost of 10002.
        assertEquals(2501, b.laborCost);
        assertEquals("", b.desc);
        assertTrue(b.equipment.isEmpty());
        Db.Stage st = b.stages.get(0);
        assertEquals(0, st.materialCost);
        assertEquals("", st.tools);
        assertEquals("site_prep", st.actions.get(0).sfx);
        assertEquals("hammer", st.actions.get(1).sfx);
        assertTrue(db.client("c").pref.isEmpty());
        assertEquals("", db.client("c").bio);
        try {
            // Removing steps must throw JSONException, which the empty catch accepts. If the call
            // returns instead, the next line fails the test.
            Db.fromStrings(building.replace("\"steps\": 2,", ""), "[]");
            throw new AssertionError("a stage without steps was accepted");
        } catch (JSONException expected) {
        }
    }
}
