/*
 * Holds the whole state of a single-player contracting game and the rules that change it. That
 * state covers cash, experience and level, reputation, owned equipment and office upgrades, client
 * relations, pending offers and the one active project, plus loans, savings, daily missions, timed
 * rewards and achievements. Offers come from refreshOffers, accept turns one into the active
 * Project, initProject reconciles a loaded project with the building's current stages from Db,
 * executeStep advances it, and completeProject pays out and clears it. Cooldowns and daily rewards
 * take a day number or millisecond time from the caller, while executeStep and completeProject
 * read the system clock for missions. toJson and fromJson round-trip the state, and saveTo and
 * loadFrom wrap them with a temp file, a backup and a corrupt-file set-aside.
 */
package com.welrano.binaa;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public and are read and written directly as well as through the methods below; saveTo
 * is the only synchronized method.
 */
public class Game {

    /**
     * Immutable catalog entry; id is the key kept in the equipment set and compared against
     * Db.Building.equipment by missingEquipment, and price is what sellPrice takes 60 percent of.
     */
    public static class Equipment {
        public final String id, name, desc;
        public final long price;
        Equipment(String id, String name, long price, String desc) {
            this.id = id; this.name = name; this.price = price; this.desc = desc;
        }
    }

    /**
     * Searched in order by equipmentById; the zero-priced hand_tools entry is the one item a new
     * Game starts with and the one sellEquipment always refuses.
     */
    public static final List<Equipment> CATALOG = new ArrayList<>(Arrays.asList(
        new Equipment("hand_tools", "عدة يدوية أساسية", 0L, "مفكات ومطارق وأدوات يدوية للأعمال الصغيرة"),
        new Equipment("mixer_small", "خلاطة خرسانة صغيرة", 2500L, "لصب الأساسات والأسقف الصغيرة"),
        new Equipment("scaffolding", "سقالات معدنية", 3500L, "للوصول إلى الأدوار العلوية وأعمال المحارة"),
        new Equipment("truck", "سيارة نقل مواد", 9000L, "لنقل الطوب والرمل والأسمنت إلى الموقع"),
        new Equipment("mixer_big", "خلاطة خرسانة كبيرة", 12000L, "لصب الكميات الكبيرة بسرعة"),
        new Equipment("pump", "مضخة خرسانة", 14000L, "لصب الأدوار العالية"),
        new Equipment("excavator", "حفار", 18000L, "للحفر والردم في المساحات الكبيرة"),
        new Equipment("crane_tower", "ونش برجي (تاور كرين)", 45000L, "لرفع المواد في العمائر والأبراج"),
        new Equipment("finishing", "معدات تشطيبات حديثة", 7000L, "دهانات وسيراميك وكهرباء وسباكة بجودة عالية")));

    // تسلسلات المراحل القديمة، يُعرف كل منها بعدد مراحله
    private static final String[] SEQ_INFRA = {"prep", "dig", "base", "steel", "asph", "mark", "hand"};
    /**
     * legacySeq tells these sequences apart only by length (7, 8, 12, 14, 15, 16), and
     * legacyStageCost branches on lengths 7 and 8, so each sequence must keep a length no other
     * one has.
     */
    private static final String[] SEQ_CITY = {"plan", "roads", "util", "power", "blocks", "services", "green", "hand"};
    private static final String[] SEQ_S1 = {"prep", "dig", "found", "skel", "brick", "plumb", "elec", "plaster", "tiles", "paint", "doors", "hand"};
    private static final String[] SEQ_S2 = {"prep", "dig", "found", "steel", "skel", "brick", "scaf", "plumb", "elec", "plaster", "tiles", "paint", "doors", "hand"};
    private static final String[] SEQ_S3 = {"prep", "dig", "found", "steel", "skel", "brick", "scaf", "plumb", "elec", "plaster", "tiles", "paint", "facade", "doors", "hand"};
    private static final String[] SEQ_S4 = {"prep", "dig", "found", "steel", "skel", "brick", "scaf", "plumb", "elec", "plaster", "tiles", "paint", "facade", "elev", "doors", "hand"};
    // مفاتيح المراحل التي لها تكلفة مواد (20 مرحلة)
    private static final String[] LEGACY_MAT_KEYS = {
        "found", "skel", "brick", "plumb", "elec", "plaster", "tiles", "paint", "facade", "elev",
        "doors", "base", "asph", "steel", "blocks", "util", "power", "roads", "green", "services"};

    /** تكلفة مواد مرحلة في التسلسل القديم: 55% من التكلفة موزعة على مراحل المواد */
    static long legacyStageCost(long cost, String[] seq, int idx) {
        String key = seq[idx];
        // The material budget is truncated to a whole amount before it is split, so any remainder
        // of the split is simply lost.
        long mat = (long) (cost * 0.55);
        long share;
        // Seven-stage sequence: base, asph and steel each take a third, e.g. 5500 / 3 = 1833 at
        // cost 10000, while prep, dig, mark and hand cost nothing.
        if (seq.length == 7) {
            share = (key.equals("base") || key.equals("asph") || key.equals("steel")) ? mat / 3 : 0;
        } else if (seq.length == 8) {
            share = (key.equals("roads") || key.equals("util") || key.equals("power") || key.equals("blocks")
                    || key.equals("services") || key.equals("green")) ? mat / 6 : 0;
        } else {
            // Longer sequences divide by how many of their keys appear in LEGACY_MAT_KEYS. SEQ_S1
            // has nine, found through doors, so each costs 5500 / 9 = 611 at cost 10000.
            boolean keyHasMat = false; int n = 0;
            // A single pass both counts the material keys in the sequence (n) and records whether
            // the requested key is one of them.
            for (String s : seq) {
                boolean hasMat = false;
                for (String matKey : LEGACY_MAT_KEYS) if (s.equals(matKey)) { hasMat = true; break; }
                if (hasMat) n++;
                if (s.equals(key)) keyHasMat = hasMat;
            }
            share = keyHasMat && n > 0 ? mat / n : 0;
        }
        return share;
    }

    /**
     * Maps the length of a saved materials array back to the stage sequence it was written with;
     * any other length gives null, which callers treat as "no legacy layout".
     */
    private static String[] legacySeq(int n) {
        switch (n) {
            case 7: return SEQ_INFRA;
            case 8: return SEQ_CITY;
            case 12: return SEQ_S1;
            case 14: return SEQ_S2;
            case 15: return SEQ_S3;
            case 16: return SEQ_S4;
            default: return null;
        }
    }

    /**
     * Linear search over the building's current stages; -1 when the key is absent, which
     * realignStages uses as its not-found signal.
     */
    private static int indexOfKey(Db.Building b, String key) {
        for (int i = 0; i < b.stages.size(); i++)
            if (b.stages.get(i).key.equals(key)) return i;
        return -1;
    }

    /**
     * إعادة مواءمة مرحلة المشروع مع مراحل المبنى الحالية بمفتاح المرحلة، أو بالتسلسل
     * القديم المستنتج من طول مصفوفة المواد إن لم يُحفظ المفتاح. إن لم توجد المرحلة
     * نكمل بأول مرحلة لاحقة موجودة، وإلا نقف عند آخر مرحلة مكتملة، ثم تُنقل
     * المواد المدفوعة إلى مواضعها الجديدة.
     */
    private void realignStages(Db.Building b) {
        // The saved key and materials array are captured before anything changes, because the
        // legacy sequence is derived from the old array's length.
        String key = active.stageKey;
        boolean[] old = active.materials;
        String[] legacy = null;
        // Only a save without stageKey falls back to the legacy sequences; with a key, the
        // materials array is left for initProject to resize by position.
        if (key == null && old != null) legacy = legacySeq(old.length);
        // Nothing to anchor on: no key and no recognizable array length, so the project stays as
        // saved and initProject's clamping handles it.
        if (key == null && legacy == null) return;
        // The legacy path clamps the saved stage into the sequence, so stage 20 with a 12-entry
        // array looks up SEQ_S1[11], hand, in the current building.
        int next = key != null ? indexOfKey(b, key)
            : indexOfKey(b, legacy[Math.max(0, Math.min(active.stage, legacy.length - 1))]);
        // Already aligned: same index and, if materials exist, an array exactly as long as the
        // stage list.
        if (next >= 0 && next == active.stage
            && (old == null || old.length == b.stages.size())) return;
        // The legacy key is missing from the building: walk forward through later legacy stages
        // and take the first one the building still has, e.g. a save at scaf on a building without
        // scaf continues at plumb's index.
        if (next < 0 && legacy != null) {
            int current = Math.max(0, Math.min(active.stage, legacy.length - 1));
            for (int i = current + 1; i < legacy.length; i++) {
                int candidate = indexOfKey(b, legacy[i]);
                if (candidate >= 0) { next = candidate; key = legacy[i]; break; }
            }
            // No later stage exists either, so the project parks on the building's final stage
            // with all its steps done.
            if (next < 0) {
                next = b.stages.size() - 1;
                active.stepsDone = b.stages.get(next).steps;
            }
        }
        // A saved key that the building no longer has, with no legacy fallback, leaves stage and
        // materials untouched.
        if (next < 0) return;
        active.stage = next;
        // Legacy arrays are re-keyed by stage name: a current stage counts as bought when the
        // legacy stage with the same key was bought, so differences in order and length between
        // layouts do not shift purchases.
        if (legacy != null) {
            boolean[] matched = new boolean[b.stages.size()];
            for (int stage = 0; stage < matched.length; stage++) {
                String stageKey = b.stages.get(stage).key;
                for (int oldStage = 0; oldStage < legacy.length; oldStage++)
                    if (legacy[oldStage].equals(stageKey) && old[oldStage]) { matched[stage] = true; break; }
            }
            active.materials = matched;
        }
    }

