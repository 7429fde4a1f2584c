/*
 * Checks Game's rules directly against the real building and client data, which is read from
 * src/main/assets without Android. Most tests build a Game with a project under way through
 * onProject, call one rule, and assert the exact money, reputation and experience that result.
 * Random rules are driven by seeded Random instances and judged by hit counts over many rolls. The
 * last tests cover realigning old saves and the save, backup and recovery files.
 */
package com.welrano.binaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on, on the shipped content. */
public class GameTest {
    /**
     * Loaded once for the whole class; the tests only read it.
     */
    private static Db db;

    /**
     * A fresh empty folder for each test, used by the save test for its main, .bak, .tmp and
     * corrupt files.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void load() throws Exception {
        db = Db.fromStrings(asset("buildings.json"), asset("clients.json"));
    }

    private static String asset(String name) throws Exception {
        // The path is relative to the working directory, so the tests expect to run from the
        // module root.
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
    }

    private static Game onProject(String building, String client) {
        // Builds the state that accepting an offer would leave: a 10000 contract with an 8-day
        // deadline, with initProject filling in the stage data from db. A new Game starts with
        // 5000 cash, which the later cash sums rely on.
        Game g = new Game();
        g.active = new Game.Project();
        g.active.offerId = "o1"; g.active.buildingId = building; g.active.clientId = client;
        g.active.price = 10000; g.active.deadline = 8;
        g.initProject(db);
        return g;
    }

    // ---------- offers ----------

    @Test(timeout = 10000)
    public void shippedContentFillsFiveOffersAtLevelOneAndAtTheTop() {
        // The timeout turns a refresh that keeps searching for offers into a failure rather than a
        // hang. Level 1 and the top building level are the two ends checked, with every client
        // known and reputation full.
        int top = 0;
        for (Db.Building b : db.buildings) top = Math.max(top, b.level);
        for (int level : new int[]{1, top}) {
            Game g = onProject("room", "c001");
            g.level = level; g.rep = 100;
            for (Db.Client c : db.clients) g.relations.put(c.id, new int[]{1, 10});
            g.refreshOffers(db);
            assertEquals(5, g.offers.size());
        }
    }

    @Test
    public void offersArePricedByReputationWithinBudgetAndGiveEnoughDays() {
        Game g = onProject("room", "c002");
        // The current project's client c002 and building room must not come back as offers.
        // Because c001 has a past deal, its offers are repeat offers priced 10% higher.
        g.seed = 7; g.level = 10; g.rep = 50;
        g.relations.put("c001", new int[]{1, 10});
        g.refreshOffers(db);
        assertEquals(5, g.offers.size());
        Set<String> ids = new HashSet<>();
        for (Game.Offer o : g.offers) {
            Db.Building b = db.building(o.buildingId);
            Db.Client c = db.client(o.clientId);
            assertTrue(ids.add(o.id));
            assertFalse(o.clientId.equals("c002") || o.buildingId.equals("room"));
            double uplift = o.clientId.equals("c001") ? 1.10 : 1.0;
            assertEquals(o.clientId.equals("c001"), o.repeatClient);
            // Price lies between 1.15 and 1.30 of the building price, times the repeat uplift. The
            // +1 leaves room for rounding up.
            assertTrue(o.price >= Math.floor(b.price * 1.15 * uplift) && o.price <= Math.ceil(b.price * 1.30 * uplift) + 1);
            assertTrue(o.price <= c.budget);
            // The deadline is at least the larger of minDays and the build days plus the client's
            // patience. It is at most that sum plus two, or minDays if minDays is larger.
            assertTrue(o.deadline >= Game.minDays(b) && o.deadline >= b.days + c.patience);
            assertTrue(o.deadline <= Math.max(b.days + c.patience + 2, Game.minDays(b)));
        }
        // A fresh game is at level 1, so only level-1 buildings and clients may appear.
        Game h = new Game();
        h.refreshOffers(db);
        for (Game.Offer o : h.offers) {
            assertEquals(1, db.building(o.buildingId).level);
            assertEquals(1, db.client(o.clientId).minLevel);
        }
    }

    // ---------- steps, stages and levels ----------

    @Test
    public void stepsAdvanceStagesEarnXpAndStopWhenReady() {
        Game g = onProject("room", "c001");
        // The first stage of room has two steps, and each step earns 4 xp at this point.
        Game.StepResult r = g.executeStep(db);
        assertEquals("تنظيف الموقع", r.actionName);
        assertEquals("site_prep", r.actionSfx);
        assertEquals(1, r.stepNo); assertEquals(2, r.stepTotal);
        assertFalse(r.stageDone);
        assertEquals(4, g.xp);
        r = g.executeStep(db);
        assertEquals("hammer", r.actionSfx);
        assertTrue(r.stageDone);
        assertEquals("dig", r.nextStageKey);
        assertEquals("dig", g.active.stageKey);
        assertEquals(0, g.active.stepsDone);

        // With train, a step earns 5 xp here: 118 + 5 = 123 passes the 120 needed for level 2 and
        // leaves 3.
        g.upgrades.add("train");
        g.xp = 118;
        assertTrue(g.executeStep(db).levelUp);
        assertEquals(2, g.level); assertEquals(3, g.xp);
        while (!r.projectDone) r = g.executeStep(db);
        assertTrue(r.stageDone);
        // Room takes 16 steps in all, and stepping without pause uses exactly minDays.
        assertEquals(16, g.mSteps);
        assertEquals(Game.minDays(db.building("room")), g.daysSpent());
        int xp = g.xp, quarters = g.active.quarters;
        // A step on a finished project reports it done and changes neither xp nor the elapsed
        // quarters.
        r = g.executeStep(db);
        assertTrue(r.projectDone && !r.stageDone);
        assertEquals(xp, g.xp); assertEquals(quarters, g.active.quarters);
    }

    // ---------- delivery ----------

    @Test
    public void lateDeliveryIsCutThenOfficeBonusThenAQuarterRepaysOldestLoans() {
        Game g = onProject("room", "c001");
        g.active.quarters = 41; // 11 days against 8
        g.upgrades.addAll(Arrays.asList("pr", "eng"));
        g.loans.addAll(Arrays.asList(1000L, 5000L));
        // Trace: being 3 days late cuts 15%, so 10000 becomes 8500. The pr and eng upgrades then
        // add a tenth, 850, giving 9350. A quarter of 9350 rounds down to 2337, which clears the
        // oldest loan of 1000 and takes 1337 from the 5000 loan, leaving 3663.
        Game.Completion c = g.completeProject(db);
        assertEquals(3, c.lateDays);
        assertEquals(850, c.bonus);
        assertEquals(9350, c.payout);
        assertEquals(2337, c.loanPaid);
        assertEquals(Arrays.asList(3663L), g.loans);
        assertEquals(5000 + 9350 - 2337, g.cash);
        // Reputation falls from the starting 10 to 7 for lateness, and the relation records one
        // deal with satisfaction 4.
        assertEquals(7, g.rep);
        assertEquals(60, g.xp);
        assertArrayEquals(new int[]{1, 4}, g.relations.get("c001"));
        // A portfolio entry is building|client|payout|satisfaction|days late, and new entries go
        // first.
        assertEquals(Arrays.asList("غرفة صغيرة|أبو حسن|9350|4|3"), g.portfolio);
        assertEquals(9350, g.mEarned);
        assertNull(g.active);
    }

    @Test
    public void latePayFloorsAtSeventyPercentAndPortfolioKeepsTheLastThirty() {
        Game g = onProject("room", "c001");
        g.active.quarters = 60; // 15 days against 8
        for (int i = 0; i < 30; i++) g.portfolio.add("old" + i);
        // Seven days late is held at the floor of 70% of the 10000 price.
        assertEquals(7000, g.completeProject(db).payout);
        // The new entry goes in at the front and old29 drops off, keeping thirty entries.
        assertEquals(30, g.portfolio.size());
        assertTrue(g.portfolio.get(0).startsWith("غرفة صغيرة|"));
        assertEquals("old28", g.portfolio.get(29));

        Game onTime = onProject("room", "c001");
        // An on-time delivery pays the full price, and reputation rises but stops at 100.
        onTime.rep = 99;
        Game.Completion c = onTime.completeProject(db);
        assertFalse(c.late);
        assertEquals(10000, c.payout);
        assertEquals(100, onTime.rep);
    }

    @Test
    public void marketBonusIsATenthOfThePayoutOnATenPercentRoll() {
        Game.Completion c = new Game.Completion();
        c.payout = 12000;
        Game g = new Game();
        int hits = 0;
        Random rng = new Random(3);
        for (int i = 0; i < 1000; i++) {
            // rollBoom adds the bonus to cash itself, which the cash check after the loop relies
            // on.
            long bonus = g.rollBoom(c, rng);
            assertTrue(bonus == 0 || bonus == 1200);
            if (bonus > 0) hits++;
        }
        // The fixed seed makes the count repeatable, and a range of 50 to 150 in 1000 rolls fits a
        // one-in-ten chance.
        assertTrue(hits > 50 && hits < 150);
        assertEquals(5000 + hits * 1200L, g.cash);
    }

    @Test
    public void siteEventsComeOnlyDuringAProjectAndMoveCashOrRep() {
        Game g = new Game();
        // No event can happen without an active project.
        assertNull(g.rollSiteEvent(new Random(1)));
        g = onProject("room", "c001");
        Random rng = new Random(5);
        long cash = g.cash;
        int events = 0;
        for (int i = 0; i < 500; i++) {
            Game.SiteEvent ev = g.rollSiteEvent(rng);
            if (ev == null) continue;
            events++;
            // Each event does exactly one of two things: it adds cash or it gives one reputation
            // point.
            assertTrue((ev.cash > 0) != (ev.rep == 1));
            cash += ev.cash;
        }
        assertTrue(events > 20 && events < 70);
        // Events change cash directly, so the running sum must match.
        assertEquals(cash, g.cash);
    }

    // ---------- bank ----------

    @Test
    public void loansKeepToTheLimitTheDebtCapAndFiveAtOnce() {
        Game g = new Game();
        // At level 1 with reputation 10 the loan limit is 3500, and total debt may reach three
        // times that.
        assertEquals(3500, g.maxLoan());
        assertEquals(10500, g.debtCap());
        assertFalse(g.canTakeLoan(3600));
        assertFalse(g.canTakeLoan(0));
        // Each loan adds 10% to the debt, so borrowing 3500 owes 3850. After two such loans, 7700
        // is owed and another 3850 would pass 10500, but 2750 still fits, bringing the debt to
        // 10450.
        assertEquals(3850, g.takeLoan(3500));
        assertEquals(3850, g.takeLoan(3500));
        assertEquals(0, g.takeLoan(3500));
        assertEquals(2750, g.takeLoan(2500));
        // Cash received every borrowed amount: 5000 + 3500 + 3500 + 2500.
        assertEquals(14500, g.cash);
        g.upgrades.add("fin");
        // With fin, borrowing 1005 costs 70 in interest.
        assertEquals(70, g.loanInterest(1005));

        Game rich = new Game();
        rich.level = 10; rich.rep = 100;
        // The rich game has room under its limit, so only the count of five open loans blocks a
        // sixth.
        for (int i = 0; i < 5; i++) assertTrue(rich.takeLoan(1000) > 0);
        assertFalse(rich.canTakeLoan(1000));
    }

    @Test
    public void repaymentGoesOldestFirstAndNeverPastCash() {
        Game g = new Game();
        g.loans.addAll(Arrays.asList(1100L, 2200L));
        // Paying 1500 clears the oldest loan of 1100 and takes 400 from the next, which counts as
        // one loan repaid.
        assertEquals(1500, g.repayLoan(1500));
        assertEquals(Arrays.asList(1800L), g.loans);
        assertEquals(1, g.loansRepaid);
        g.cash = 500;
        // Repayment is capped by cash: only 500 of the 5000 asked is paid.
        assertEquals(500, g.repayLoan(5000));
        assertEquals(Arrays.asList(1300L), g.loans);
        // With no cash, nothing is paid.
        assertEquals(0, g.repayLoan(100));
    }

    @Test
    public void aidOnlyBelowAThousandAndOnceADay() {
        Game g = new Game();
        g.cash = 1000;
        // Aid needs cash below 1000, so exactly 1000 is refused.
        assertEquals(0, g.claimAid(5));
        g.cash = 999;
        assertEquals(1000, g.claimAid(5));
        g.cash = 0;
        // The cooldown runs from the claim at time 5, so a claim one ms early is refused.
        assertEquals(0, g.claimAid(5 + Game.AID_COOLDOWN_MS - 1));
        assertEquals(1000, g.claimAid(5 + Game.AID_COOLDOWN_MS));
    }

    // ---------- savings ----------

    @Test
    public void savingsEarnSimpleInterestForAtMostThirtyDaysUpToTheCap() {
        Game g = new Game();
        g.savings = 10000;
        assertEquals(0, g.accrueSavings(100)); // first use only stamps the day
        // The rate is 1% a day, so three days on 10000 give 300.
        assertEquals(300, g.accrueSavings(103));
        g.upgrades.add("acct");
        // With acct the rate is 2%, and the 45 days since day 103 count as only 30: 10300 × 2% ×
        // 30 = 6180.
        assertEquals(6180, g.accrueSavings(148));
        // A day earlier than the last stamp earns nothing.
        assertEquals(0, g.accrueSavings(140));
        // A deposit is capped by cash, which is still the starting 5000.
        assertEquals(5000, g.deposit(8000, 140));
        // A withdrawal is capped by the balance: 10300 + 6180 + 5000 = 21480.
        assertEquals(21480, g.withdraw(30000, 140));
        g.savings = 999_990;
        g.lastSavingsDay = 0;
        // The balance tops out at 1,000,000, so only 10 is added and the next deposit is refused.
        assertEquals(10, g.accrueSavings(1));
        assertEquals(0, g.deposit(500, 1));
    }

    // ---------- rewards ----------

    @Test
    public void loginRewardsGrowWithTheStreakWhichAGapRestarts() {
        long[] want = {50, 100, 150, 200, 250, 300, 1000, 400, 400, 2000, 600, 4000, 5000, 50};
        int[] days = {1, 2, 3, 4, 5, 6, 7, 8, 29, 30, 31, 60, 90, 0};
        // Day 0 pays the same as day 1, and milestone days pay more than the days after them.
        for (int i = 0; i < days.length; i++) assertEquals(want[i], Game.loginReward(days[i]));
        Game g = new Game();
        // Day 10 starts a streak at 1, and a second claim that day pays nothing. Day 11 continues
        // the streak, while skipping day 12 restarts it at 1 on day 13.
        assertEquals(50, g.claimDailyLogin(10));
        assertEquals(0, g.claimDailyLogin(10));
        assertEquals(100, g.claimDailyLogin(11));
        assertEquals(50, g.claimDailyLogin(13));
        assertEquals(1, g.loginStreak);
    }

    @Test
    public void missionsPayOnceWhenDoneAndResetOnANewDay() {
        Game g = new Game();
        // The missions are for day 5, and the counters set after this count toward them.
        g.rollMissions(5);
        g.mSteps = 15; g.mEarned = 3000;
        // Mission 1 is not met by these counters while 0 and 2 are; indexes 3 and -1 are outside
        // the list and pay nothing.
        assertEquals(0, g.claimMission(1, 5));
        assertEquals(300, g.claimMission(0, 5));
        assertEquals(0, g.claimMission(0, 5));
        assertEquals(600, g.claimMission(2, 5));
        assertEquals(0, g.claimMission(3, 5));
        assertEquals(0, g.claimMission(-1, 5));
        assertEquals(2, g.missionsDone);
        g.mSteps = 15;
        // A claim on day 6 starts a new mission day, which resets the step counter, so mission 0
        // pays nothing.
        assertEquals(0, g.claimMission(0, 6));
        assertEquals(0, g.mSteps);
    }

    @Test
    public void luckBoxGivesCashXpOrJackpotEverySixHours() {
        Game g = new Game();
        Random rng = new Random(1);
        // The first box opens at once, and its cooldown runs from that opening.
        assertNotNull(g.openBox(1000, rng));
        assertNull(g.openBox(1000 + Game.BOX_COOLDOWN_MS - 1, rng));
        Set<String> kinds = new HashSet<>();
        long now = 1000, cash = g.cash;
        int rep = g.rep;
        // Each pass waits exactly one cooldown, so every box opens. The test mirrors cash and
        // reputation, capping reputation at 100 as the game does.
        for (int i = 0; i < 400; i++) {
            now += Game.BOX_COOLDOWN_MS;
            Game.BoxResult r = g.openBox(now, rng);
            kinds.add(r.kind);
            if ("cash".equals(r.kind)) assertTrue(r.cash >= 100 && r.cash <= 1500 && r.cash % 50 == 0);
            else if ("xp".equals(r.kind)) assertTrue(r.xp == 60 && r.cash == 0);
            else assertTrue(r.cash == 3000 && r.rep == 3);
            rep = Math.min(100, rep + r.rep);
            cash += r.cash;
        }
        // With seed 1, the 400 openings must produce all three kinds.
        assertEquals(new HashSet<>(Arrays.asList("cash", "xp", "jackpot")), kinds);
        assertEquals(cash, g.cash);
        assertEquals(rep, g.rep);
    }

    @Test
    public void wheelPaysStepsOfFiftyEveryTwelveHours() {
        Game g = new Game();
        Random rng = new Random(2);
        long won = g.spinWheel(1000, rng);
        // Wins run from 100 to 800 in steps of 50.
        assertTrue(won >= 100 && won <= 800 && won % 50 == 0);
        // A spin inside the cooldown returns 0.
        assertEquals(0, g.spinWheel(1000 + Game.WHEEL_COOLDOWN_MS - 1, rng));
        assertTrue(g.spinWheel(1000 + Game.WHEEL_COOLDOWN_MS, rng) > 0);
    }

    @Test
    public void sellingNeverTakesHandToolsUnownedItemsOrDuringAProject() {
        Game g = onProject("room", "c001");
        g.equipment.add("truck");
        // Selling is refused while a project is active.
        assertFalse(g.sellEquipment("truck"));
        g.active = null;
        // hand_tools cannot be sold, and pump is not owned.
        assertFalse(g.sellEquipment("hand_tools"));
        assertFalse(g.sellEquipment("pump"));
        assertTrue(g.sellEquipment("truck"));
        // The truck sells for 5400 on top of the starting 5000.
        assertEquals(10400, g.cash);
    }

    @Test
    public void achievementsPayOnceAndEarlierRewardsCountTowardCash() {
        Game g = new Game();
        // p1 and p5 pay first, and their rewards lift cash past 50000, so c50k is earned in the
        // same check, ending at 51000.
        g.cash = 49300;
        g.completed = 5;
        List<String> ids = new ArrayList<>();
        for (Game.Ach a : g.checkAchievements()) ids.add(a.id);
        assertEquals(Arrays.asList("p1", "p5", "c50k"), ids);
        assertEquals(51000, g.cash);
        // A second check finds nothing new to pay.
        assertTrue(g.checkAchievements().isEmpty());
    }

    // ---------- old saves ----------

    @Test
    public void oldSaveIsRealignedToTheCurrentStagesAndRepriced() {
        Game g = new Game();
        Game.Project p = g.active = new Game.Project();
        p.buildingId = "villa_small"; p.clientId = "c005"; p.offerId = "o1";
        p.stage = 3; p.stepsDone = 5; p.hired = true; // "skel" of the old 12-stage sequence
        p.materials = new boolean[12];
        p.materials[2] = p.materials[3] = true;   // "found" and "skel" paid
        // initProject realigns the saved stage by key. skel moves from index 3 to 4, stepsDone
        // comes down to 3, and the paid flags move into a 13-slot array at the new positions of
        // found and skel.
        g.initProject(db);
        assertEquals(4, p.stage);
        assertEquals("skel", p.stageKey);
        assertEquals(3, p.stepsDone);
        assertArrayEquals(new boolean[]{false, false, true, false, true, false, false, false, false, false, false, false, false},
                p.materials);
        // Spent and quote are rebuilt from the realigned data rather than taken from the save.
        assertEquals(5000 + 2 * 1222, p.spent);
        assertEquals(p.spent + 8 * 1500, p.quote);

        Game later = new Game();
        later.active = new Game.Project();
        later.active.buildingId = "villa_small"; later.active.clientId = "c005"; later.active.offerId = "o1";
        later.active.stage = 6; // "scaf" of the old 14-stage sequence, which the villa no longer has
        later.active.materials = new boolean[14];
        // A stage the villa no longer has is not kept, and the project resumes at plumb.
        later.initProject(db);
        assertEquals("plumb", later.active.stageKey);

        Game gone = onProject("room", "c001");
        gone.active.buildingId = "no_such";
        // A building missing from db drops the project entirely.
        gone.initProject(db);
        assertNull(gone.active);
    }

    // ---------- saving and loading ----------

    @Test
    public void saveKeepsABackupAndLoadFallsBackToTmpThenBak() throws Exception {
        File f = new File(dir.getRoot(), "binaa_save.json");
        // A missing file loads as null.
        assertNull(Game.loadFrom(f));
        Game g = new Game();
        g.cash = 1;
        assertTrue(g.saveTo(f));
        g.cash = 2;
        // The second save moves the first one to .bak, so the two files hold 2 and 1.
        assertTrue(g.saveTo(f));
        assertEquals(2, Game.loadFrom(f).cash);
        assertEquals(1, Game.loadFrom(new File(dir.getRoot(), "binaa_save.json.bak")).cash);

        Files.write(f.toPath(), "garbage".getBytes());
        g.cash = 3;
        assertTrue(g.saveTo(f)); // an unreadable save never replaces the good backup
        assertEquals(1, Game.loadFrom(new File(dir.getRoot(), "binaa_save.json.bak")).cash);

        // The main file is unreadable and a complete .tmp is present. loadFrom uses the .tmp,
        // notes backup, and keeps exactly one copy of the bad file with a corrupt- prefix.
        Files.write(f.toPath(), "garbage".getBytes());
        g.cash = 7;
        Files.write(new File(dir.getRoot(), "binaa_save.json.tmp").toPath(), g.toJson().toString().getBytes());
        Game back = Game.loadFrom(f);
        assertEquals("backup", back.loadNote);
        assertEquals(7, back.cash);
        assertEquals(1, dir.getRoot().list((d, n) -> n.startsWith("binaa_save.json.corrupt-")).length);
    }
}
