/*
 * Drives MainActivity under Robolectric the way a player would. Each test writes a Game to the
 * app's save file, starts the activity, taps buttons found by their tag, and asserts the status
 * line, the visible texts and the state written back to disk. The helpers depend on the screen
 * layout: a root list holding the status line first and then one TextView or Button per line.
 * Voice runs in dry-run mode around every test, and dates are given in whole days since the epoch.
 */
package com.welrano.binaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** One test a job of shared/JOBS.md, through MainActivity as the game runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Whole days since the epoch, the unit the game's day fields use in these tests.
     */
    private static final long TODAY = System.currentTimeMillis() / 86_400_000L;
    private ActivityController<MainActivity> app;
    private File files;

    @Before
    public void setUp() {
        // This is a static flag, so tearDown resets it to keep it from leaking into other test
        // classes.
        Voice.DRY_RUN = true;
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() { Voice.DRY_RUN = false; }

    // ---------- helpers ----------

    private MainActivity start() {
        // setup runs create, start and resume, so loading the save and drawing the home screen are
        // done when this returns.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /**
     * This is the file the activity reads on start, so whatever store writes before start decides
     * the starting state.
     */
    private File saveFile() { return new File(files, "binaa_save.json"); }

    private void store(Game g) { assertTrue(g.saveTo(saveFile())); }

    private Game saved() throws Exception {
        // Reads the file straight after an action, which shows the activity saves each change at
        // once.
        return Game.fromJson(new JSONObject(new String(Files.readAllBytes(saveFile().toPath()), StandardCharsets.UTF_8)));
    }

    private ViewGroup root() {
        ViewGroup content = app.get().findViewById(android.R.id.content);
        // The content view's first child wraps the screen list: the status line sits at index 0,
        // then one text or button per line.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private TextView statusView() { return (TextView) root().getChildAt(0); }

    private String status() {
        // A hidden status line counts as empty.
        return statusView().getVisibility() == View.VISIBLE ? statusView().getText().toString() : "";
    }

    /** Every visible text below the status line, buttons included, one a line. */
    private String screen() {
        StringBuilder sb = new StringBuilder();
        // Every child after the status line is cast to TextView; Button is a TextView, so button
        // labels are printed too.
        for (int i = 1; i < root().getChildCount(); i++)
            sb.append(((TextView) root().getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    private Button button(String tag) {
        // Buttons are matched by tag, not by label, so tests do not depend on the displayed
        // wording.
        for (int i = 0; i < root().getChildCount(); i++)
            if (root().getChildAt(i) instanceof Button && tag.equals(root().getChildAt(i).getTag()))
                return (Button) root().getChildAt(i);
        return null;
    }

    private boolean has(String tag) { return button(tag) != null; }

    private void tap(String... tags) {
        for (String tag : tags) {
            Button b = button(tag);
            // A missing button fails with the whole current screen in the message.
            assertNotNull("no button " + tag + " on\n" + screen(), b);
            b.performClick();
        }
    }

    private int buttonCount() {
        int n = 0;
        for (int i = 0; i < root().getChildCount(); i++) if (root().getChildAt(i) instanceof Button) n++;
        return n;
    }

    /**
     * Runs the main-looper tasks that fall due within ms, for delayed announcements.
     */
    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Reads the activity's private sound field by reflection.
     */
    private Sound sound() throws Exception { return (Sound) field(app.get(), "sound"); }

    private static Game.Offer offer(String id, String client, String building, long price) {
        Game.Offer o = new Game.Offer();
        // The deadline is fixed at 9; only id, client, building and price vary.
        o.id = id; o.clientId = client; o.buildingId = building; o.price = price; o.deadline = 9;
        return o;
    }

    /** A game with a room for c001 under way, as accept leaves it. */
    private static Game withProject() {
        // Workers are not hired and the starting cash is 5000, so the hire step and its cost can
        // be tested.
        Game g = new Game();
        g.active = new Game.Project();
        g.active.offerId = "o1"; g.active.clientId = "c001"; g.active.buildingId = "room";
        g.active.price = 5000; g.active.deadline = 9;
        return g;
    }

    // ---------- 1. start ----------

    @Test
    public void startShowsHomeWithStatusLineAndSixteenButtons() throws Exception {
        Game g = new Game();
        // One 1100 loan makes the summary line show a debt.
        g.loans.add(1100L);
        store(g);
        start();
        assertEquals("رحلة البناء", ((TextView) root().getChildAt(1)).getText().toString());
        assertEquals("المستوى 1 (مقاول مبتدئ) — الخبرة 0 من 120 — الرصيد 5000 جنيه — السمعة 10 من 100"
                + " — الدين 1100 جنيه — المشاريع المنجزة 0", ((TextView) root().getChildAt(2)).getText().toString());
        // Home shows sixteen buttons, with the title at index 1 and the summary at 2.
        assertEquals(16, buttonCount());
        // Nothing was stored in the offers list, yet home counts five, so offers are filled in on
        // load.
        assertTrue(screen().contains("العقود المتاحة (5)"));
    }

    // ---------- 2. contracts ----------

    @Test
    public void offersShowDetailsSendToShopAcceptAndBlockASecondProject() throws Exception {
        Game g = new Game();
        g.offerSeq = 10;
        g.offers.addAll(Arrays.asList(offer("o1", "c001", "villa_small", 30000),
                offer("o2", "c001", "room", 5000), offer("o3", "c002", "kiosk", 4500)));
        store(g);
        start();
        tap("offers");
        // Opening the list tops the three stored offers up to five and saves that at once.
        assertEquals(6, buttonCount()); // five offers and back
        assertEquals(5, saved().offers.size());

        tap("offer-o1");
        // o1 is a villa that needs equipment a new game lacks, so accept is hidden and goShop is
        // offered instead.
        assertTrue(screen().contains("تحتاج معدات لا تملكها: خلاطة خرسانة صغيرة"));
        assertFalse(has("accept"));
        tap("goShop");
        assertTrue(screen().startsWith("المتجر والمعدات"));

        tap("back", "back", "offer-o2");
        String s = screen();
        assertTrue(s.contains("العميل: أبو حسن (صاحب أرض)"));
        assertTrue(s.contains("المطلوب بناء: غرفة صغيرة — سكني"));
        // For o2, 2400 for materials plus 1200 for labour makes 3600, so the profit on a 5000
        // price is 1400.
        assertTrue(s.contains("خامات 2400 جنيه + أجور عمالة 1200 جنيه = 3600 جنيه"));
        assertTrue(s.contains("مراحل التنفيذ: 1. تجهيز موقع\n2. أعمال حفر وردم\n"));
        assertTrue(s.contains("ربحك بعد كل المصاريف 1400 جنيه"));
        tap("accept");
        assertTrue(screen().startsWith("مشروع: غرفة صغيرة"));
        assertEquals("تم قبول العقد مع أبو حسن لبناء غرفة صغيرة", status());
        // Accepting saves the project straight away.
        assertEquals("room", saved().active.buildingId);

        tap("back", "offers", "offer-o3");
        // With a project already under way, another offer shows a notice and no accept button.
        assertTrue(screen().contains("لديك مشروع جارٍ بالفعل"));
        assertFalse(has("accept"));
    }

    // ---------- 3. building a project ----------

    @Test
    public void projectIsHiredBuiltStepByStepHandedOverAndCancelled() throws Exception {
        Game g = withProject();
        // A one-day deadline makes the delivery late.
        g.active.deadline = 1;
        g.upgrades.add("pr");
        g.loans.add(2000L);
        store(g);
        start();
        tap("project", "execute");
        // Execute is refused until workers are hired, and hiring takes the 1200 labour cost from
        // 5000.
        assertEquals("وظّف العمالة أولاً", status());
        tap("hire");
        assertEquals(3800, saved().cash);
        tap("execute", "execute", "execute", "execute");
        assertTrue(screen().contains("المرحلة 3 من 7: صب أساسات غرفة صغيرة — التقدم 0 من 3"));
        // Four steps at 4 xp each give 16.
        assertEquals(16, saved().xp);
        tap("execute");
        // Stage 3 needs its materials bought before it can start.
        assertEquals("اشترِ مواد المرحلة أولاً", status());
        while (has("execute")) {
            Button materials = button("materials");
            // The loop buys materials whenever that button offers a purchase, then steps until the
            // execute button disappears.
            if (materials != null && materials.getText().toString().startsWith("شراء")) tap("materials");
            tap("execute");
        }
        assertTrue(status().contains("المشروع جاهز للتسليم للعميل"));
        tap("handover");
        String msg = status();
        // 4 days against a deadline of 1: 15% off 5000, then 5% for the office, then a quarter to the bank
        assertTrue(msg, msg.startsWith("تم تسليم غرفة صغيرة للعميل أبو حسن. المدفوع 4462 جنيه. تأخرت 3 يوم"));
        assertTrue(msg.contains("شاملاً 212 جنيه من ترقيات مكتبك."));
        // 212 is 5% of 4250, for pr alone. A quarter of 4462 rounds down to 1115, leaving 885 of
        // the 2000 loan.
        assertTrue(msg.contains("خُصم 1115 جنيه من المبلغ لسداد قرض البنك، والباقي عليك 885 جنيه."));
        assertTrue(msg.contains("مستوى جديد! المستوى 2"));
        Game after = saved();
        assertNull(after.active);
        assertEquals(Arrays.asList("غرفة صغيرة|أبو حسن|4462|4|3"), after.portfolio);
        assertEquals(4, after.relations.get("c001")[1]);
        // Handing over refills the offers to five.
        assertEquals(5, after.offers.size());

        // a random site event is announced 1.8 s after its step
        boolean seen = false;
        // Events are random, so up to 40 fresh projects are stepped until one shows. The status
        // must hold for 1799 ms after a step and change at 1800.
        for (int attempt = 0; attempt < 40 && !seen; attempt++) {
            Game h = withProject();
            h.active.hired = true;
            // Workers hired and all seven stages paid let execute run without stopping.
            h.active.materials = new boolean[7];
            Arrays.fill(h.active.materials, true);
            store(h);
            start();
            tap("project");
            while (!seen && has("execute")) {
                tap("execute");
                String step = status();
                idle(1799);
                assertEquals(step, status());
                idle(1);
                seen = !status().equals(step);
            }
        }
        assertTrue(status(), status().matches("(زار العميل|مهندس الحي|وفّرت في الخامات).*"));

        store(withProject());
        start();
        // noCancel returns to the project screen. yesCancel drops the project and lowers
        // reputation from 10 to 6.
        tap("project", "cancel", "noCancel");
        assertTrue(screen().startsWith("مشروع: غرفة صغيرة"));
        tap("cancel", "yesCancel");
        assertEquals("تم إلغاء المشروع", status());
        assertEquals(16, buttonCount());
        assertNull(saved().active);
        assertEquals(6, saved().rep);
    }

    // ---------- 4. clients ----------

    @Test
    public void clientsOfTheLevelAreListedWithTheirPastDealings() throws Exception {
        Game g = new Game();
        // Two deals with satisfaction totalling 17 show an average of 8, because the division is
        // done in integers.
        g.relations.put("c001", new int[]{2, 17});
        store(g);
        start();
        tap("clients");
        // c003 is within level 1 and c004 is not.
        assertTrue(has("client-c003"));
        assertFalse(has("client-c004"));
        assertTrue(button("client-c001").getText().toString().endsWith("تعاملت معه 2 مرة"));
        tap("client-c001");
        String s = screen();
        assertTrue(s.startsWith("أبو حسن\nالنوع: صاحب أرض\nالميزانية المعتادة: 9000 جنيه"));
        assertTrue(s.contains("يفضل: سكني"));
        assertTrue(s.contains("تعاملات سابقة: 2 — متوسط الرضا 8 من 10"));
    }

    // ---------- 5. shop ----------

    @Test
    public void shopBuysAndSellsButNotWithoutCashOrDuringAProject() throws Exception {
        start();
        // mixer_small costs 2500, which leaves too little for the truck.
        tap("shop", "buy-mixer_small");
        assertEquals("اشتريت خلاطة خرسانة صغيرة", status());
        tap("buy-truck");
        assertEquals("رصيدك لا يكفي لشراء سيارة نقل مواد", status());
        assertFalse(has("sell-hand_tools"));
        // hand_tools has no sell button. Selling the mixer returns 1500, so cash is 5000 − 2500 +
        // 1500 = 4000.
        tap("sell-mixer_small");
        assertEquals("بعت خلاطة خرسانة صغيرة بمبلغ 1500 جنيه", status());
        assertEquals(4000, saved().cash);

        Game g = withProject();
        g.equipment.add("truck");
        store(g);
        start();
        // Selling is refused while a project runs, and the truck stays owned.
        tap("shop", "sell-truck");
        assertEquals("لا يمكن بيع المعدات أثناء وجود مشروع جارٍ", status());
        assertTrue(saved().equipment.contains("truck"));
    }

    // ---------- 6. levels ----------

    @Test
    public void levelsListBuildingsOpenOrClosed() {
        start();
        tap("levels");
        String s = screen();
        assertTrue(s.contains("المستوى 1 (مفتوح): غرفة صغيرة، كشك تجاري، غرفة على السطح"));
        assertTrue(s.contains("المستوى 10 (مغلق): مدينة ذكية"));
    }

    // ---------- 7. bank ----------

    @Test
    public void bankLendsWithinLimitsRepaysOldestFirstAndGivesAid() throws Exception {
        Game g = new Game();
        // Cash below 1000 makes aid available, and claiming it hides the button.
        g.cash = 500;
        store(g);
        start();
        tap("bank", "claimAid");
        assertEquals("استلمت دعم الطوارئ 1000 جنيه", status());
        assertFalse(has("claimAid"));
        assertFalse(has("loan-5000")); // over the 3500 limit of level 1
        // noLoan backs out without borrowing.
        tap("loan-1000", "noLoan");
        assertTrue(saved().loans.isEmpty());
        // Borrowing 2500 owes 2750 and borrowing 1000 owes 1100, and the older loan is listed
        // first.
        tap("loan-2500", "confirmLoan");
        assertEquals("تم صرف القرض 2500 جنيه. الدين عليك 2750 جنيه", status());
        tap("loan-1000", "confirmLoan");
        assertEquals(Arrays.asList(2750L, 1100L), saved().loans);
        // repay-500 comes off the oldest loan, 2750 down to 2250, for 3350 in total.
        tap("repay-500");
        assertEquals("سددت 500 جنيه. المتبقي عليك 3350 جنيه", status());
        assertEquals(Arrays.asList(2250L, 1100L), saved().loans);
        tap("repayAll");
        assertEquals("سددت كل الديون. دفعت 3350 جنيه", status());
        // Cash is 500 + 1000 aid + 2500 + 1000 − 500 − 3350 = 1150, and repayAll cleared both
        // loans.
        assertEquals(1150, saved().cash);
        assertEquals(2, saved().loansRepaid);
    }

    // ---------- 8. savings ----------

    @Test
    public void savingsEarnDailyInterestAndTakeDepositsAndWithdrawals() throws Exception {
        Game g = new Game();
        g.savings = 5000;
        // Three days since the last accrual, at 1% on 5000, give 150 when the screen opens.
        g.lastSavingsDay = TODAY - 3;
        store(g);
        start();
        tap("savings");
        assertTrue(screen().contains("أضيف الآن إلى حسابك ربح 150 جنيه."));
        tap("dep-500");
        assertEquals("أودعت 500 جنيه", status());
        tap("depAll");
        // depAll moves the rest of the 5000 cash.
        assertEquals("أودعت 4500 جنيه", status());
        tap("depAll");
        assertEquals("لا يوجد مبلغ متاح لهذه العملية", status());
        // The balance is 5150 + 5000 = 10150. Withdrawing 500 leaves 9650 for wdAll.
        tap("wd-500");
        assertEquals(500, saved().cash);
        tap("wdAll");
        assertEquals("سحبت 9650 جنيه", status());
        assertEquals(0, saved().savings);
    }

    // ---------- 9. office ----------

    @Test
    public void officeUpgradeIsBoughtOnceWhenCashAllows() throws Exception {
        start();
        // pr costs 4000 and can be bought only once, so its button goes. eng then costs more than
        // the remaining 1000.
        tap("office", "up-pr");
        assertEquals("تمت الترقية: قسم العلاقات العامة", status());
        assertFalse(has("up-pr"));
        tap("up-eng");
        assertEquals("رصيدك لا يكفي لهذه الترقية", status());
        assertEquals(new java.util.HashSet<>(Arrays.asList("pr")), saved().upgrades);
        assertEquals(1000, saved().cash);
    }

    // ---------- 10. missions ----------

    @Test
    public void finishedMissionPaysOnceAndUnfinishedIsRefused() throws Exception {
        Game g = new Game();
        // Setting missionDay to today keeps the counters from being reset when the screen opens.
        g.missionDay = TODAY;
        g.mSteps = 15;
        store(g);
        start();
        // Fifteen steps do not meet mission 1. Mission 0 pays 300 and its button goes.
        tap("missions", "mission-1");
        assertEquals("المهمة لم تكتمل بعد", status());
        tap("mission-0");
        assertEquals("أنجزت المهمة وحصلت على 300 جنيه", status());
        assertFalse(has("mission-0"));
        assertEquals(5300, saved().cash);
    }

    // ---------- 11. luck box ----------

    @Test
    public void luckBoxOpensThenWaitsSixHours() throws Exception {
        start();
        tap("box", "openBox");
        // The prize is either a normal one or the jackpot, and then the screen shows the six-hour
        // wait.
        assertTrue(status().startsWith("فتحت صندوق الحظ") || status().startsWith("الجائزة الكبرى"));
        assertTrue(screen().contains("يتاح بعد 6 ساعة"));
        assertEquals(1, saved().boxesOpened);
    }

    // ---------- 12. portfolio ----------

    @Test
    public void portfolioShowsDeliveredProjects() throws Exception {
        Game g = new Game();
        g.portfolio.add("فيلا صغيرة|المهندس سامح|30000|6|2");
        g.portfolio.add("غرفة صغيرة|أبو حسن|5000|10|0");
        store(g);
        start();
        tap("portfolio");
        // Each entry is split into building, client, amount, satisfaction and days late, and 0
        // days late shows as on time.
        assertEquals("سجل الأعمال\nفيلا صغيرة للعميل المهندس سامح — المبلغ 30000 جنيه — رضا العميل 6 من 10 — تأخرت 2 يوم\n"
                + "غرفة صغيرة للعميل أبو حسن — المبلغ 5000 جنيه — رضا العميل 10 من 10 — في الموعد\nرجوع\n", screen());
    }

    // ---------- 13. achievements ----------

    @Test
    public void newAchievementIsAnnouncedAndPaidOnRender() throws Exception {
        Game g = new Game();
        g.completed = 1;
        store(g);
        start();
        // One completed project earns p1 and its 200 as soon as home is drawn.
        assertEquals("إنجاز جديد: أول مشروع وحصلت على 200 جنيه", status());
        assertEquals(5200, saved().cash);
        tap("achievements");
        assertTrue(screen().contains("تم: أول مشروع"));
        assertTrue(screen().contains("الإنجازات المحققة 1 من 16"));
    }

    // ---------- 14. daily login ----------

    @Test
    public void dailyLoginPaysTheStreakRewardOnceADay() throws Exception {
        Game g = new Game();
        g.loginStreak = 6;
        // A login yesterday keeps the streak, so today is day 7 and pays 1000.
        g.lastLoginDay = TODAY - 1;
        store(g);
        start();
        tap("dailyLogin", "claimLogin");
        assertEquals("حصلت على 1000 جنيه — مكافأة تسجيل الدخول اليومي", status());
        assertFalse(has("claimLogin"));
        assertEquals(6000, saved().cash);
        assertEquals(7, saved().loginStreak);
    }

    // ---------- 15. wheel ----------

    @Test
    public void wheelPaysBetween100And800ThenWaitsTwelveHours() throws Exception {
        start();
        tap("wheel", "spinWheel");
        // The win is read back from the saved cash and must match the status line.
        long won = saved().cash - 5000;
        assertTrue(won >= 100 && won <= 800);
        assertEquals("عجلة الحظ: حصلت على " + won + " جنيه", status());
        assertTrue(screen().contains("تتاح لك بعد 12 ساعة"));
    }

    // ---------- 16. settings ----------

    @Test
    public void settingsAreSavedAtOnceAndResetAsks() throws Exception {
        start();
        tap("settings", "volDown");
        // Each volume tap is saved at once, moving the level by a tenth.
        assertEquals("مستوى صوت المؤثرات 90%", status());
        assertEquals(0.9f, saved().sfxVolume, 0.001f);
        tap("volUp");
        assertEquals(1f, saved().sfxVolume, 0.001f);
        tap("speech");
        assertFalse(saved().speechEnabled);
        tap("ambience");
        assertFalse(saved().ambienceEnabled);
        // Reset asks first. No returns to settings, while yes starts a new game with 5000 cash.
        tap("reset", "noReset");
        assertTrue(screen().startsWith("الإعدادات"));
        tap("reset", "yesReset");
        assertEquals("بدأت لعبة جديدة", status());
        assertEquals(16, buttonCount());
        assertEquals(5000, saved().cash);
    }

    // ---------- 17. about ----------

    @Test
    public void aboutTellsWhatTheGameIs() {
        start();
        tap("about");
        assertTrue(screen().startsWith("حول اللعبة\nلعبة محاكاة كاملة لمهنة المقاولات والبناء"));
        assertTrue(has("back"));
    }

    // ---------- 18. back ----------

    @Test
    public void backReturnsAndOnHomeOnlyAnnouncesHome() {
        MainActivity a = start();
        tap("bank", "loan-1000", "back");
        assertTrue(screen().startsWith("البنك والقروض"));
        // Back on a sub-screen goes up one level. On home it only announces where you are and does
        // not finish the activity.
        a.onBackPressed();
        assertEquals(16, buttonCount());
        a.onBackPressed();
        assertEquals("أنت في الشاشة الرئيسية", status());
        assertFalse(a.isFinishing());
    }

    // ---------- 19. saving ----------

    @Test
    public void changesAreSavedRelaunchContinuesAndDamagedSavesAreRecovered() throws Exception {
        start();
        tap("shop", "buy-mixer_small");
        // Destroying and restarting the activity reads the saved 2500 back.
        app.pause().stop().destroy();
        start();
        assertTrue(screen().contains("الرصيد 2500 جنيه"));

        tap("office", "up-pr"); // a second save: the first becomes .bak
        // A broken main file is recovered from .bak and kept as one corrupt- copy.
        try (FileOutputStream out = new FileOutputStream(saveFile())) { out.write("{broken".getBytes()); }
        start();
        assertEquals("تعذر قراءة ملف الحفظ الأخير، فاسترجعت آخر نسخة سليمة من تقدمك", status());
        assertTrue(screen().contains("الرصيد 2500 جنيه"));
        assertEquals(1, files.list((d, n) -> n.startsWith("binaa_save.json.corrupt-")).length);

        new File(files, "binaa_save.json.bak").delete();
        // With no backup and a file that parses but holds no usable game, a new game starts and
        // the old file is kept.
        try (FileOutputStream out = new FileOutputStream(saveFile())) { out.write("{}".getBytes()); }
        start();
        assertEquals("تعذر قراءة ملف الحفظ، فبدأت لعبة جديدة. الملف القديم محفوظ ولم يُحذف", status());
        assertTrue(screen().contains("الرصيد 5000 جنيه"));
    }

    // ---------- 20. sound and speech ----------

    @Test
    public void messagesAreSpokenAsClipsOrLeftToTheScreenReader() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer reports a 100 ms clip and is collected here, so the ambience player
        // can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        store(withProject());
        MainActivity a = start();
        a.onBackPressed();
        // Speech is on, so the home line plays as the k_home clip and the status view is not a
        // live region.
        assertEquals(Arrays.asList("k_home"), sound().voice().lastPlayed);
        assertEquals(View.ACCESSIBILITY_LIVE_REGION_NONE, statusView().getAccessibilityLiveRegion());

        tap("settings", "ambience");
        assertEquals(Arrays.asList("x_amb_off"), sound().voice().lastPlayed);
        SoundPool pool = (SoundPool) field(sound(), "pool");
        int toggle = a.getResources().getIdentifier("toggle", "raw", a.getPackageName());
        // The toggle effect is checked only after its load is signalled on the shadow pool.
        shadowOf(pool).notifyResourceLoaded(toggle, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(toggle));

        tap("speech"); // off: this line and the next go to the screen reader
        // With speech off, lines go to the screen reader through a polite live region and no clip
        // plays, so lastPlayed still holds the earlier clip.
        assertEquals(View.ACCESSIBILITY_LIVE_REGION_POLITE, statusView().getAccessibilityLiveRegion());
        tap("ambience");
        assertEquals("تم تشغيل الأجواء والخلفية الصوتية", status());
        assertEquals(View.ACCESSIBILITY_LIVE_REGION_POLITE, statusView().getAccessibilityLiveRegion());
        assertEquals(Arrays.asList("x_amb_off"), sound().voice().lastPlayed);

        tap("back", "project");
        // Ambience is on again, so the project screen starts one looping player and requests audio
        // focus. Leaving the screen releases the player.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isLooping());
        assertTrue(players.get(0).isPlaying());
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(am).getLastAudioFocusRequest());
        tap("back");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there rather than inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