    /** ترقية دائمة للمكتب */
    public static class Upg {
        /**
         * Immutable upgrade entry; ownership is recorded only as its id in the upgrades set.
         */
        public final String id, name, desc;
        public final long price;
        Upg(String id, String name, long price, String desc) {
            this.id = id; this.name = name; this.price = price; this.desc = desc;
        }
    }

    /**
     * The effects are hard-coded by id rather than stored here: completeProject checks pr and eng,
     * loanInterestPct checks fin, executeStep checks train and savingsRatePct checks acct, so
     * renaming an id removes its effect.
     */
    public static final List<Upg> UPGRADES = new ArrayList<>(Arrays.asList(
        new Upg("pr", "قسم العلاقات العامة", 4000,
            "يزيد مبلغ كل مشروع تسلمه 5 بالمئة"),
        new Upg("eng", "مهندس استشاري", 8000,
            "يزيد مبلغ كل مشروع تسلمه 5 بالمئة إضافية"),
        new Upg("fin", "مستشار مالي", 6000,
            "يخفض فائدة القروض من 10 إلى 7 بالمئة"),
        new Upg("train", "مركز تدريب العمال", 5000,
            "يزيد الخبرة المكتسبة من كل خطوة بناء"),
        new Upg("acct", "مدير حسابات", 7000,
            "يرفع فائدة حساب التوفير من 1 إلى 2 بالمئة يومياً")));

    /**
     * Returns null for unknown ids, which buyUpgrade treats as a failed purchase.
     */
    public static Upg upgradeById(String id) {
        for (Upg x : UPGRADES) if (x.id.equals(id)) return x;
        return null;
    }

    /** مهام يومية — 3 مهام تتجدد يومياً */
    public static final int MISSIONS = 3;
    /**
     * The three mission arrays are parallel and indexed by mission number; missionProgress maps 0
     * to mSteps, 1 to mProjects and anything else to mEarned, so their order must match.
     */
    public static final String[] MISSION_NAMES = {"نفّذ 15 خطوة بناء", "سلّم مشروعاً واحداً", "اكسب 3000 جنيه من تسليم المشاريع"};
    public static final long[] MISSION_TARGET = {15, 1, 3000};
    public static final long[] MISSION_REWARD = {300, 500, 600};

    /**
     * Filled by openBox; only the fields for the rolled kind are set, the others stay zero, and
     * openBox has already applied the cash, xp and reputation before returning it.
     */
    public static class BoxResult {
        public String kind;   // cash, xp, jackpot
        public long cash;
        public int xp;
        public int rep;
    }

    /** مبالغ القروض المتاحة للاختيار */
    public static final long[] LOAN_STEPS = {1000, 2500, 5000, 10000, 25000, 50000, 100000};

    /**
     * Achievement entry; its unlock condition lives in achMet keyed by id, and reward is credited
     * to cash once by checkAchievements.
     */
    public static class Ach {
        public final String id, name, how;
        public final long reward;
        Ach(String id, String name, String how, long reward) {
            this.id = id; this.name = name; this.how = how; this.reward = reward;
        }
    }

    /** الإنجازات — كل واحد منها يعطي مكافأة عند تحقيقه */
    public static final List<Ach> ACHIEVEMENTS = new ArrayList<>(Arrays.asList(
        new Ach("p1", "أول مشروع", "سلّم مشروعك الأول", 200),
        new Ach("p5", "مقاول معروف", "سلّم 5 مشاريع", 500),
        new Ach("p10", "مقاول محترف", "سلّم 10 مشاريع", 1000),
        new Ach("p25", "شركة مقاولات كبرى", "سلّم 25 مشروعاً", 3000),
        new Ach("l5", "المستوى الخامس", "اوصل للمستوى 5", 1000),
        new Ach("l10", "المستوى العاشر", "اوصل للمستوى 10", 3000),
        new Ach("r50", "سمعة طيبة", "وصّل سمعتك إلى 50", 500),
        new Ach("r90", "سمعة ذهبية", "وصّل سمعتك إلى 90", 2000),
        new Ach("c50k", "رأس مال محترم", "اجمع رصيداً 50000 جنيه", 1000),
        new Ach("eq5", "ورشة مجهزة", "امتلك 5 معدات", 500),
        new Ach("loan", "مسدد الديون", "سدّد قرضاً بنكياً بالكامل", 300),
        new Ach("s7", "ملتزم", "سلسلة دخول 7 أيام", 500),
        new Ach("up3", "مكتب متطور", "اشترِ 3 ترقيات للمكتب", 800),
        new Ach("sv10", "مدخر", "اجمع 10000 جنيه في حساب التوفير", 1000),
        new Ach("ms10", "منضبط", "أنجز 10 مهام يومية", 700),
        new Ach("box5", "محظوظ", "افتح صندوق الحظ 5 مرات", 400)));

    // ====== الحالة ======
    public String loadNote;
    public long cash = 5000;           // رأس مال مبتدئ
    public int xp = 0;
    public int level = 1;
    /**
     * Kept between 0 and 100 wherever Game changes it; it raises offer prices in refreshOffers and
     * the loan limit in maxLoan.
     */
    public int rep = 10;               // سمعة (0-100) — تنمو بالتسليم الجيد
    public int completed = 0;
    public float sfxVolume = 1.0f;
    public boolean speechEnabled = true;
    /**
     * Next offer number; it forms offer ids (o1, o2, ...) and, when seed is non-zero, also feeds
     * the Random seed of each refreshOffers call.
     */
    public long offerSeq = 1;
    /**
     * Each refresh seeds with seed + offerSeq * 7919, so a fixed seed repeats the same offers only
     * when offerSeq is also the same.
     */
    public long seed = 0;              // 0 = عشوائي، وإلا تتكرر العروض نفسها
    /**
     * Starts with hand_tools only; fromJson clears it and refills it from the save.
     */
    public final Set<String> equipment = new HashSet<>(Arrays.asList("hand_tools"));
    /**
     * An entry is created on a client's first delivery by completeProject; refreshOffers triples
     * the client's draw weight once the average satisfaction reaches 7.
     */
    public final Map<String, int[]> relations = new HashMap<>(); // clientId -> [عدد مشاريع, مجموع رضا]
    public final List<Offer> offers = new ArrayList<>();
    /**
     * At most one running project; null means idle, and executeStep, currentAction,
     * currentActionSfx and completeProject read it without a null check, so they need a project in
     * progress.
     */
    public Project active = null;

    // سلسلة الدخول اليومي
    public int loginStreak = 0;
    /**
     * -1 means never claimed, so the first claim always starts the streak at 1.
     */
    public long lastLoginDay = -1;
    // عجلة الحظ — نصف يوم بين اللفة
    public long lastWheelMs = 0;
    // قروض تراكمية — القائمة = مبالغ القروض غير المسددة بعد الفائدة
    public boolean ambienceEnabled = true;
    /**
     * Each entry is what is still owed on one loan, interest included, oldest first;
     * payOldestFirst drains from index 0 and removes entries that reach zero.
     */
    public final List<Long> loans = new ArrayList<>();
    /**
     * Lifetime counters; loansRepaid counts loans cleared in full and unlocks the loan
     * achievement.
     */
    public int loansTaken = 0, loansRepaid = 0;
    // إحصاءات وإعانة الإفلاس
    public long totalEarned = 0;
    /**
     * 0 means aid was never claimed, which aidRemainingMs treats as no cooldown.
     */
    public long lastAidMs = 0;
    /**
     * Counts only the client-tip site event, not supplier refunds.
     */
    public int tips = 0;
    /**
     * Ids already granted, so checkAchievements pays each reward once.
     */
    public final Set<String> achievements = new HashSet<>();
    /** الترقيات المملوكة بـ id */
    public final Set<String> upgrades = new HashSet<>();

