/*
 * Builds Say objects that pair a displayed line with the ordered clip keys voicing it, one method
 * per game event. Each method starts a fresh Say, except levelUp, which extends the one it is
 * given, and chains c for fixed keys and num or stepNum for numbers. Ids become keys by prefixing
 * b_, c_, st_ or eq_, and action and worker names go through two maps parsed once in the
 * constructor. A null key, from a null id or a name absent from the maps, is dropped by Say.c and
 * marks the line incomplete instead of throwing.
 */
package com.welrano.binaa;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Formatters that emit a text line plus the ordered clip keys spoken for it.
 * Action and worker clip keys come from the bundled id maps.
 */
public class Phrases {

    private final JSONObject actions;
    private final JSONObject workers;

    /**
     * Expects one object with action_ids and workers_ids members; on failure whatever was assigned
     * before the exception is kept, so a missing workers_ids leaves the action map in place and
     * the worker map empty.
     */
    public Phrases(String actionIdsJson) {
        JSONObject a = new JSONObject(), w = new JSONObject();
        try {
            JSONObject root = new JSONObject(actionIdsJson);
            a = root.getJSONObject("action_ids");
            w = root.getJSONObject("workers_ids");
        } catch (Exception ignore) {
            // unreadable maps degrade to an empty mapping rather than a crash
        }
        this.actions = a;
        this.workers = w;
    }

    /**
     * A null id maps to a null key so the Say records a missing clip instead of holding the string
     * b_null.
     */
    private static String bKey(String id) { return id == null ? null : "b_" + id; }
    private static String cKey(String id) { return id == null ? null : "c_" + id; }
    private static String stKey(String key) { return key == null ? null : "st_" + key; }

    /** Stage clip (two stage names use a fixed clip), building clip and an optional floor count. */
    private void stage(Say s, String stageKey, String stageName, String buildingId) {
        String key = stKey(stageKey);
        // Names starting with either of two fixed prefixes share one clip whatever follows,
        // overriding the st_ key built from stageKey.
        if (stageName != null && stageName.startsWith("أعمال حفر وردم")) {
            key = "st_dig_works";
        } else if (stageName != null && stageName.startsWith("أعمال حديد وصب")) {
            key = "st_steel_works";
        }
        s.c(key, bKey(buildingId));
        if (stageName != null) {
            // When the name holds a digit run between the two fixed words, that count is spoken
            // before st_floors: a captured 3 adds n_3 then st_floors. Only the first match is
            // used.
            Matcher m = Pattern.compile("أسقف (\\d+) أدوار").matcher(stageName);
            if (m.find()) {
                s.num(Long.parseLong(m.group(1))).c("st_floors");
            }
        }
    }

    private String action(String name) {
        // has is checked first because optString returns an empty string for a missing key;
        // returning null instead flags the spoken line incomplete.
        return actions.has(name) ? actions.optString(name) : null;
    }

    private String worker(String workerId) {
        return workers.has(workerId) ? workers.optString(workerId) : null;
    }

    // --- errors / acks ---

    public Say home(String line) {
        return new Say(line).c("k_home");
    }

    // --- jobs ---

    public Say accepted(String line, String clientId, String buildingId) {
        return new Say(line).c("k_accepted_with", cKey(clientId), "k_for_building", bKey(buildingId));
    }

    // --- pay-cash-now ---

    public Say cashHire(String line, long amount) {
        return new Say(line).c("k_cash_hire").num(amount).c("k_pound");
    }

    public Say hired(String line, String workerId) {
        return new Say(line).c("o_hired", worker(workerId));
    }

    public Say matReady(String line) {
        return new Say(line).c("o_mat_ready");
    }

    public Say cashMat(String line, long amount) {
        return new Say(line).c("k_cash_mat").num(amount).c("k_pound");
    }

    public Say matBought(String line, String stageKey, String stageName, String buildingId) {
        Say s = new Say(line).c("o_mat_bought");
        stage(s, stageKey, stageName, buildingId);
        return s;
    }

    public Say needHire(String line) {
        return new Say(line).c("o_need_hire");
    }

    public Say needMat(String line) {
        return new Say(line).c("o_need_mat");
    }

    // --- rank up ---

    public Say levelUp(Say base, int level) {
        // Appends to and returns the given Say, so the level-up clips follow whatever base already
        // holds.
        return base.c("k_levelup").num(level).c("k_levelup_tail");
    }

    // --- equipment ---

    public Say cashEquip(String line, String equipmentKey) {
        return new Say(line).c("k_cash_equip", "eq_" + equipmentKey);
    }

    public Say boughtEquip(String line, String equipmentKey) {
        return new Say(line).c("k_bought", "eq_" + equipmentKey);
    }

    // --- settings ---

    public Say volume(String line, int pct) {
        return new Say(line).c("k_volume").num(pct).c("k_percent");
    }

    public Say speechOn(String line) {
        return new Say(line).c("k_speech_on");
    }

    // --- menu actions ---

    public Say newGame(String line) {
        return new Say(line).c("k_newgame");
    }

    public Say cancelled(String line) {
        return new Say(line).c("k_cancelled");
    }

    public Say restored(String line) {
        return new Say(line).c("k_restored");
    }

    public Say freshAfterCorrupt(String line) {
        return new Say(line).c("k_fresh_after_corrupt");
    }

    // --- construction ---

    public Say step(String line, Game.StepResult r) {
        // Cases in priority order: a finished stage that also ends the project names the stage
        // then o_ready; a finished stage otherwise names the next stage; a finished project alone
        // gives o_ready; any other step speaks the action, the stage and a step count.
        Say s = new Say(line);
        if (r.stageDone) {
            s.c("o_stage_done");
            stage(s, r.stageKey, r.stageName, r.buildingId);
            if (r.projectDone) {
                s.c("o_ready");
            } else {
                s.c("o_next_stage");
                stage(s, r.nextStageKey, r.nextStageName, r.buildingId);
            }
        } else if (r.projectDone) {
            s.c("o_ready");
        } else {
            s.c(action(r.actionName));
            stage(s, r.stageKey, r.stageName, r.buildingId);
            // stepNum uses the o_ ordinal clips for 1 to 24, so step 3 of 12 becomes o_step o_3
            // o_of o_12; values above 24 use cardinal number clips.
            s.c("o_step").stepNum(r.stepNo).c("o_of").stepNum(r.stepTotal);
        }
        return s;
    }

    // --- rewards ---

    public Say loginClaimed(String line, long amount) {
        return new Say(line).c("rw_received").num(amount).c("k_pound", "rw_daily_login");
    }

    public Say wheelWon(String line, long amount) {
        return new Say(line).c("rw_wheel", "rw_received").num(amount).c("k_pound");
    }

    // --- handover ---

    public Say handover(String line, Game.Completion r, String buildingId, String clientId) {
        Say s = new Say(line).c("k_handed", bKey(buildingId), "k_handed_client", cKey(clientId),
                "k_paid").num(r.payout).c("k_pound");
        // A late handover speaks the day count between k_late and k_day; otherwise only k_ontime
        // follows the payout.
        if (r.late) {
            s.c("k_late").num(r.lateDays).c("k_day", "k_late_tail");
        } else {
            s.c("k_ontime");
        }
        return s;
    }
}