    // حساب توفير بفائدة يومية
    public long savings = 0;
    /**
     * -1 until the first accrual or deposit; accrueSavings moves it to the current day whenever
     * the balance is empty, so days spent with no savings earn nothing.
     */
    public long lastSavingsDay = -1;

    // صندوق الحظ
    public long lastBoxMs = 0;
    /**
     * Lifetime count of opened boxes, which drives the box5 achievement.
     */
    public int boxesOpened = 0;

    // مهام يومية — تتجدد مع بداية كل يوم
    public long missionDay = -1;
    /**
     * Per-day counters reset by rollMissions when the day number changes; mClaimed holds "m0" to
     * "m2" for rewards already paid that day.
     */
    public int mSteps = 0, mProjects = 0;
    public long mEarned = 0;
    public final Set<String> mClaimed = new HashSet<>();

    /**
     * Lifetime count of claimed missions, not reset daily; it drives the ms10 achievement.
     */
    public int missionsDone = 0;
    /** ملف مختصر بالمشاريع المنجزة — "اسم المبنى|العميل|السعر|الرضا|التأخير" */
    public final List<String> portfolio = new ArrayList<>();

    // ====== تقدم المقاول ======
    public int xpForLevel(int lvl) { return lvl * 120; }

    /** يضيف خبرة ويُرجع true عند الترقية لمستوى جديد */
    public boolean addXp(int amount) {
        // One large grant can cross several levels: at level 1 with 0 xp, adding 400 spends 120
        // and then 240 and leaves 40 xp at level 3.
        xp += amount;
        boolean leveled = false;
        while (xp >= xpForLevel(level)) {
            xp -= xpForLevel(level);
            level++;
            leveled = true;
        }
        return leveled;
    }

    /**
     * Returns null for unknown ids; sellEquipment relies on this to reject them.
     */
    public static Equipment equipmentById(String id) {
        for (Equipment e : CATALOG) if (e.id.equals(id)) return e;
        return null;
    }

    /** معدات ينقصك، يحتاجها مبنى — بالمعرفات */
    public List<String> missingEquipment(Db.Building b) {
        // Keeps the building's order, including repeated ids; an empty list means every required
        // item is owned.
        List<String> missing = new ArrayList<>();
        for (String need : b.equipment) if (!equipment.contains(need)) missing.add(need);
        return missing;
    }

    // ====== العروض ======
    public static class Offer {
        public String buildingId;
        public String clientId;
        public int deadline;
        public String id;
        public long price;
        public boolean repeatClient;
    }

    /**
     * The running job: stage indexes Db.Building.stages, stepsDone counts steps within that stage,
     * quarters accumulates quarter-days for daysSpent, and materials holds one flag per stage once
     * initProject has run. stageKey lets realignStages find the stage again if the building's
     * stage list changes; spent and quote are rebuilt by initProject when quote is zero or less.
     */
    public static class Project {
        public String buildingId;
        public String clientId;
        public int deadline;
        public boolean hired;
        public boolean[] materials;
        public String offerId;
        public long price;
        public String stageKey;
        public int stage = 0;
        public int stepsDone = 0;
        public int quarters = 0;
        public long spent = 0L;
        public long quote = 0L;
    }

    private boolean eligible(Db.Client c) { return c.minLevel <= level; }

    /** يجلب العروض حتى 5 — العميل الراضي المتكرر أكثر احتمالاً */
    public void refreshOffers(Db db) {
        // With a fixed seed the draws are reproducible; the one Random serves every pick in this
        // call.
        Random rng = seed != 0 ? new Random(seed + offerSeq * 7919L) : new Random();
        // Each pass tries to add one offer; a pass rejected by the client's budget adds nothing
        // and draws a fresh pair.
        while (offers.size() < 5) {
            List<Db.Client> cands = new ArrayList<>();
            for (Db.Client c : db.clients) {
                if (!eligible(c)) continue;
                // The running project's client is skipped here, and its building is skipped below,
                // so no offer duplicates the active pair.
                if (active != null && active.clientId.equals(c.id)) continue;
                int[] rel = relations.get(c.id);
                // The average uses integer division: two deliveries totalling 13 average 6 and
                // keep weight 1, while a total of 14 averages 7 and gives weight 3.
                int weight = rel != null && rel[0] > 0 && rel[1] / Math.max(1, rel[0]) >= 7 ? 3 : 1;
                for (int i = 0; i < weight; i++) cands.add(c);
            }
            // No eligible client ends the refresh with fewer than five offers.
            if (cands.isEmpty()) return;
            Db.Client c = cands.get(rng.nextInt(cands.size()));

            List<Db.Building> bs = new ArrayList<>();
            for (Db.Building b : db.unlocked(level)) {
                // An empty preference list accepts buildings of any category.
                if (!c.pref.isEmpty() && !c.pref.contains(b.cat)) continue;
                if (active != null && active.buildingId.equals(b.id)) continue;
                bs.add(b);
            }
            if (bs.isEmpty()) return;
            Db.Building b = bs.get(rng.nextInt(bs.size()));

            // السعر يتدرج مع السمعة، مع هامش تفاوض
            double mult = rep * 0.004 + 0.95 + rng.nextDouble() * 0.15;
            long price = Math.round(b.price * mult);
            // العميل المتكرر (سبق أن سلّمت له) يدفع 10% أكثر
            int[] rel = relations.get(c.id);
            boolean repeat = rel != null && rel[0] > 0;
            // The repeat-client markup is applied after rounding, and the budget check below sees
            // this final price.
            if (repeat) price = Math.round(price * 1.10);
            if (price > c.budget) continue; // العميل لا يملك ميزانية — حاول مرة أخرى بزوج آخر

            Offer o = new Offer();
            o.id = "o" + offerSeq++;
            o.clientId = c.id;
            o.buildingId = b.id;
            o.price = price;
            // The deadline adds 0 to 2 random days and never drops below minDays, so finishing at
            // executeStep's fixed rate is not late.
            o.deadline = Math.max(b.days + c.patience + rng.nextInt(3), minDays(b));
            o.repeatClient = repeat;
            offers.add(o);
        }
    }

    /**
     * Returns null when the id is not among the pending offers.
     */
    public Offer offer(String id) {
        for (Offer o : offers) if (o.id.equals(id)) return o;
        return null;
    }

    /** يقبل عرضاً ويبدأ مشروعاً — واحد في كل مرة. إن وُجد مشروع جارٍ يعيده دون قبول العرض. */
    public Project accept(Offer o) {
        if (active != null) return active;
        // The new project starts at stage 0 with no materials array, no stageKey and zero spent
        // and quote; initProject fills these in.
        Project p = new Project();
        p.offerId = o.id;
        p.clientId = o.clientId;
        p.buildingId = o.buildingId;
        p.price = o.price;
        p.deadline = o.deadline;
        offers.remove(o);
        active = p;
        return p;
    }

    /**
     * يواءم المشروع الجاري مع مراحل المبنى الحالية ويضبط التقدم ومصفوفة المواد،
     * ويحسب التسعير للحفظ القديم الذي يخلو منه. يلغي المشروع إن لم يعد مبناه
     * أو عميله موجوداً.
     */
    public void initProject(Db db) {
        if (active == null) return;
        Db.Building b = db.building(active.buildingId);
        // A building with no stages cannot anchor a stage index, so it drops the project just like
        // a missing building or client, without the reputation loss cancelProject applies.
        if (b == null || b.stages.isEmpty() || db.client(active.clientId) == null) {
            active = null;
            return;
        }
        // A quote of zero marks a save written before pricing was stored; this branch rebuilds
        // spent and quote once, and later loads take the else branch.
        if (active.quote <= 0) {
            boolean[] old = active.materials;
            // The legacy sequence is chosen from the original array length before realignStages
            // may replace materials.
            String[] oldSeq = old != null ? legacySeq(old.length) : null;
            long spent = active.spent;

            // حفظ بلا تسعير: يُحتسب ما دُفع للعمال والمواد المشتراة
            if (active.spent == 0) {
                if (active.hired) spent += b.laborCost;
                if (oldSeq != null) {
                    for (int i = 0; i < old.length; i++) {
                        if (old[i]) spent += legacyStageCost(b.cost, oldSeq, i);
                    }
                } else if (old != null && b.stages.size() == old.length) {
                    for (int i = 0; i < old.length; i++) {
                        if (old[i]) spent += b.stages.get(i).materialCost;
                    }
                }
            }
            active.spent = spent;
            // Realignment runs after spent is taken from the old layout and before the quote,
            // which must see the realigned materials.
            realignStages(b);

            // التسعير = المدفوع + أجر العمال إن لم يُدفع + مواد المراحل غير المشتراة
            if (active.materials == null) active.materials = new boolean[b.stages.size()];
            long unpaid = active.hired ? 0 : b.laborCost;
            for (int i = 0; i < b.stages.size(); i++)
                if (!active.materials[i]) unpaid += b.stages.get(i).materialCost;
            // For example spent 3000, unpaid labor 2000 and two unbought stages at 500 each give a
            // quote of 6000.
            active.quote = active.spent + unpaid;
        } else {
            realignStages(b);
        }

        // مرساة تقدم المشروع على مراحل المبنى الحالية بعد أي مواءمة
        int stageCount = b.stages.size();
        // Clamping covers saves whose stage index no longer fits: past the end, the project sits
        // finished on the last stage, and stepsDone is kept within that stage's step count.
        if (active.stage < 0) { active.stage = 0; active.stepsDone = 0; }
        if (active.stage >= stageCount) {
            active.stage = stageCount - 1;
            active.stepsDone = b.stages.get(active.stage).steps;
        }
        int cap = b.stages.get(active.stage).steps;
        if (active.stepsDone > cap) active.stepsDone = cap;
        if (active.stepsDone < 0) active.stepsDone = 0;

        // مصفوفة المواد بطول مراحل المبنى الحالية
        if (active.materials == null || active.materials.length != stageCount) {
            boolean[] resized = new boolean[stageCount];
            if (active.materials != null)
                for (int i = 0; i < Math.min(stageCount, active.materials.length); i++)
                    resized[i] = active.materials[i];
            active.materials = resized;
        }
        // stageKey is rewritten from the final stage, so the next save carries a key and later
        // loads skip the legacy path.
        active.stageKey = b.stages.get(active.stage).key;
    }

    // ====== التنفيذ ======
    /** أيام اللعب التقريبية (كل 4 أرباع = يوم) */
    public int daysSpent() { return active == null ? 0 : (active.quarters + 3) / 4; }

    /** مكافأة يوم الدخول — يوم 7 يمنح جائزة كبيرة، وكل 30 يوماً مكافأة شهرية */
    public static long loginReward(int streak) {
        // Day 7 and every multiple of 30 are special cases; other days past 7 pay 400 plus 200 per
        // completed 30-day block. Traced: streak 29 gives 400, 30 gives 2000, 31 gives 600, 60
        // gives 4000 and 90 gives 5000.
        switch (streak) {
            case 1: return 50;
            case 2: return 100;
            case 3: return 150;
            case 4: return 200;
            case 5: return 250;
            case 6: return 300;
            case 7: return 1000;
            default:
                // Zero or negative streaks reach the default branch and get the day-one amount.
                if (streak < 1) return 50;
                if (streak % 30 == 0) {
                    int month = streak / 30;
                    return month == 1 ? 2000 : 4000 + (month - 2) * 1000L; // مكافأة شهرية تزيد 1000 كل شهر بعد الثاني
                }
                // مكافأة يومية تزيد 200 كل 30 يوماً
                return streak / 30 * 200L + 400L;
        }
    }

    /** يعالج فتح اللعبة اليومي — يُرجع قيمة المكافأة أو 0 إذا كانت مطالبة اليوم فعلت */
    public long claimDailyLogin(long todayDay) {
        // The same day pays nothing; the next consecutive day extends the streak, while any gap,
        // an earlier day or a first claim restarts it at 1. Day 0 after -1 restarts too, because
        // lastLoginDay >= 0 fails.
        if (todayDay == lastLoginDay) return 0;
        if (todayDay == lastLoginDay + 1 && lastLoginDay >= 0) loginStreak++;
        else loginStreak = 1;
        lastLoginDay = todayDay;
        long reward = loginReward(loginStreak);
        cash += reward;
        return reward;
    }

    /** عجلة الحظ — 12 ساعة بين اللفتين */
    public static final long WHEEL_COOLDOWN_MS = 12L * 60L * 60L * 1000L;
    /**
     * Awards are WHEEL_MIN plus a multiple of WHEEL_STEP: (800 - 100) / 50 = 14, so nextInt(15)
     * gives 100 to 800 in 15 equally likely steps.
     */
    public static final int WHEEL_MIN = 100, WHEEL_MAX = 800, WHEEL_STEP = 50;

    public long wheelRemainingMs(long nowMs) {
        // lastWheelMs of 0 means never spun, so the wheel is ready at once.
        if (lastWheelMs <= 0) return 0;
        return Math.max(0, WHEEL_COOLDOWN_MS - (nowMs - lastWheelMs));
    }

    /** يلف العجلة — يُرجع المبلغ الممنوح أو 0 إذا كانت لا تزال في مهلة استراحة */
    public long spinWheel(long nowMs, Random rng) {
        if (wheelRemainingMs(nowMs) > 0) return 0;
        // The cooldown starts at the spin time, before the award is drawn.
        lastWheelMs = nowMs;
        long award = WHEEL_MIN + rng.nextInt(1 + (WHEEL_MAX - WHEEL_MIN) / WHEEL_STEP) * WHEEL_STEP;
        cash += award;
        return award;
    }

    public boolean has(String upgradeId) { return upgrades.contains(upgradeId); }

    /** نسبة فائدة القرض — 10 افتراضياً، 7 مع المستشار المالي */
    public int loanInterestPct() { return has("fin") ? 7 : 10; }

    /**
     * Sum of remaining balances, interest included.
     */
    public long totalLoan() { long t = 0; for (long v : loans) t += v; return t; }

    /** حد القرض الواحد = المستوى × 1000 + 1500 + السمعة × 100، بحد أقصى 150000 */
    public long maxLoan() {
        // Level 3 at rep 10 gives 3000 + 1500 + 1000 = 5500; the 150000 cap binds only at high
        // level and reputation.
        long base = level * 1000L + 1500L + rep * 100L;
        return Math.min(base, 150000);
    }

    public static final int MAX_LOANS = 5;
    /** خُصم تلقائي من كل تسليم لسداد القروض (بالمئة) */
    public static final int LOAN_AUTO_PCT = 25;
    /** حد الدين الكلي — ثلاثة أضعاف حد القرض الواحد */
    public long debtCap() { return maxLoan() * 3; }
    /**
     * A flat charge added once when the loan is taken, truncated: 2500 at 7 percent adds 175.
     */
    public long loanInterest(long amount) { return amount * loanInterestPct() / 100; }

    /** يمكنك الاقتراض إذا بقي مكان في القائمة وضم مبلغ القرض والفائدة الكلي تحت سقف الدين */
    public boolean canTakeLoan(long amount) {
        // Debt is counted with interest: with maxLoan 5500 the cap is 16500, and a 5000 loan at 10
        // percent adds 5500, so three such loans fit exactly but a fourth does not.
        if (amount <= 0) return false;
        if (amount > maxLoan()) return false;
        if (loans.size() >= MAX_LOANS) return false;
        return totalLoan() + amount + loanInterest(amount) <= debtCap();
    }

    /** يستقرض — يُرجع مبلغ السداد (مبلغ القرض زائد الفائدة) أو 0 إذا تعذر */
    public long takeLoan(long amount) {
        if (!canTakeLoan(amount)) return 0;
        // The player receives only the principal, while the amount owed with interest is appended,
        // making it the newest loan.
        long owed = amount + loanInterest(amount);
        cash += amount;
        loans.add(owed);
        loansTaken++;
        return owed;
    }

    /** يسدد القروض الأقدم أولاً — يُرجع المبلغ المُخصم */
    private long payOldestFirst(long amount) {
        // Cash is not touched here; callers subtract the returned amount. Paying 700 against [500,
        // 800] clears the first loan, adds one to loansRepaid and leaves [600].
        long left = amount;
        int i = 0;
        // i stays at 0: a fully paid loan is removed, shifting the next one into place, and a
        // partial payment leaves nothing to pay, which ends the loop.
        while (i < loans.size() && left > 0) {
            long c = loans.get(i);
            long take = Math.min(c, left);
            left -= take;
            if (take == c) { loans.remove(i); loansRepaid++; }
            else loans.set(i, c - take);
        }
        return amount - left;
    }

    /** يسدد من النقد وأقدم دين أولاً — يُرجع المبلغ المُسدّد */
    public long repayLoan(long amount) {
        // Payment is limited by the request, the total owed and the cash on hand, so asking for
        // more than is owed pays only the debt.
        long pay = Math.min(Math.min(amount, totalLoan()), cash);
        if (pay <= 0) return 0;
        pay = payOldestFirst(pay);
        cash -= pay;
        return pay;
    }

    /** إعانة إفلاس: تحت 1000 جنيه نقداً. */
    public static final long AID_BELOW = 1000;
    public static final long AID_AMOUNT = 1000;
    public static final long AID_COOLDOWN_MS = 24L * 60L * 60L * 1000L;

    public long aidRemainingMs(long nowMs) {
        // lastAidMs of 0 means aid was never claimed, so there is no cooldown.
        if (lastAidMs <= 0) return 0;
        return Math.max(0, AID_COOLDOWN_MS - (nowMs - lastAidMs));
    }

    /**
     * Both conditions are needed: cash strictly below 1000 and a full day since the last claim.
     */
    public boolean aidAvailable(long nowMs) { return cash < AID_BELOW && aidRemainingMs(nowMs) == 0; }

    /** يمنح إعانة إفلاس إذا فتحت، يُرجع المبلغ أو 0. */
    public long claimAid(long nowMs) {
        if (!aidAvailable(nowMs)) return 0;
        // The cooldown starts at the claim time, before cash is credited.
        lastAidMs = nowMs;
        cash += AID_AMOUNT;
        return AID_AMOUNT;
    }

    // ====== الإنجازات ======
    private boolean achMet(Ach a) {
        // Conditions read the current state, so c50k and sv10 unlock on a balance reached even
        // briefly; an unknown id never unlocks.
        switch (a.id) {
            case "p1": return completed >= 1;
            case "p5": return completed >= 5;
            case "p10": return completed >= 10;
            case "p25": return completed >= 25;
            case "l5": return level >= 5;
            case "l10": return level >= 10;
            case "r50": return rep >= 50;
            case "r90": return rep >= 90;
            case "c50k": return cash >= 50000;
            case "eq5": return equipment.size() >= 5;
            case "loan": return loansRepaid >= 1;
            case "s7": return loginStreak >= 7;
            case "up3": return upgrades.size() >= 3;
            case "sv10": return savings >= 10000;
            case "ms10": return missionsDone >= 10;
            case "box5": return boxesOpened >= 5;
            default: return false;
        }
    }

    /** يتحقق من الإنجازات غير المفتوحة ويمنح مكافأتها — يُعيد الإنجازات الجديدة */
    public List<Ach> checkAchievements() {
        // Cash is credited inside the loop, so rewards from entries listed before c50k count
        // toward its 50000 check in the same call, while rewards from later entries need another
        // call.
        List<Ach> fresh = new ArrayList<>();
        for (Ach a : ACHIEVEMENTS) {
            if (achievements.contains(a.id) || !achMet(a)) continue;
            achievements.add(a.id);
            cash += a.reward;
            fresh.add(a);
        }
        return fresh;
    }

    /** اسم الرتبة حسب المستوى */
    public String rankName() {
        // Thresholds are checked from the highest down, so the first match is the best rank
        // reached.
        if (level >= 18) return "إمبراطور البناء";
        if (level >= 12) return "رجل أعمال";
        if (level >= 8) return "مقاول كبير";
        if (level >= 5) return "مقاول معتمد";
        if (level >= 3) return "مقاول";
        return "مقاول مبتدئ";
    }

    /** يشتري ترقية للمكتب — يُرجع true عند النجاح */
    public boolean buyUpgrade(String id) {
        // Fails without charging for an unknown id, a repeat purchase or cash short of the price.
        Upg u = upgradeById(id);
        if (u == null || upgrades.contains(id)) return false;
        if (cash < u.price) return false;
        cash -= u.price;
        upgrades.add(id);
        return true;
    }

    // ====== المهام اليومية ======
    /** يفتح يوماً جديداً للمهام (إعادة تعيين عند تغيير الرقم اليومي) */
    public void rollMissions(long day) {
        // Keyed on the exact day number, so any change, forward or back, clears the counters and
        // the claims.
        if (missionDay == day) return;
        missionDay = day;
        mSteps = 0;
        mProjects = 0;
        mEarned = 0;
        mClaimed.clear();
    }

    /** تقدم المهمة حسب إحصاءات اليوم */
    public long missionProgress(int i) {
        // Index 2 and any other value read mEarned.
        if (i == 0) return mSteps;
        if (i == 1) return mProjects;
        return mEarned;
    }

    /**
     * MISSION_TARGET is indexed directly, so claimMission checks the range before calling this.
     */
    public boolean missionDoneNow(int i) { return missionProgress(i) >= MISSION_TARGET[i]; }

    /** يطالب بالمكافأة — يُرجع المبلغ أو 0 إذا غير متوفر */
    public long claimMission(int i, long day) {
        // Rolling first means a claim on a new day sees zeroed progress and fails until new work
        // is done that day.
        rollMissions(day);
        if (i < 0 || i >= MISSIONS || mClaimed.contains("m" + i) || !missionDoneNow(i)) return 0;
        mClaimed.add("m" + i);
        missionsDone++;
        cash += MISSION_REWARD[i];
        return MISSION_REWARD[i];
    }

    // ====== حساب التوفير ======
    public static final long SAVINGS_CAP = 1000000;

    /** نسبة الفائدة اليومية — 1، أو 2 مع مدير الحسابات */
    public int savingsRatePct() { return has("acct") ? 2 : 1; }

    /** يطبق الفائدة حتى اليوم الحالي (30 يوماً على الأكثر) — يُرجع المكتسب */
    public long accrueSavings(long day) {
        // With no history or an empty balance, the clock simply moves to today and nothing is
        // earned.
        if (lastSavingsDay < 0 || savings <= 0) { lastSavingsDay = day; return 0; }
        // Gaps are capped at 30 days, and a day earlier than lastSavingsDay counts as zero.
        long days = Math.min(30, Math.max(0, day - lastSavingsDay));
        lastSavingsDay = day;
        if (days <= 0) return 0;
        // Simple interest on the current balance, truncated: 5000 at 1 percent for 3 days earns
        // 150, and the next step stops the balance from passing SAVINGS_CAP.
        long earned = savings * savingsRatePct() * days / 100;
        earned = Math.min(earned, SAVINGS_CAP - savings);
        savings += Math.max(0, earned);
        return Math.max(0, earned);
    }

    /** يودع رصيد التوفير — يُرجع المُودع */
    public long deposit(long amount, long day) {
        // Interest is settled before the balance changes, so the old balance earns for the days
        // already elapsed.
        accrueSavings(day);
        amount = Math.min(amount, cash);
        // A deposit is cut both to the cash on hand and to the room left under SAVINGS_CAP.
        amount = Math.min(amount, SAVINGS_CAP - savings);
        if (amount <= 0) return 0;
        cash -= amount;
        savings += amount;
        if (lastSavingsDay < 0) lastSavingsDay = day;
        return amount;
    }

    /** يسحب من رصيد التوفير — يُرجع المسحوب */
    public long withdraw(long amount, long day) {
        // Interest is settled first, so the withdrawal can include what the elapsed days earned.
        accrueSavings(day);
        amount = Math.min(amount, savings);
        if (amount <= 0) return 0;
        savings -= amount;
        cash += amount;
        return amount;
    }

    // ====== صندوق الحظ ======
    public static final long BOX_COOLDOWN_MS = 6L * 60L * 60L * 1000L;

    public long boxRemainingMs(long nowMs) {
        // lastBoxMs of 0 means no box was opened yet, so one is ready.
        if (lastBoxMs <= 0) return 0;
        return Math.max(0, BOX_COOLDOWN_MS - (nowMs - lastBoxMs));
    }

    /** يفتح الصندوق — يُرجع الجائزة أو null إذا كان لا يزال في مهلة */
    public BoxResult openBox(long nowMs, Random rng) {
        if (boxRemainingMs(nowMs) > 0) return null;
        lastBoxMs = nowMs;
        boxesOpened++;
        BoxResult r = new BoxResult();
        // One roll from 0 to 99 picks the tier: small cash is 100 to 600 in steps of 50, medium
        // cash is 600 to 1500 in steps of 100.
        int roll = rng.nextInt(100);
        if (roll < 60) {              // 60% صغيرة
            r.kind = "cash";
            r.cash = 100 + rng.nextInt(11) * 50;
        } else if (roll < 88) {       // 28% متوسطة
            r.kind = "cash";
            r.cash = 600 + rng.nextInt(10) * 100;
        } else if (roll < 96) {       // 8% خبرة
            r.kind = "xp";
            r.xp = 60;
            // The xp tier leaves cash at 0, so the shared credit below adds nothing; a level
            // gained here is not reported in BoxResult.
            addXp(r.xp);
        } else {                      // 4% الجائزة الكبرى
            r.kind = "jackpot";
            r.cash = 3000;
            r.rep = 3;
            // The jackpot's reputation point gain is clamped at 100, while BoxResult still reports
            // 3.
            rep = Math.min(100, rep + r.rep);
        }
        cash += r.cash;
        return r;
    }

    /** سعر البيع = 60% من سعر الشراء */
    public static long sellPrice(Equipment e) { return e.price * 60 / 100; }

    /** يبيع معداً — يُرجع true عند النجاح؛ لا تُباع العدة اليدوية، ولا يُباع شيء أثناء مشروع */
    public boolean sellEquipment(String id) {
        Equipment e = equipmentById(id);
        // The sale is refused whenever any project is active, whether or not it needs the item;
        // e.g. the truck would sell for 9000 * 60 / 100 = 5400.
        if (e == null || "hand_tools".equals(id) || !equipment.contains(id) || active != null) return false;
        equipment.remove(id);
        cash += sellPrice(e);
        return true;
    }

    /** فرصة 10% لمكافأة رواج عند التسليم تساوي عُشر مبلغ التسليم */
    public long rollBoom(Completion comp, Random rng) {
        // The bonus is a tenth of the payout after upgrades, e.g. 11000 gives 1100; it counts
        // toward totalEarned but not toward mission earnings or automatic loan repayment.
        if (comp == null || rng.nextInt(100) >= 10) return 0;
        long bonus = comp.payout / 10;
        cash += bonus;
        totalEarned += bonus;
        return bonus;
    }

    /** 8% chance while working: something happens on site — tip, compliment, or supplier discount */
    public static class SiteEvent {
        public String text;
        public long cash;
        public int rep;
        public String sfx;
    }

    public SiteEvent rollSiteEvent(Random rng) {
        // Returns null both when idle and on the 92 percent miss.
        if (active == null) return null;
        if (rng.nextInt(100) >= 8) return null;
        SiteEvent ev = new SiteEvent();
        // The three outcomes are equally likely: a tip of 50 to 300, one reputation point, or a
        // supplier refund of 100 to 400; both cash outcomes add to totalEarned, but only tips add
        // to tips.
        int which = rng.nextInt(3);
        if (which == 0) {
            long tip = 50 + rng.nextInt(6) * 50;
            ev.cash = tip;
            ev.text = "زار العميل الموقع وأعجبه الشغل، فترك بقشيشاً للعمال " + tip + " جنيه";
            ev.sfx = "event_tip";
            tips++;
        } else if (which == 1) {
            ev.rep = 1;
            ev.text = "مهندس الحي أثنى على جودة التنفيذ، وسمعتك ارتفعت نقطة";
            ev.sfx = "event_good";
        } else {
            long refund = 100 + rng.nextInt(4) * 100;
            ev.cash = refund;
            ev.text = "وفّرت في الخامات بشراء ذكي، فحصلت على خصم من المورّد " + refund + " جنيه";
            ev.sfx = "event_tip";
        }
        cash += ev.cash;
        totalEarned += ev.cash;
        rep = Math.max(0, Math.min(100, rep + ev.rep));
        return ev;
    }

    /** عنوان الإجراء الحالي للمرحلة — تتناوب الخطوات على الإجراءات الفرعية */
    public static String currentAction(Db.Stage st, int stepsDone) {
        // Sub-actions cycle with the step count: with 3 actions and stepsDone 4, action 1 is
        // shown.
        if (st.actions.isEmpty()) return st.name;
        return st.actions.get(stepsDone % st.actions.size()).name;
    }

    /** عنوان الإجراء الحالي للمشروع الجاري */
    public String currentAction(Db.Stage st) { return currentAction(st, active.stepsDone); }

    /** ملف صوت الإجراء الحالي (إجراء فرعي أو افتراضي للمرحلة) */
    public String currentActionSfx(Db.Stage st) {
        // Uses the same index as currentAction, so the sound always matches the shown action name.
        if (st.actions.isEmpty()) return st.sfx;
        return st.actions.get(active.stepsDone % st.actions.size()).sfx;
    }

    /**
     * يتقدم المشروع خطوة واحدة.
     * يُعيد ملاحظة بما حدث: انتهاء مرحلة / ترقية / إتمام المشروع.
     */
    public static class StepResult {
        public String message;
        public String stageKey;       // المرحلة التي نُفذت فيها الخطوة
        public String stageName;
        public String actionName;     // ما يُنفّذ الآن
        public String actionSfx;      // ملف صوت الإجراء الحالي
        public String nextStageKey;   // المرحلة التي دخلت بعد الانتهاء
        public String nextStageName;
        public String buildingId;
        /**
         * stageDone and projectDone are both true when the last stage finishes on this step.
         */
        public boolean stageDone;
        public boolean projectDone;
        public boolean levelUp;
        /**
         * stepNo is stepsDone after the step and stepTotal the stage's step count; both stay 0 on
         * the already-finished early return.
         */
        public int stepNo, stepTotal;
    }

    public StepResult executeStep(Db db) {
        StepResult r = new StepResult();
        Db.Building b = db.building(active.buildingId);
        Db.Stage st = b.stages.get(active.stage);

        // Already at the last step of the last stage: reports ready without adding time, xp or
        // mission progress.
        if (active.stage >= b.stages.size() - 1 && active.stepsDone >= st.steps) {
            r.message = "المشروع جاهز للتسليم للعميل";
            r.stageKey = st.key; r.stageName = st.name; r.buildingId = b.id; r.projectDone = true;
            r.actionName = ""; r.actionSfx = "click";
            return r;
        }

        // Action name and sound are read before stepsDone increments, so they describe the step
        // being performed now.
        r.stageKey = st.key; r.stageName = st.name; r.buildingId = b.id; r.stepTotal = st.steps;
        r.actionName = currentAction(st);
        r.actionSfx = currentActionSfx(st);

        active.stepsDone++;
        // Each step adds the same number of quarter-days: a 10-day building with 25 steps gets 40
        // / 25 = 1 per step, so it ends at 25 quarters, 7 days, matching minDays.
        active.quarters += Math.max(1, b.days * 4 / totalSteps(b));
        // The mission day comes from the system clock in whole days since the epoch, not from a
        // caller-supplied day as in claimMission.
        long day = System.currentTimeMillis() / 86_400_000L;
        rollMissions(day);
        mSteps++;
        // Returns whether any level was gained, which is reported as levelUp below.
        boolean leveled = addXp(has("train") ? 5 : 4); // مركز التدريب يرفع خبرة الخطوة

        if (active.stepsDone >= st.steps) {
            r.stageDone = true;
            r.message = "انتهت مرحلة " + st.name;
            // On the last stage stepsDone is pinned to the step count, so the next call takes the
            // early return.
            if (active.stage + 1 >= b.stages.size()) {
                active.stepsDone = st.steps; // تثبيت عند آخر خطوة
                r.projectDone = true;
                r.message += ". المشروع جاهز للتسليم للعميل";
            } else {
                // Moving on resets stepsDone and updates stageKey, so a save between steps
                // realigns by key.
                active.stage++;
                active.stepsDone = 0;
                active.stageKey = b.stages.get(active.stage).key;
                r.nextStageKey = b.stages.get(active.stage).key;
                r.nextStageName = b.stages.get(active.stage).name;
                r.message += "، المرحلة التالية: " + b.stages.get(active.stage).name;
            }
        } else {
            r.message = r.actionName + " — " + st.name
                      + ": الخطوة " + active.stepsDone + " من " + st.steps;
        }
        r.stepNo = active.stepsDone;
        r.levelUp = leveled;
        return r;
    }

    /** أقل عدد أيام لتنفيذ المبنى — حد أدنى للموعد النهائي */
    public static int minDays(Db.Building b) {
        // Mirrors executeStep's rate: quarters per step times total steps, rounded up to whole
        // days as daysSpent does.
        int steps = totalSteps(b);
        return (steps * Math.max(1, b.days * 4 / steps) + 3) / 4;
    }

    public static int totalSteps(Db.Building b) {
        // At least 1, so executeStep and minDays never divide by zero for a building without
        // steps.
        int steps = 0;
        for (Db.Stage st : b.stages) steps += st.steps;
        return Math.max(1, steps);
    }

    /**
     * payout is the amount finally credited, after the late penalty and upgrade bonus; loanPaid is
     * the part taken back for loans, so the net cash gain is payout minus loanPaid.
     */
    public static class Completion {
        public String clientName, buildingName;
        public boolean late;
        public int lateDays, satisfaction;
        public long payout, loanPaid, bonus;
        public boolean levelUp;
    }

    /** يسلّم المشروع الجاهز للعميل ويحصل على المبلغ والخبرة والسمعة. */
    public Completion completeProject(Db db) {
        // No readiness check is made here; the project is paid out at whatever stage it has
        // reached.
        Completion c = new Completion();
        Db.Building b = db.building(active.buildingId);
        Db.Client cl = db.client(active.clientId);
        c.clientName = cl.name;
        c.buildingName = b.name;

        int days = daysSpent();
        // Lateness is counted in whole days: daysSpent rounds quarters up, so 29 quarters is 8
        // days, which against deadline 6 is 2 days late and satisfaction 6.
        c.lateDays = Math.max(0, days - active.deadline);
        c.late = c.lateDays > 0;
        c.satisfaction = Math.max(1, 10 - c.lateDays * 2);

        c.payout = active.price;
        if (c.late) {
            // غرامة تأخير: 5% عن كل يوم، ولا يقل المبلغ عن 70% من السعر.
            long floor = Math.round(active.price * 0.7);
            long reduced = Math.round(active.price * (1 - c.lateDays * 0.05));
            c.payout = Math.max(floor, reduced);
        }
        // مكافآت الترقيات الدائمة — تُطبّق حتى لو سلّمت متأخراً
        int bonusPct = (has("pr") ? 5 : 0) + (has("eng") ? 5 : 0);
        if (bonusPct > 0) {
            c.bonus = c.payout * bonusPct / 100;
            c.payout += c.bonus;
        }
        cash += c.payout;
        totalEarned += c.payout;

        // الإيرادات تسدد الديون أولاً — 25% من كل دفعة
        if (!loans.isEmpty()) {
            // At most a quarter of the payout, capped at total debt and paid oldest first: a
            // payout of 9350 against 1000 owed takes 1000.
            long due = Math.min(totalLoan(), c.payout * LOAN_AUTO_PCT / 100);
            due = payOldestFirst(due);
            cash -= due;
            c.loanPaid = due;
        }

        // المهام اليومية، ثم المحفظة التي تحتفظ بآخر 30 مشروعاً
        rollMissions(System.currentTimeMillis() / 86_400_000L);
        mProjects++;
        mEarned += c.payout;
        // Entries are prepended, so trimming from the end drops the oldest.
        portfolio.add(0, b.name + "|" + cl.name + "|" + c.payout
            + "|" + c.satisfaction + "|" + c.lateDays);
        while (portfolio.size() > 30) portfolio.remove(portfolio.size() - 1);

        // السمعة: تزيد 3 عند التسليم في الموعد، وتنخفض 3 عند التأخر
        rep = Math.max(0, Math.min(100, rep + (c.late ? -3 : 3)));

        // الخبرة تتناسب مع مستوى المبنى
        c.levelUp = addXp(b.level * 20 + 40);

        // العلاقة مع العميل تنمو بعودته
        int[] rel = relations.get(cl.id);
        // The relation is stored under the client's id, so the next refreshOffers sees the new
        // delivery count and satisfaction total.
        if (rel == null) { rel = new int[2]; relations.put(cl.id, rel); }
        rel[0]++;
        rel[1] += c.satisfaction;

        completed++;
        // active is cleared last; accept can start a new project only after this.
        active = null;
        return c;
    }

    /** يلغي المشروع الجاري — يخصم 4 من السمعة، بلا خسارة مالية */
    public void cancelProject() {
        // Nothing already spent is refunded, and client relations are left unchanged.
        if (active == null) return;
        rep = Math.max(0, rep - 4);
        active = null;
    }

    // ====== حفظ / تحميل JSON ======
    public JSONObject toJson() throws Exception {
        // Every key written here is read back by fromJson; sets and lists become JSON arrays in
        // their iteration order.
        JSONObject o = new JSONObject();
        o.put("cash", cash); o.put("xp", xp); o.put("level", level);
        o.put("rep", rep); o.put("completed", completed);
        o.put("sfxVolume", sfxVolume); o.put("speechEnabled", speechEnabled);
        o.put("offerSeq", offerSeq); o.put("seed", seed);
        o.put("loginStreak", loginStreak); o.put("lastLoginDay", lastLoginDay);
        o.put("lastWheelMs", lastWheelMs);
        o.put("ambienceEnabled", ambienceEnabled);
        o.put("loans", new JSONArray(loans)); o.put("loansTaken", loansTaken);
        o.put("loansRepaid", loansRepaid);
        o.put("upgrades", new JSONArray(upgrades));
        o.put("savings", savings); o.put("lastSavingsDay", lastSavingsDay);
        o.put("lastBoxMs", lastBoxMs); o.put("boxesOpened", boxesOpened);
        o.put("missionDay", missionDay); o.put("mSteps", mSteps);
        o.put("mProjects", mProjects); o.put("mEarned", mEarned);
        o.put("mClaimed", new JSONArray(mClaimed)); o.put("missionsDone", missionsDone);
        o.put("portfolio", new JSONArray(portfolio));
        o.put("totalEarned", totalEarned); o.put("lastAidMs", lastAidMs);
        o.put("tips", tips); o.put("achievements", new JSONArray(achievements));
        o.put("equipment", new JSONArray(equipment));

        // relations become an object mapping each client id to its two-number array.
        JSONObject rel = new JSONObject();
        for (Map.Entry<String, int[]> e : relations.entrySet())
            rel.put(e.getKey(), new JSONArray(e.getValue()));
        o.put("relations", rel);

        JSONArray oa = new JSONArray();
        for (Offer of : offers) {
            JSONObject j = new JSONObject();
            j.put("id", of.id); j.put("clientId", of.clientId); j.put("buildingId", of.buildingId);
            j.put("price", of.price); j.put("deadline", of.deadline);
            j.put("repeatClient", of.repeatClient);
            oa.put(j);
        }
        o.put("offers", oa);

        // An idle game omits active entirely; stageKey and materials are omitted when null, and
        // fromJson reads their absence back as null.
        if (active != null) {
            JSONObject j = new JSONObject();
            j.put("offerId", active.offerId); j.put("clientId", active.clientId);
            j.put("buildingId", active.buildingId); j.put("price", active.price);
            j.put("deadline", active.deadline); j.put("stage", active.stage);
            j.put("stepsDone", active.stepsDone); j.put("quarters", active.quarters);
            j.put("hired", active.hired);
            j.put("spent", active.spent); j.put("quote", active.quote);
            if (active.stageKey != null) j.put("stageKey", active.stageKey);
            if (active.materials != null) {
                JSONArray ma = new JSONArray();
                for (boolean m : active.materials) ma.put(m);
                j.put("materials", ma);
            }
            o.put("active", j);
        }
        return o;
    }

    /**
     * cash, xp, level, rep and equipment are required and throw when absent; most other fields
     * fall back to the defaults of a new Game.
     */
    public static Game fromJson(JSONObject o) throws Exception {
        Game g = new Game();
        g.cash = o.getLong("cash"); g.xp = o.getInt("xp"); g.level = o.getInt("level");
        g.rep = o.getInt("rep"); g.completed = o.optInt("completed", 0);
        g.sfxVolume = (float) o.optDouble("sfxVolume", 1.0);
        g.speechEnabled = o.optBoolean("speechEnabled", true);
        g.offerSeq = o.optLong("offerSeq", 1); g.seed = o.optLong("seed", 0);
        g.loginStreak = o.optInt("loginStreak", 0); g.lastLoginDay = o.optLong("lastLoginDay", -1);
        g.lastWheelMs = o.optLong("lastWheelMs", 0);
        g.ambienceEnabled = o.optBoolean("ambienceEnabled", true);
        JSONArray loa = o.optJSONArray("loans");
        // Non-positive balances are dropped, so a paid-off loan never reappears.
        if (loa != null) {
            for (int i = 0; i < loa.length(); i++) {
                long l = loa.getLong(i);
                if (l > 0) g.loans.add(l);
            }
        } else {
            // حفظ قديم بدين واحد في الحقل loan
            long legacy = o.optLong("loan", 0);
            if (legacy > 0) { g.loans.add(legacy); }
        }
        g.loansTaken = o.optInt("loansTaken", 0);
        g.loansRepaid = o.optInt("loansRepaid", 0);
        g.totalEarned = o.optLong("totalEarned", 0);
        g.lastAidMs = o.optLong("lastAidMs", 0);
        g.tips = o.optInt("tips", 0);
        g.savings = o.optLong("savings", 0);
        g.lastSavingsDay = o.optLong("lastSavingsDay", -1);
        g.lastBoxMs = o.optLong("lastBoxMs", 0);
        g.boxesOpened = o.optInt("boxesOpened", 0);
        g.missionDay = o.optLong("missionDay", -1);
        g.mSteps = o.optInt("mSteps", 0);
        g.mProjects = o.optInt("mProjects", 0);
        g.mEarned = o.optLong("mEarned", 0);
        g.missionsDone = o.optInt("missionsDone", 0);
        JSONArray mc = o.optJSONArray("mClaimed");
        if (mc != null) for (int i = 0; i < mc.length(); i++) g.mClaimed.add(mc.getString(i));
        JSONArray ua = o.optJSONArray("upgrades");
        if (ua != null) for (int i = 0; i < ua.length(); i++) g.upgrades.add(ua.getString(i));
        JSONArray pf = o.optJSONArray("portfolio");
        if (pf != null) for (int i = 0; i < pf.length(); i++) g.portfolio.add(pf.getString(i));
        JSONArray aa = o.optJSONArray("achievements");
        if (aa != null)
            for (int i = 0; i < aa.length(); i++) g.achievements.add(aa.getString(i));

        // The default hand_tools entry is cleared, so the saved list alone decides ownership.
        g.equipment.clear();
        JSONArray ea = o.getJSONArray("equipment");
        for (int i = 0; i < ea.length(); i++) g.equipment.add(ea.getString(i));

        JSONObject rel = o.optJSONObject("relations");
        if (rel != null) {
            JSONArray ks = rel.names();
            if (ks != null) for (int i = 0; i < ks.length(); i++) {
                String k = ks.getString(i);
                JSONArray ra = rel.getJSONArray(k);
                // Each relation needs at least two numbers; any further entries are ignored.
                g.relations.put(k, new int[]{ra.getInt(0), ra.getInt(1)});
            }
        }

        JSONArray oa = o.optJSONArray("offers");
        if (oa != null) for (int i = 0; i < oa.length(); i++) {
            JSONObject j = oa.getJSONObject(i);
            Offer of = new Offer();
            of.id = j.getString("id"); of.clientId = j.getString("clientId");
            of.buildingId = j.getString("buildingId"); of.price = j.getLong("price");
            of.deadline = j.getInt("deadline");
            of.repeatClient = j.optBoolean("repeatClient", false);
            g.offers.add(of);
        }

        JSONObject j = o.optJSONObject("active");
        if (j != null) {
            Project p = new Project();
            p.offerId = j.getString("offerId"); p.clientId = j.getString("clientId");
            p.buildingId = j.getString("buildingId"); p.price = j.getLong("price");
            p.deadline = j.getInt("deadline"); p.stage = j.getInt("stage");
            p.stepsDone = j.getInt("stepsDone"); p.quarters = j.getInt("quarters");
            p.hired = j.optBoolean("hired", false);
            p.spent = j.optLong("spent", 0); p.quote = j.optLong("quote", 0);
            // A missing stageKey stays null, which realignStages treats as a save that may need
            // the legacy sequences.
            p.stageKey = j.has("stageKey") ? j.getString("stageKey") : null;
            JSONArray ma = j.optJSONArray("materials");
            if (ma != null) {
                // The saved length is kept as is; initProject re-keys or resizes it against the
                // building.
                p.materials = new boolean[ma.length()];
                for (int i = 0; i < ma.length(); i++) p.materials[i] = ma.getBoolean(i);
            }
            g.active = p;
        }
        return g;
    }

    // حفظ رصين: كتابة أولاً إلى ملف مؤقت ثم إعادة تسمية — حفظ تالف لا يفسد اللعبة.
    // الحفظ الذي يتعذر قراءته يُنقل جانباً إلى .corrupt، ثم يُجرَّب .tmp ثم .bak.
    private static File sibling(File f, String suffix) {
        // Names a companion file in the same directory, e.g. binaa_save.json plus ".tmp" gives
        // binaa_save.json.tmp.
        return new File(f.getParentFile(), f.getName() + suffix);
    }

    private static JSONObject readJson(File f) {
        try {
            // Missing and empty files count as unreadable, the same as a parse failure.
            if (f == null || !f.exists() || f.length() == 0) return null;
            FileInputStream in = new FileInputStream(f);
            // Reads exactly the file's length; a short read returns null rather than parsing
            // partial data.
            int size = (int) f.length();
            byte[] raw = new byte[size];
            int total = 0;
            while (total < size) {
                int n = in.read(raw, total, size - total);
                if (n <= 0) break;
                total += n;
            }
            in.close();
            if (total != size) return null;
            JSONObject obj = new JSONObject(new String(raw, "UTF-8"));
            // A file counts as readable only if fromJson also accepts it, so saves missing
            // required fields are rejected here too.
            fromJson(obj); // التحقق من البنية الدلالية، لا JSON فقط
            return obj;
        } catch (Exception e) {
            // Any exception, whether from I/O, JSON parsing or fromJson, becomes null.
            return null;
        }
    }

    /**
     * Always writes to the same name in the app's private files directory, the one load and reset
     * use.
     */
    public void save(Context ctx) { saveTo(new File(ctx.getFilesDir(), "binaa_save.json")); }

    public synchronized boolean saveTo(File f) {
        File tmp = sibling(f, ".tmp");
        File bak = sibling(f, ".bak");
        try {
            // Serialization happens before any file is touched, so a toJson failure leaves all
            // files as they were.
            byte[] bytes = toJson().toString().getBytes("UTF-8");
            // Closed even when writing or syncing throws.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
                out.flush();
                // Syncing forces the bytes to storage before the temp file is read back and
                // renamed.
                out.getFD().sync();
            }

            // The temp file is read back through fromJson before it may replace anything; an
            // unreadable copy is deleted and the old files stay.
            JSONObject copy = readJson(tmp);
            if (copy == null) { tmp.delete(); return false; }
            // The current file becomes .bak only if it still loads, so a corrupt primary never
            // replaces a good backup.
            if (readJson(f) != null) {
                bak.delete();
                f.renameTo(bak);
            }
            // If the rename over an existing file fails, the primary is deleted and the rename
            // retried; a second failure returns false with the data left in .tmp, which loadFrom
            // checks next.
            if (!tmp.renameTo(f)) {
                f.delete();
                if (!tmp.renameTo(f)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** يُرجع null إذا لا يوجد حفظ، وإلا يحمله. يضبط [loadNote] إن استُرد من النسخة الاحتياطية أو بدأ من جديد. */
    public static Game load(Context ctx) {
        // Uses the same file name as save and reset.
        return loadFrom(new File(ctx.getFilesDir(), "binaa_save.json"));
    }

    public static Game loadFrom(File primary) {
        File tmp = sibling(primary, ".tmp");
        File bak = sibling(primary, ".bak");
        JSONObject data = readJson(primary);
        String note = null;
        if (data == null) {
            // الحفظ التالف يُنقل جانباً بدل أن يُكتب فوقه
            boolean present = primary.exists() && primary.length() > 0;
            // The timestamp keeps each set-aside copy under its own name, so earlier corrupt
            // copies are not overwritten.
            if (present) primary.renameTo(sibling(primary, ".corrupt-" + System.currentTimeMillis()));
            // الملف المؤقت لا يبقى إلا بعد كتابة كاملة متحققة، وقد يكون أحدث من النسخة الاحتياطية.
            data = readJson(tmp);
            if (data == null) data = readJson(bak);
            // "backup" means the game was recovered from .tmp or .bak; "fresh" means a save
            // existed but nothing could be read.
            if (data != null) note = "backup";
            else if (present) note = "fresh";
            else {
                // With no primary and no .bak this is a first run and returns null; a .bak that
                // exists but cannot be read yields a new game noted as fresh.
                if (!sibling(primary, ".bak").exists()) return null; // لا يوجد حفظ على الإطلاق
                note = "fresh";
            }
        }
        try {
            // data has already passed readJson, so fromJson succeeded on it once; null data starts
            // a new Game.
            Game g = data == null ? new Game() : fromJson(data);
            g.loadNote = note;
            return g;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes the primary, temp and backup files; timestamped .corrupt copies are left in place.
     */
    public static void reset(Context ctx) {
        File primary = new File(ctx.getFilesDir(), "binaa_save.json");
        sibling(primary, ".tmp").delete();
        sibling(primary, ".bak").delete();
        primary.delete();
    }
}
