/*
 * Runs the whole game interface from one activity. A stack of named entries is turned into a
 * freshly built screen on every render. Button handlers change the shared game object, save it,
 * play a sound and report the outcome through feedback. Feedback records the last message and a
 * flag that lets exactly one following render show it again. The same render also checks for new
 * achievements, re-adds a back button, restores focus by button tag, and starts or stops the site
 * ambience loop. Lifecycle methods load everything in onCreate and copy sound settings back into
 * the game before saving in onPause.
 */
package com.welrano.binaa;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * The UI is a stack of screens (Ui.Screen) rebuilt on every navigation step. Back pops the
 * stack; on the home screen it only announces where the player is.
 */
public class MainActivity extends Activity {

    /**
     * Navigation stack whose top is the current screen. The home entry is pushed in onCreate, and
     * every back or pop-to-home loop stops at size 1, so it is never removed and peek in render
     * never returns null.
     */
    private final Deque<Entry> stack = new ArrayDeque<>();
    /**
     * The single mutable game state that every handler reads, changes and saves. Reset replaces it
     * with a new object, and handlers always go through this field, so they act on the current
     * game.
     */
    private Game game;
    /**
     * Loaded once in onCreate. A load failure is rethrown and stops the activity, so every screen
     * builder can rely on it being set.
     */
    private Db database;
    /**
     * Built from the voice_maps.json asset, or from an empty JSON object when reading or parsing
     * fails, so it is never null after onCreate.
     */
    private Phrases phrases;
    /**
     * Its volume, speech and ambience fields start from the saved game and are copied back in
     * onPause and persistSettings. Those are the only places the settings reach the save.
     */
    private Sound sound;

    /**
     * One navigation step. The name selects the builder in buildScreen. The param carries an offer
     * id, a client id, or a loan amount as decimal text, and is null for every other screen.
     */
    private static class Entry {
        String name, param;
        Entry(String name, String param) { this.name = name; this.param = param; }
    }

    /**
     * Clip key placed after every spoken amount, so the number is followed by the currency word.
     * The CLIP_TEXTS table below pairs such keys with their spoken text, including the "a_" and
     * "u_" prefixed keys built for achievements and upgrades.
     */
    private static final String currencyKey = "k_pound";

    /** Clip keys and the text each one speaks. */
    public static final String[][] CLIP_TEXTS = {
            {"x_loan_given", "تم صرف القرض"}, {"x_debt_now", "الدين عليك"},
            {"x_loan_no", "لا يمكن منح القرض الآن"}, {"x_repaid", "سددت"},
            {"x_left", "المتبقي عليك"}, {"x_repaid_all", "سددت كل الديون"},
            {"x_no_cash_repay", "رصيدك لا يكفي للسداد"}, {"x_aid", "استلمت دعم الطوارئ"},
            {"x_ach_new", "إنجاز جديد"}, {"x_reward", "وحصلت على"},
            {"x_amb_on", "تم تشغيل الأجواء والخلفية الصوتية"},
            {"x_amb_off", "تم إيقاف الأجواء والخلفية، ستسمع المؤثرات الصوتية فقط"},
            {"x_ev_tip", "زار العميل الموقع وأعجبه الشغل، فترك بقشيشاً للعمال"},
            {"x_ev_good", "مهندس الحي أثنى على جودة التنفيذ، وسمعتك ارتفعت نقطة"},
            {"x_ev_disc", "وفّرت في الخامات بشراء ذكي، فحصلت على خصم من المورّد"},
            {"x_loan_cut", "خُصم"}, {"x_loan_cut_tail", "من المبلغ لسداد قرض البنك، والباقي عليك"},
            {"x_boom", "سوق نشط، حصلت على مكافأة إضافية"},
            {"x_mission_done", "أنجزت المهمة وحصلت على"},
            {"x_mission_not", "المهمة لم تكتمل بعد"},
            {"x_up_bought", "تمت الترقية"}, {"x_up_cash", "رصيدك لا يكفي لهذه الترقية"},
            {"x_dep", "أودعت"}, {"x_wd", "سحبت"},
            {"x_sv_none", "لا يوجد مبلغ متاح لهذه العملية"},
            {"x_box_cash", "فتحت صندوق الحظ وحصلت على"},
            {"x_box_xp", "فتحت صندوق الحظ وحصلت على ستين نقطة خبرة"},
            {"x_box_jack", "الجائزة الكبرى من صندوق الحظ"},
            {"x_sold", "بعت"}, {"x_for", "بمبلغ"},
            {"x_sell_no", "لا يمكن بيع المعدات أثناء وجود مشروع جارٍ"},
            // office upgrades
            {"u_pr", "قسم العلاقات العامة"}, {"u_eng", "مهندس استشاري"},
            {"u_fin", "مستشار مالي"}, {"u_train", "مركز تدريب العمال"},
            {"u_acct", "مدير حسابات"},
            // achievements
            {"a_p1", "أول مشروع"}, {"a_p5", "مقاول معروف"}, {"a_p10", "مقاول محترف"},
            {"a_p25", "شركة مقاولات كبرى"}, {"a_l5", "المستوى الخامس"},
            {"a_l10", "المستوى العاشر"}, {"a_r50", "سمعة طيبة"}, {"a_r90", "سمعة ذهبية"},
            {"a_c50k", "رأس مال محترم"}, {"a_eq5", "ورشة مجهزة"}, {"a_loan", "مسدد الديون"},
            {"a_s7", "ملتزم"}, {"a_up3", "مكتب متطور"}, {"a_sv10", "مدخر"},
            {"a_ms10", "منضبط"}, {"a_box5", "محظوظ"}};

    /**
     * Belongs to the screen shown last. It is replaced on every render, so a delayed callback that
     * calls showStatus writes into whichever screen is visible when it fires.
     */
    private TextView statusView;
    /**
     * Survives screen rebuilds, but render shows it again only while statusFresh is set.
     */
    private String lastStatus;
    private boolean statusFresh;        // true only on the screen right after showing a message
    private String lastFocusTag;        // tag of the button to refocus after rebuilding a panel
    private boolean lastSpoken;         // whether the last status message was spoken by the game's own speech

    /**
     * Shows the message. When the game's own speech did not speak it, the status view becomes a
     * polite live region so the screen reader announces it.
     */
    private void showStatus(String message) {
        // Before the first render there is no view yet. A message fed in onCreate is only recorded
        // here, and render displays it once the screen exists.
        if (statusView == null || message == null) return;
        // When the game's own speech already spoke the line, the live region is switched off so
        // the screen reader does not announce it a second time.
        statusView.setAccessibilityLiveRegion(lastSpoken
                ? View.ACCESSIBILITY_LIVE_REGION_NONE : View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusView.setText(message);
        statusView.setVisibility(View.VISIBLE);
    }

    /** Shows a message, speaks it, and remembers it for screen rebuilds. */
    private void feedback(Say say) {
        // An empty or missing line is ignored completely: the previous message, the freshness flag
        // and lastSpoken all stay as they were.
        if (say == null || say.text == null || say.text.length() == 0) return;
        lastStatus = say.text;
        statusFresh = true;
        // lastSpoken must be set before showStatus runs, because showStatus reads it to choose the
        // live-region mode.
        lastSpoken = sound.speak(say);
        showStatus(say.text);
    }

    /**
     * Text-only feedback with a null clip key, used where no phrase-bank line exists for the
     * message.
     */
    private void feedbackText(String text) { feedback(new Say(text).c((String) null)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked exceptions from loading are wrapped so a failed load ends creation instead of
        // leaving the field null.
        try { this.database = Db.load(this); } catch (Exception e) { throw new RuntimeException(e); }
        // A missing or unreadable save yields null here, and a new game takes its place.
        this.game = Game.load(this);
        if (this.game == null) this.game = new Game();
        // Both calls run before the first screen is built, so home can show the offer count and
        // the current project straight away.
        this.game.initProject(this.database);
        this.game.refreshOffers(this.database);
        this.sound = new Sound(this);
        // The sound object starts with the player's saved settings rather than its own defaults.
        this.sound.sfxVolume = this.game.sfxVolume;
        this.sound.speechEnabled = this.game.speechEnabled;
        this.sound.ambienceEnabled = this.game.ambienceEnabled;
        // phrase bank for spoken lines
        try {
            // Reads the whole asset in 4096-byte chunks and decodes it only afterwards, so a
            // multibyte UTF-8 character split across two chunks is still decoded correctly. Any
            // failure falls back to an empty phrase bank.
            InputStream is = getAssets().open("voice_maps.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096]; int n;
            while ((n = is.read(chunk)) > 0) bos.write(chunk, 0, n);
            is.close();
            this.phrases = new Phrases(bos.toString("UTF-8"));
        } catch (Exception e) { this.phrases = new Phrases("{}"); }
        // Home must be on the stack before any feedback or render, because render peeks at the top
        // entry.
        stack.push(new Entry("home", null));
        // A load note of "backup" or "fresh" produces a message before the first render. Because
        // feedback sets statusFresh, the first render shows that message and skips the achievement
        // check once.
        if ("backup".equals(this.game.loadNote)) {
            feedback(phrases.restored("تعذر قراءة ملف الحفظ الأخير، فاسترجعت آخر نسخة سليمة من تقدمك"));
        } else if ("fresh".equals(this.game.loadNote)) {
            feedback(phrases.freshAfterCorrupt("تعذر قراءة ملف الحفظ، فبدأت لعبة جديدة. الملف القديم محفوظ ولم يُحذف"));
        }
        render();
    }

    /**
     * lastFocusTag is not cleared here. If the new screen has a button with the same tag, that
     * button gets focus; otherwise the first button does.
     */
    private void nav(String name, String param) {
        stack.push(new Entry(name, param));
        render();
    }

    @Override
    public void onBackPressed() {
        // Cleared so the message from the screen being left is not shown again on the one below.
        // On home, the feedback call sets the flag again for the home notice.
        statusFresh = false;
        // With only home on the stack, back never finishes the activity; it only speaks and shows
        // the home notice.
        if (stack.size() > 1) { stack.pop(); render(); }
        else feedback(phrases.home("أنت في الشاشة الرئيسية"));
        // the last panel never closes the app
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sound fields may have changed since the last persistSettings, so they are copied
        // into the game before it is saved.
        game.sfxVolume = sound.sfxVolume;
        game.speechEnabled = sound.speechEnabled;
        game.ambienceEnabled = sound.ambienceEnabled;
        game.save(this);
        // The ambience loop must not keep playing while the activity is paused.
        sound.stopLoop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loop stopped in onPause starts again when the project screen is still on top.
        if ("project".equals(stack.peek().name)) sound.loop("site_loop");
    }

    @Override
    protected void onDestroy() { sound.shutdown(); super.onDestroy(); }

    /**
     * Builds a spoken line from its display text plus parts: strings are clip keys, numbers are
     * spoken as numbers.
     */
    private Say buildSay(String text, Object... parts) {
        // Strings become clip keys and numbers become spoken numbers, in argument order. For
        // example, parts ("x_dep", 500, currencyKey) give clip, number 500, clip. Integers are
        // widened through longValue, and parts of any other type are skipped silently.
        Say s = new Say(text);
        for (Object p : parts) {
            if (p instanceof String) s.c((String) p);
            else if (p instanceof Number) s.num(((Number) p).longValue());
        }
        return s;
    }

    /**
     * Shortcut that builds the spoken line from its parts and sends it straight to feedback.
     */
    private void say(String text, Object... parts) { feedback(buildSay(text, parts)); }

    /** Saves and announces newly earned achievements. */
    private void announceAchievements() {
        // Returns only the achievements won by this check. An empty result means nothing is saved
        // or announced.
        List<Game.Ach> won = game.checkAchievements();
        if (won.isEmpty()) return;
        // The game is saved only when at least one achievement was won.
        game.save(this);
        StringBuilder names = new StringBuilder();
        List<Object> parts = new ArrayList<>();
        parts.add("x_ach_new");
        for (Game.Ach a : won) {
            // A separator goes before every name except the first. Two wins read as name one with
            // its reward, separator, name two with its reward.
            if (names.length() > 0) names.append("، ");
            names.append(a.name).append(" وحصلت على ").append(a.reward).append(" جنيه");
            // Each achievement adds four parts: its own "a_" clip, the reward clip, the reward as
            // a Number so buildSay speaks it as a number, and the currency clip. A reward of 500
            // gives "a_p1", "x_reward", 500, currencyKey.
            parts.add("a_" + a.id); parts.add("x_reward"); parts.add(a.reward); parts.add(currencyKey);
        }
        sound.play("achievement");
        // Display text and spoken parts follow the same order, so the spoken line matches what is
        // shown.
        say("إنجاز جديد: " + names, parts.toArray());
    }

    private void render() {
        // achievements are checked only when no fresh status message is pending
        if (!statusFresh) announceAchievements();
        Entry top = stack.peek();
        // Screens are rebuilt from scratch each time, so every label reflects the current game
        // state.
        Ui.Screen screen = buildScreen(top);
        // The two confirmation screens get no generic back button because each has its own "no"
        // button that calls onBackPressed.
        if (stack.size() > 1 && !"confirmReset".equals(top.name) && !"confirmCancel".equals(top.name)) {
            addBtn(screen, "رجوع", "back", new Ui.Action() { public void run() { onBackPressed(); } });
        }
        // The previous view tree and its buttons are dropped entirely. Closures on old buttons
        // still exist only if they were posted as delayed work.
        setContentView(screen.scroll);
        // Updated after setContentView so later feedback, including delayed callbacks, writes into
        // the visible screen.
        statusView = screen.status;
        // re-show the last message
        if (lastStatus != null && statusFresh) showStatus(lastStatus);
        // Cleared right after showing, so a message appears on one screen build only and the next
        // rebuild drops it.
        statusFresh = false;
        // restore focus to the last used button
        restoreFocus(screen);
        // site ambience loops only on the project screen
        if ("project".equals(top.name)) sound.loop("site_loop");
        else sound.stopLoop();
    }

    private void restoreFocus(Ui.Screen screen) {
        // With no tag set, focus is left to the platform, so screens reached after buy, sell or
        // savings actions (which null the tag) get no explicit focus.
        if (lastFocusTag == null) return;
        for (Button b : screen.buttons) {
            // Matches by the tag string passed to addBtn, such as "execute" or "offer-" followed
            // by the offer id.
            if (lastFocusTag.equals(b.getTag())) { b.requestFocus(); return; }
        }
        // When the remembered button is gone, for example after buying an item turns its button
        // into text, focus goes to the first button if there is one.
        if (!screen.buttons.isEmpty()) screen.buttons.get(0).requestFocus();
    }

    private Ui.Screen buildScreen(Entry e) {
        // Unknown names and "home" both fall through to the home screen.
        String n = e.name;
        if ("offers".equals(n)) return offersScreen();
        if ("offer".equals(n)) return offerScreen(e.param);
        if ("project".equals(n)) return projectScreen();
        if ("clients".equals(n)) return clientsScreen();
        if ("client".equals(n)) return clientScreen(e.param);
        if ("shop".equals(n)) return shopScreen();
        if ("levels".equals(n)) return levelsScreen();
        if ("bank".equals(n)) return bankScreen();
        if ("loanOffer".equals(n)) return loanOfferScreen(e.param);
        if ("achievements".equals(n)) return achievementsScreen();
        if ("missions".equals(n)) return missionsScreen();
        if ("office".equals(n)) return officeScreen();
        if ("savings".equals(n)) return savingsScreen();
        if ("portfolio".equals(n)) return portfolioScreen();
        if ("dailyLogin".equals(n)) return dailyLoginScreen();
        if ("box".equals(n)) return boxScreen();
        if ("wheel".equals(n)) return wheelScreen();
        if ("settings".equals(n)) return settingsScreen();
        if ("about".equals(n)) return aboutScreen();
        if ("confirmReset".equals(n)) return confirmResetScreen();
        if ("confirmCancel".equals(n)) return confirmCancelScreen();
        return homeScreen();
    }

    /**
     * The debt segment appears only when the total loan is above zero. Level, experience, cash,
     * reputation and completed count are always shown.
     */
    private String statusLine() {
        return "المستوى " + game.level + " (" + game.rankName() + ")"
                + " — الخبرة " + game.xp + " من " + game.xpForLevel(game.level)
                + " — الرصيد " + game.cash + " جنيه — السمعة " + game.rep + " من 100"
                + (game.totalLoan() > 0 ? " — الدين " + game.totalLoan() + " جنيه" : "")
                + " — المشاريع المنجزة " + game.completed;
    }

    // ---------- screens ----------

    private Ui.Screen homeScreen() {
        // Labels carry live values: the offer count, the current building name, any debt and the
        // savings balance. Each tag equals the target screen name, so returning with back
        // refocuses the button that was used.
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "رحلة البناء"));
        s.root.addView(Ui.text(this, statusLine()));
        addBtn(s, "العقود المتاحة (" + game.offers.size() + ")", "offers", new Ui.Action() { public void run() { nav("offers", null); } });
        // With no active project the button still opens the project screen, which then shows its
        // own empty state.
        addBtn(s, game.active == null ? "لا يوجد مشروع حالي" : "المشروع الحالي: " + database.building(game.active.buildingId).name,
                "project", new Ui.Action() { public void run() { nav("project", null); } });
        addBtn(s, "العملاء والمستثمرون", "clients", new Ui.Action() { public void run() { nav("clients", null); } });
        addBtn(s, "المتجر والمعدات", "shop", new Ui.Action() { public void run() { nav("shop", null); } });
        addBtn(s, "المباني والمستويات", "levels", new Ui.Action() { public void run() { nav("levels", null); } });
        addBtn(s, "البنك والقروض" + (game.totalLoan() > 0 ? " — عليك دين " + game.totalLoan() + " جنيه" : ""),
                "bank", new Ui.Action() { public void run() { nav("bank", null); } });
        addBtn(s, "حساب التوفير — " + game.savings + " جنيه", "savings", new Ui.Action() { public void run() { nav("savings", null); } });
        addBtn(s, "تطوير المكتب", "office", new Ui.Action() { public void run() { nav("office", null); } });
        addBtn(s, "المهام اليومية", "missions", new Ui.Action() { public void run() { nav("missions", null); } });
        addBtn(s, "صندوق الحظ", "box", new Ui.Action() { public void run() { nav("box", null); } });
        addBtn(s, "سجل الأعمال", "portfolio", new Ui.Action() { public void run() { nav("portfolio", null); } });
        addBtn(s, "الإنجازات والإحصائيات", "achievements", new Ui.Action() { public void run() { nav("achievements", null); } });
        addBtn(s, "تسجيل الدخول اليومي", "dailyLogin", new Ui.Action() { public void run() { nav("dailyLogin", null); } });
        addBtn(s, "عجلة الحظ", "wheel", new Ui.Action() { public void run() { nav("wheel", null); } });
        addBtn(s, "الإعدادات", "settings", new Ui.Action() { public void run() { nav("settings", null); } });
        addBtn(s, "حول اللعبة", "about", new Ui.Action() { public void run() { nav("about", null); } });
        return s;
    }

    private Ui.Screen offersScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "العقود المتاحة"));
        // Offers are refreshed and saved on every build of this screen, including returns via back
        // and the fallback from offerScreen.
        game.refreshOffers(database);
        game.save(this);
        if (game.offers.isEmpty()) {
            s.root.addView(Ui.text(this, "لا توجد عقود متاحة الآن. ارفع مستواك وسمعتك ليجدك عملاء جدد."));
        }
        for (final Game.Offer o : game.offers) {
            final Db.Client c = database.client(o.clientId);
            final Db.Building b = database.building(o.buildingId);
            // Each offer button is tagged with its offer id, so returning from the detail screen
            // refocuses the same offer. Repeat clients get an extra label segment.
            addBtn(s, c.name + " — " + b.name + " — " + o.price + " جنيه — المدة " + o.deadline + " يوم"
                            + (o.repeatClient ? " — عميل سابق يطلبك" : ""), "offer-" + o.id,
                    new Ui.Action() { public void run() { nav("offer", o.id); } });
        }
        return s;
    }

    private Ui.Screen offerScreen(String offerId) {
        // Null when the offer is gone, for example after it was accepted or refreshed away; the
        // offer list is shown instead.
        final Game.Offer o = game.offer(offerId);
        Ui.Screen s = Ui.newScreen(this);
        if (o == null) { return offersScreen(); }
        final Db.Client c = database.client(o.clientId);
        final Db.Building b = database.building(o.buildingId);
        s.root.addView(Ui.heading(this, "تفاصيل العقد"));
        s.root.addView(Ui.text(this, "العميل: " + c.name + " (" + c.type + ")"));
        s.root.addView(Ui.text(this, "المطلوب بناء: " + b.name + " — " + b.cat));
        if (b.desc.length() > 0) s.root.addView(Ui.text(this, b.desc));
        // Sums the material cost of every stage. Stages of 3000, 5000 and 2000 give 10000.
        long matTotal = 0; for (Db.Stage st : b.stages) matTotal += st.materialCost;
        s.root.addView(Ui.text(this, "المقايسة: الخامات " + b.materials + " — العمالة " + b.workers));
        s.root.addView(Ui.text(this, "مصاريف التنفيذ الفعلية: خامات " + matTotal + " جنيه + أجور عمالة "
                + b.laborCost + " جنيه = " + (matTotal + b.laborCost)
                + " جنيه — تُخصم أثناء التنفيذ بهذه الأرقام بالضبط، لا تقدير ولا زيادة"));
        s.root.addView(Ui.text(this, "مراحل التنفيذ: " + stageList(b)));
        // Profit is price minus materials and labor. A price of 20000 with 10000 in materials and
        // 5000 in labor shows 5000, and the figure goes negative when the costs exceed the price.
        s.root.addView(Ui.text(this, "السعر المتفق عليه: " + o.price + " جنيه — مدة التنفيذ "
                + o.deadline + " يوم — ربحك بعد كل المصاريف " + (o.price - (matTotal + b.laborCost)) + " جنيه"));
        // Missing equipment is checked first and wins even when a project is already running. Only
        // with full equipment and no active project does the accept button appear.
        List<String> missing = game.missingEquipment(b);
        if (!missing.isEmpty()) {
            StringBuilder mlist = new StringBuilder("تحتاج معدات لا تملكها: ");
            for (int i = 0; i < missing.size(); i++) {
                if (i > 0) mlist.append("، ");
                // An unknown id is shown as the raw id rather than a name.
                Game.Equipment eq = Game.equipmentById(missing.get(i));
                mlist.append(eq == null ? missing.get(i) : eq.name);
            }
            s.root.addView(Ui.text(this, mlist.toString()));
            addBtn(s, "اذهب إلى المتجر", "goShop", new Ui.Action() { public void run() { nav("shop", null); } });
        } else if (game.active != null) {
            s.root.addView(Ui.text(this, "لديك مشروع جارٍ بالفعل. أنهِ مشروعك الحالي أولاً."));
        } else {
            addBtn(s, "قبول العقد وبدء المشروع", "accept", new Ui.Action() { public void run() {
                // Checked again at tap time, because the screen may have been built before a
                // project started or the offer was withdrawn. A repeated tap therefore does
                // nothing.
                if (game.active != null || game.offer(o.id) == null) return;
                // Accepting, initialising the project and saving happen in that order, before any
                // sound or message.
                game.accept(o);
                game.initProject(database);
                game.save(MainActivity.this);
                sound.play("contract");
                feedback(phrases.accepted("تم قبول العقد مع " + c.name + " لبناء " + b.name, c.id, b.id));
                while (stack.size() > 1) stack.pop();
                nav("project", null);
            } });
        }
        return s;
    }

    /**
     * Numbers the stages from 1, one per line, and drops the building name from the end of each
     * stage name.
     */
    private String stageList(Db.Building b) {
        StringBuilder sb = new StringBuilder();
        String suffix = " " + b.name;
        for (int i = 0; i < b.stages.size(); i++) {
            String name = b.stages.get(i).name;
            // With building "Villa", the stage "Digging Villa" becomes "Digging". The length test
            // keeps a stage named exactly " Villa" from becoming empty.
            if (name.endsWith(suffix) && name.length() > suffix.length()) name = name.substring(0, name.length() - suffix.length());
            if (i > 0) sb.append("\n");
            sb.append(i + 1).append(". ").append(name);
        }
        return sb.toString();
    }

    private Ui.Screen projectScreen() {
        Ui.Screen s = Ui.newScreen(this);
        // Without an active project the screen offers only a shortcut to the contracts.
        if (game.active == null) {
            s.root.addView(Ui.heading(this, "لا يوجد مشروع حالي"));
            s.root.addView(Ui.text(this, "اقبل عقداً من العقود المتاحة لبدء العمل."));
            addBtn(s, "العقود المتاحة", "offers", new Ui.Action() { public void run() { nav("offers", null); } });
            return s;
        }
        final Game.Project p = game.active;
        final Db.Building b = database.building(p.buildingId);
        final Db.Client c = database.client(p.clientId);
        s.root.addView(Ui.heading(this, "مشروع: " + b.name));
        s.root.addView(Ui.text(this, "العميل: " + c.name + " — السعر " + p.price + " جنيه"));
        // Shows days spent against the deadline agreed in the offer.
        s.root.addView(Ui.text(this, "أيام العمل المنقضية " + game.daysSpent() + " من " + p.deadline + " يوم"));
        // The remaining cost is quote minus spent, floored at zero, so overspending never shows a
        // negative figure.
        s.root.addView(Ui.text(this, "المدفوع بالفعل من مصاريف العقد: " + p.spent + " جنيه — المتبقي يُخصم بهذه الأرقام بالضبط: " + Math.max(0, p.quote - p.spent) + " جنيه"));

        // The current stage index must lie inside the building's stage list; every label and
        // button below depends on it.
        final Db.Stage st = b.stages.get(p.stage);
        s.root.addView(Ui.text(this, "المرحلة " + (p.stage + 1) + " من " + b.stages.size() + ": " + st.name
                + " — التقدم " + p.stepsDone + " من " + st.steps + (st.tools.length() > 0 ? " — الأدوات: " + st.tools : "")));

        // The hire button is shown only until workers are hired for this project.
        if (!p.hired) {
            addBtn(s, "وظّف العمالة — " + b.laborCost + " جنيه (" + b.workers + ")", "hire", new Ui.Action() { public void run() {
                // Ignores taps from a screen built for a project that is no longer active, and
                // repeated taps after hiring.
                if (game.active != p || p.hired) return;
                if (game.cash < b.laborCost) { sound.play("error"); feedback(phrases.cashHire("رصيدك لا يكفي لتعيين العمالة. تحتاج " + b.laborCost + " جنيه", b.laborCost)); return; }
                // Cash, spent and the hired flag change together, and spent feeds the
                // remaining-cost line on the rebuilt screen.
                game.cash -= b.laborCost; p.spent += b.laborCost; p.hired = true;
                game.save(MainActivity.this);
                sound.play("purchase");
                feedback(phrases.hired("تم تعيين العمالة: " + b.workers, b.workers));
                // After hiring, focus moves to the execute button on the rebuilt screen.
                lastFocusTag = "execute"; render();
            } });
        }

        // Captured when the screen is built. Buying materials always rebuilds the screen, so the
        // value seen by the execute handler matches the current stage. A zero-cost stage never
        // needs materials.
        boolean needsMaterials = st.materialCost > 0 && !p.materials[p.stage];
        if (st.materialsQty.length() > 0 || st.materialCost > 0) {
            // When the stage has no quantity text of its own, the building's overall materials
            // text is used.
            String qty = st.materialsQty.length() > 0 ? st.materialsQty : b.materials;
            String label = st.materialCost > 0
                    ? " — تكلفتها " + st.materialCost + " جنيه" + (p.materials[p.stage] ? " (تم شراء المواد)" : "")
                    : " — بدون تكلفة شراء";
            s.root.addView(Ui.text(this, "خامات المرحلة: " + qty + label + " (كميات وأرقام مبسطة داخل اللعبة)"));
        }
        // The button stays after purchase with a changed label, and tapping it again only reports
        // that the materials are ready.
        if (st.materialCost > 0) {
            addBtn(s, p.materials[p.stage] ? "مواد المرحلة جاهزة" : ("شراء مواد المرحلة — " + st.materialCost + " جنيه"), "materials", new Ui.Action() { public void run() {
                if (game.active != p) return;
                if (p.materials[p.stage]) { feedback(phrases.matReady("المواد جاهزة بالفعل")); return; }
                if (game.cash < st.materialCost) { sound.play("error"); feedback(phrases.cashMat("رصيدك لا يكفي. تحتاج " + st.materialCost + " جنيه", st.materialCost)); return; }
                // Only the current stage's flag is set, so every later stage with a cost needs its
                // own purchase.
                game.cash -= st.materialCost; p.spent += st.materialCost; p.materials[p.stage] = true;
                game.save(MainActivity.this);
                sound.play("purchase");
                feedback(phrases.matBought("تم شراء مواد مرحلة " + st.name, st.key, st.name, b.id));
                lastFocusTag = "execute"; render();
            } });
        }

        // True only on the last stage with all its steps done. With five stages, stage index 4 at
        // 3 of 3 steps is done; index 2 at full steps is not.
        final boolean allStagesDone = p.stage == b.stages.size() - 1 && p.stepsDone >= st.steps;
        // The button label comes from the stage and its step count, shown with progress such as
        // 2/5.
        final String action = Game.currentAction(st, p.stepsDone);
        if (allStagesDone) {
            s.root.addView(Ui.text(this, "كل مراحل المشروع انتهت. المشروع جاهز للتسليم للعميل."));
        } else {
            addBtn(s, action + " (" + p.stepsDone + "/" + st.steps + ")", "execute", new Ui.Action() { public void run() {
                if (game.active != p) return;
                // Hiring is checked before materials, so a project lacking both reports the hiring
                // message first.
                if (!p.hired) { sound.play("error"); feedback(phrases.needHire("وظّف العمالة أولاً")); return; }
                if (needsMaterials) { sound.play("error"); feedback(phrases.needMat("اشترِ مواد المرحلة أولاً")); return; }
                // The step runs, its sound plays and the game is saved before any message is
                // produced.
                Game.StepResult sr = game.executeStep(database);
                sound.play(sr.actionSfx);
                game.save(MainActivity.this);
                // On a level-up the step phrase is wrapped inside the level-up phrase, so both are
                // spoken as one line.
                if (sr.levelUp) {
                    sound.play("levelup");
                    feedback(phrases.levelUp(phrases.step(sr.message + " — مستوى جديد! وصلت للمستوى " + game.level
                            + " وفتحت مباني جديدة", sr), game.level));
                } else {
                    feedback(phrases.step(sr.message, sr));
                }
                // random site event, announced after a short delay
                Game.SiteEvent ev = game.rollSiteEvent(new Random());
                if (ev != null) {
                    // Saved a second time so the event's outcome is written before its
                    // announcement, which is delayed.
                    game.save(MainActivity.this);
                    final String evText = ev.text;
                    final String evSfx = ev.sfx;
                    // A cash event whose text begins with a fixed prefix uses the tip clip, any
                    // other cash event uses the discount clip, and an event without cash uses the
                    // reputation clip.
                    final Object[] evParts = ev.cash > 0
                            ? new Object[]{ev.text.startsWith("زار") ? "x_ev_tip" : "x_ev_disc", ev.cash, currencyKey}
                            : new Object[]{"x_ev_good"};
                    // Runs 1800 ms later on the main thread, after the step message has had time
                    // to play. It still runs if the player has moved on, and it writes into
                    // whatever status view is current without rebuilding.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            sound.play(evSfx);
                            say(evText, evParts);
                        }
                    }, 1800);
                }
                // When the step finished the project, focus jumps to the handover button that the
                // rebuilt screen now shows.
                lastFocusTag = sr.projectDone ? "handover" : "execute";
                render();
            } });
        }
        if (allStagesDone) {
            addBtn(s, "تسليم المشروع للعميل", "handover", new Ui.Action() { public void run() {
                if (game.active != p) return;
                // Completion carries payout, lateness, bonus, loan deduction and level-up flags
                // used for the message below.
                Game.Completion comp = game.completeProject(database);
                game.refreshOffers(database);
                game.save(MainActivity.this);
                sound.play("cash");
                String msg = "تم تسليم " + comp.buildingName + " للعميل " + comp.clientName + ". المدفوع "
                        + comp.payout + " جنيه."
                        + (comp.late ? " تأخرت " + comp.lateDays + " يوم فانخفض المبلغ والسمعة."
                            : " في الموعد، العميل راضٍ وسمعتك ترتفع.")
                        + (comp.bonus > 0 ? " شاملاً " + comp.bonus + " جنيه من ترقيات مكتبك." : "");
                // The remaining debt is read after completion, so it reflects the deduction just
                // taken.
                if (comp.loanPaid > 0) msg += " خُصم " + comp.loanPaid + " جنيه من المبلغ لسداد قرض البنك، والباقي عليك " + game.totalLoan() + " جنيه.";
                // The extra market reward is rolled after the save above and added only when
                // positive.
                long luck = game.rollBoom(comp, new Random());
                if (luck > 0) msg += " سوق نشط، حصلت على مكافأة إضافية " + luck + " جنيه.";
                if (comp.levelUp) { sound.play("levelup"); msg += " — مستوى جديد! المستوى " + game.level; }
                // Spoken clips are appended in the same order as the text segments, so speech
                // follows the displayed sentence. With 2500 deducted and 7500 still owed, the loan
                // part speaks the cut clip, 2500, the currency, the tail clip, 7500 and the
                // currency.
                Say sayIt = phrases.handover(msg, comp, p.buildingId, p.clientId);
                if (comp.loanPaid > 0) sayIt.c("x_loan_cut").num(comp.loanPaid).c(currencyKey, "x_loan_cut_tail").num(game.totalLoan()).c(currencyKey);
                if (luck > 0) { sound.play("boom"); sayIt.c("x_boom").num(luck).c(currencyKey); }
                if (comp.levelUp) phrases.levelUp(sayIt, game.level);
                feedback(sayIt);
                while (stack.size() > 1) stack.pop();
                render();
            } });
        }
        // The cancel button appears whenever a project is active and always goes through a
        // confirmation screen.
        addBtn(s, "إلغاء المشروع", "cancel", new Ui.Action() { public void run() {
            nav("confirmCancel", null);
        } });
        return s;
    }

    private Ui.Screen clientsScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "العملاء والمستثمرون"));
        int shown = 0;
        // Clients above the player's level are hidden; if all are hidden, a notice is shown
        // instead.
        for (final Db.Client c : database.clients) {
            if (c.minLevel > game.level) continue;
            // Null for clients never worked with, and the label checks for that before reading the
            // count.
            int[] rel = game.relations.get(c.id);
            addBtn(s, c.name + " — " + c.type
                            + (rel != null && rel[0] > 0 ? " — تعاملت معه " + rel[0] + " مرة" : ""),
                    "client-" + c.id, new Ui.Action() { public void run() { nav("client", c.id); } });
            shown++;
        }
        if (shown == 0) s.root.addView(Ui.text(this, "لا يوجد عملاء بعد."));
        return s;
    }

    private Ui.Screen clientScreen(String clientId) {
        // An unknown id falls back to the client list.
        final Db.Client c = database.client(clientId);
        Ui.Screen s = Ui.newScreen(this);
        if (c == null) return clientsScreen();
        s.root.addView(Ui.heading(this, c.name));
        s.root.addView(Ui.text(this, "النوع: " + c.type));
        s.root.addView(Ui.text(this, "الميزانية المعتادة: " + c.budget + " جنيه"));
        s.root.addView(Ui.text(this, "الصبر على التأخير: " + c.patience + " يوم"));
        StringBuilder pref = new StringBuilder("يفضل: ");
        // Joins the preferences with a separator before each item after the first.
        for (int i = 0; i < c.pref.size(); i++) { if (i > 0) pref.append("، "); pref.append(c.pref.get(i)); }
        s.root.addView(Ui.text(this, pref.toString()));
        if (c.bio.length() > 0) s.root.addView(Ui.text(this, c.bio));
        int[] rel = game.relations.get(c.id);
        if (rel != null && rel[0] > 0) {
            // Integer average of the second relation value over the deal count, with the divisor
            // at least 1. Three deals totalling 25 show 8.
            s.root.addView(Ui.text(this, "تعاملات سابقة: " + rel[0] + " — متوسط الرضا " + (rel[1] / Math.max(1, rel[0])) + " من 10"));
        } else {
            s.root.addView(Ui.text(this, "لم تتعامل معه بعد."));
        }
        return s;
    }

    private Ui.Screen shopScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "المتجر والمعدات"));
        s.root.addView(Ui.text(this, "رصيدك: " + game.cash + " جنيه"));
        // Items appear in catalog order, each as either an owned line with a sell button or a buy
        // button.
        for (final Game.Equipment eq : Game.CATALOG) {
            if (game.equipment.contains(eq.id)) {
                s.root.addView(Ui.text(this, eq.name + " — مملوكة. " + eq.desc));
                if ("hand_tools".equals(eq.id)) continue; // hand tools cannot be sold
                addBtn(s, "بيع " + eq.name + " — تحصل على " + Game.sellPrice(eq) + " جنيه",
                        "sell-" + eq.id, new Ui.Action() { public void run() {
                    // Selling is refused whenever any project is active.
                    if (game.active != null) {
                        sound.play("error");
                        say("لا يمكن بيع المعدات أثناء وجود مشروع جارٍ", "x_sell_no");
                        return;
                    }
                    // The price is read before selling so the announced amount is the one paid
                    // out. A false result from sellEquipment ends silently.
                    long got = Game.sellPrice(eq);
                    if (!game.sellEquipment(eq.id)) return;
                    game.save(MainActivity.this);
                    sound.play("sell");
                    say("بعت " + eq.name + " بمبلغ " + got + " جنيه",
                            "x_sold", "eq_" + eq.id, "x_for", got, currencyKey);
                    // The tag is cleared because the sold item's button turns into a buy button
                    // with a different tag.
                    lastFocusTag = null; render();
                } });
            } else {
                addBtn(s, "شراء " + eq.name + " — " + eq.price + " جنيه. " + eq.desc, "buy-" + eq.id,
                        new Ui.Action() { public void run() {
                    // Buying checks only cash; ownership is excluded by the branch above.
                    if (game.cash < eq.price) {
                        sound.play("error");
                        feedback(phrases.cashEquip("رصيدك لا يكفي لشراء " + eq.name, eq.id));
                        return;
                    }
                    game.cash -= eq.price;
                    game.equipment.add(eq.id);
                    game.save(MainActivity.this);
                    sound.play("purchase");
                    feedback(phrases.boughtEquip("اشتريت " + eq.name, eq.id));
                    lastFocusTag = null; render();
                } });
            }
        }
        return s;
    }

    private Ui.Screen levelsScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "المباني والمستويات"));
        s.root.addView(Ui.text(this, "مستواك الحالي: " + game.level));
        // Starts at 1 so the loop runs at least once even with no buildings. Levels with no
        // buildings are skipped.
        int maxL = 1;
        for (Db.Building b : database.buildings) maxL = Math.max(maxL, b.level);
        for (int lv = 1; lv <= maxL; lv++) {
            StringBuilder names = new StringBuilder();
            boolean any = false;
            for (Db.Building b : database.buildings) {
                if (b.level != lv) continue;
                if (any) names.append("، ");
                names.append(b.name);
                any = true;
            }
            if (!any) continue;
            // A level counts as open when it is at or below the player's level.
            String state = lv <= game.level ? " (مفتوح)" : " (مغلق)";
            s.root.addView(Ui.text(this, "المستوى " + lv + state + ": " + names));
        }
        return s;
    }

    private Ui.Screen dailyLoginScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "تسجيل الدخول اليومي"));
        long today = today();
        boolean claimedToday = (game.lastLoginDay == today);
        // Claimed today keeps the streak; claimed yesterday continues it; any older day resets the
        // shown streak to 0. A streak of 3 claimed yesterday offers day 4; a missed day offers day
        // 1.
        int streakNow = claimedToday ? game.loginStreak
                : (game.lastLoginDay == today - 1 ? game.loginStreak : 0);
        s.root.addView(Ui.text(this, "سلسلة أيامك المتواصلة: " + streakNow + (claimedToday ? " — سجلت دخولك اليوم بالفعل" : "")));
        if (claimedToday) {
            s.root.addView(Ui.text(this, "استلمت مكافأة اليوم. ارجع غداً لتكمل السلسلة — مكافأة الغد "
                    + Game.loginReward(game.loginStreak + 1) + " جنيه."));
        } else {
            int nextDay = streakNow + 1;
            long toClaim = Game.loginReward(nextDay);
            s.root.addView(Ui.text(this, "مكافأة اليوم " + nextDay + ": " + toClaim + " جنيه. "
                    + "سجل دخولك كل يوم متواصل لتكبر المكافأة — ولو فاتك يوم تعود السلسلة من البداية."));
            addBtn(s, "استلم مكافأة اليوم — " + toClaim + " جنيه", "claimLogin", new Ui.Action() { public void run() {
                // today() is read again at tap time, so a screen left open past midnight claims
                // for the new day. A non-positive result ends silently.
                long got = game.claimDailyLogin(today());
                if (got <= 0) return;
                game.save(MainActivity.this);
                sound.play("reward");
                feedback(phrases.loginClaimed("حصلت على " + got + " جنيه — مكافأة تسجيل الدخول اليومي", got));
                lastFocusTag = null; render();
            } });
        }
        return s;
    }

    private Ui.Screen wheelScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "عجلة الحظ"));
        long now = System.currentTimeMillis();
        long left = game.wheelRemainingMs(now);
        if (left > 0) {
            // Rounds the wait up to whole hours: 5,400,000 ms (1.5 h) gives 8,999,999 / 3,600,000,
            // which is 2.
            long hours = (left + 3_600_000L - 1) / 3_600_000L;
            s.root.addView(Ui.text(this, "عجلة الحظ تلف مرة كل 12 ساعة. تتاح لك بعد " + hours + " ساعة."));
        } else {
            s.root.addView(Ui.text(this, "العجلة جاهزة! لفّها واكسب من 100 إلى 800 جنيه — تلف مرة كل 12 ساعة."));
            addBtn(s, "لف عجلة الحظ", "spinWheel", new Ui.Action() { public void run() {
                // Uses the time at tap, not the time the screen was built. A non-positive result
                // means no spin happened.
                long got = game.spinWheel(System.currentTimeMillis(), new Random());
                if (got <= 0) return;
                game.save(MainActivity.this);
                sound.play("wheel");
                // The win sound follows the spin sound 1500 ms later, while the text and speech
                // are sent at once.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() { sound.play("wheel_win"); }
                }, 1500);
                feedback(phrases.wheelWon("عجلة الحظ: حصلت على " + got + " جنيه", got));
                render();
            } });
        }
        return s;
    }

    /**
     * Whole days since the Unix epoch in UTC, so the day changes at UTC midnight whatever the
     * device time zone.
     */
    private static long today() { return System.currentTimeMillis() / 86_400_000L; }

    private Ui.Screen bankScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "البنك والقروض"));
        s.root.addView(Ui.text(this, "رصيدك: " + game.cash + " جنيه"));
        long now = System.currentTimeMillis();

        if (!game.loans.isEmpty()) {
            // The displayed limit of 5 loans is a fixed figure in this text.
            StringBuilder owed = new StringBuilder("ديونك الحالية (" + game.loans.size()
                    + " من 5 قروض)، إجمالي " + game.totalLoan() + " جنيه:");
            for (int i = 0; i < game.loans.size(); i++) {
                owed.append("\nقرض ").append(i + 1).append(": ").append(game.loans.get(i)).append(" جنيه");
            }
            s.root.addView(Ui.text(this, owed.toString()));
            s.root.addView(Ui.text(this, "يُخصم تلقائياً 25% من مبلغ كل مشروع تسلّمه لسداد الديون من الأقدم، "
                    + "ويمكنك السداد في أي وقت."));
            // A partial repayment button appears only when the debt exceeds its amount. A debt of
            // 1200 shows 500 and 1000 but not 5000; the repay-all button is always shown.
            for (final long amt : new long[]{500, 1000, 5000}) {
                if (game.totalLoan() > amt) {
                    addBtn(s, "سداد دفعة " + amt + " جنيه", "repay-" + amt, new Ui.Action() {
                        public void run() { doRepay(amt); }
                    });
                }
            }
            // The total is read again at tap time, so it covers any change since the screen was
            // built.
            addBtn(s, "سداد كل الديون — " + game.totalLoan() + " جنيه", "repayAll", new Ui.Action() {
                public void run() { doRepay(game.totalLoan()); }
            });
        } else {
            s.root.addView(Ui.text(this, "لا عليك ديون."));
        }

        s.root.addView(Ui.text(this, "يمكنك أخذ قرض جديد حتى وأنت تسدد قروضاً سابقة. أقصى قرض واحد "
                + game.maxLoan() + " جنيه، وأقصى ديون إجمالية " + game.debtCap() + " جنيه، وحتى "
                + "5 قروض معاً. الفائدة " + game.loanInterestPct()
                + "% ثابتة تُضاف على الدين وقت أخذ القرض."));
        boolean offered = false;
        for (final long amt : Game.LOAN_STEPS) {
            // Only amounts that canTakeLoan accepts get a button, and the label shows the amount
            // plus its interest.
            if (game.canTakeLoan(amt)) {
                offered = true;
                addBtn(s, "قرض " + amt + " جنيه — تسدد " + (amt + game.loanInterest(amt)) + " جنيه",
                        "loan-" + amt, new Ui.Action() {
                    // The amount is passed as decimal text and parsed back by loanOfferScreen.
                    public void run() { nav("loanOffer", String.valueOf(amt)); }
                });
            }
        }
        if (!offered) {
            s.root.addView(Ui.text(this, "لا يوجد قرض متاح لك الآن: سدد بعض ديونك أو ارفع مستواك وسمعتك."));
        }

        s.root.addView(Ui.heading(this, "دعم الطوارئ"));
        // Three states: aid available now; cash at or above 1000, which explains the rule;
        // otherwise a cooldown shown in hours rounded up.
        if (game.aidAvailable(now)) {
            s.root.addView(Ui.text(this, "رصيدك قارب على النفاد. يمكنك أخذ دعم مجاني 1000 جنيه، مرة كل 24 ساعة."));
            addBtn(s, "استلم دعم الطوارئ — 1000 جنيه", "claimAid", new Ui.Action() { public void run() {
                long got = game.claimAid(System.currentTimeMillis());
                if (got <= 0) return;
                game.save(MainActivity.this);
                sound.play("aid");
                say("استلمت دعم الطوارئ " + got + " جنيه",
                        "x_aid", got, currencyKey);
                lastFocusTag = null; render();
            } });
        } else if (game.cash >= Game.AID_BELOW) {
            s.root.addView(Ui.text(this, "دعم الطوارئ يتاح فقط عندما ينزل رصيدك عن "
                    + "1000 جنيه."));
        } else {
            long hours = (game.aidRemainingMs(now) + 3_600_000L - 1) / 3_600_000L;
            s.root.addView(Ui.text(this, "استلمت الدعم قريباً. يتاح مرة أخرى بعد " + hours + " ساعة. "
                    + "يمكنك أخذ قرض من البنك."));
        }
        return s;
    }

    private void doRepay(long want) {
        // repayLoan returns the amount actually paid; zero or less is reported as not enough cash.
        long paid = game.repayLoan(want);
        if (paid <= 0) { sound.play("error"); say("رصيدك لا يكفي للسداد", "x_no_cash_repay"); return; }
        game.save(MainActivity.this);
        sound.play("loan_repay");
        // A cleared debt gets its own message; otherwise the paid amount and remaining total are
        // spoken.
        if (game.totalLoan() == 0) say("سددت كل الديون. دفعت " + paid + " جنيه",
                "x_repaid_all");
        else say("سددت " + paid + " جنيه. المتبقي عليك " + game.totalLoan() + " جنيه",
                "x_repaid", paid, currencyKey, "x_left", game.totalLoan(), currencyKey);
        lastFocusTag = null; render();
    }

    private Ui.Screen loanOfferScreen(String param) {
        // The param is always produced by String.valueOf on a loan step in the bank screen.
        final long amt = Long.parseLong(param);
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "عرض القرض"));
        s.root.addView(Ui.text(this, "المبلغ: " + amt + " جنيه. الفائدة " + game.loanInterest(amt)
                + " جنيه. إجمالي ما تسدده " + (amt + game.loanInterest(amt)) + " جنيه. "
                + "يُخصم 25% من كل مشروع تسلّمه لسداد ديونك من الأقدم."));
        addBtn(s, "أوافق وأخذ القرض", "confirmLoan", new Ui.Action() { public void run() {
            // takeLoan is the final check at tap time; zero or less means the loan was refused.
            long took = game.takeLoan(amt);
            if (took <= 0) { sound.play("error"); say("لا يمكن منح القرض الآن", "x_loan_no"); return; }
            game.save(MainActivity.this);
            sound.play("loan_take");
            say("تم صرف القرض " + amt + " جنيه. الدين عليك " + game.totalLoan() + " جنيه",
                    "x_loan_given", amt, currencyKey, "x_debt_now", game.totalLoan(), currencyKey);
            while (stack.size() > 1) stack.pop();
            nav("bank", null);
        } });
        addBtn(s, "لا، ارجع", "noLoan", new Ui.Action() { public void run() { onBackPressed(); } });
        return s;
    }

    private Ui.Screen missionsScreen() {
        Ui.Screen s = Ui.newScreen(this);
        // Missions are rolled for today on every build, before progress is read.
        game.rollMissions(today());
        s.root.addView(Ui.heading(this, "المهام اليومية"));
        s.root.addView(Ui.text(this, "ثلاث مهام تتجدد كل يوم. أنجز المهمة ثم استلم مكافأتها."));
        for (int i = 0; i < Game.MISSIONS; i++) {
            // A per-iteration copy, because the anonymous handler needs an effectively final
            // index.
            int mi = i;
            // Progress is capped at the target in the label, so overshooting shows as target of
            // target.
            String progress = Math.min(game.missionProgress(mi), Game.MISSION_TARGET[mi])
                    + " من " + Game.MISSION_TARGET[mi];
            String label = Game.MISSION_NAMES[mi] + " — " + progress + " — المكافأة "
                    + Game.MISSION_REWARD[mi] + " جنيه";
            // Claimed missions are tracked as "m" followed by the index and show as plain text
            // with no button.
            if (game.mClaimed.contains("m" + mi)) {
                s.root.addView(Ui.text(this, "تم الاستلام: " + label));
            } else {
                // Both label states trigger the same claim; claimMission decides, and anything not
                // positive gives the not-finished message.
                addBtn(s, (game.missionDoneNow(mi) ? "استلم: " : "قيد التنفيذ: ") + label, "mission-" + mi,
                        new Ui.Action() { public void run() {
                    long got = game.claimMission(mi, today());
                    if (got <= 0) { sound.play("error"); say("المهمة لم تكتمل بعد", "x_mission_not"); return; }
                    game.save(MainActivity.this);
                    sound.play("mission");
                    say("أنجزت المهمة وحصلت على " + got + " جنيه",
                            "x_mission_done", got, currencyKey);
                    lastFocusTag = null; render();
                } });
            }
        }
        return s;
    }

    private Ui.Screen officeScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "تطوير المكتب"));
        s.root.addView(Ui.text(this, "رصيدك: " + game.cash + " جنيه. كل ترقية تُشترى مرة واحدة وتعمل للأبد."));
        for (final Game.Upg up : Game.UPGRADES) {
            if (game.has(up.id)) {
                s.root.addView(Ui.text(this, up.name + " — مفعّلة. " + up.desc));
            } else {
                addBtn(s, "شراء " + up.name + " — " + up.price + " جنيه. " + up.desc,
                        "up-" + up.id, new Ui.Action() { public void run() {
                    // Any false result from buyUpgrade is reported with the not-enough-cash
                    // message.
                    if (!game.buyUpgrade(up.id)) {
                        sound.play("error");
                        say("رصيدك لا يكفي لهذه الترقية", "x_up_cash");
                        return;
                    }
                    game.save(MainActivity.this);
                    sound.play("upgrade");
                    say("تمت الترقية: " + up.name, "x_up_bought", "u_" + up.id);
                    lastFocusTag = null; render();
                } });
            }
        }
        return s;
    }

    private Ui.Screen savingsScreen() {
        Ui.Screen s = Ui.newScreen(this);
        long now = today();
        // Interest is added when the screen opens, and the game is saved only when something was
        // added.
        long gained = game.accrueSavings(now);
        if (gained > 0) game.save(this);
        s.root.addView(Ui.heading(this, "حساب التوفير"));
        s.root.addView(Ui.text(this, "رصيد التوفير: " + game.savings + " جنيه — رصيدك النقدي: " + game.cash + " جنيه"));
        s.root.addView(Ui.text(this, "يربح حسابك " + game.savingsRatePct() + "% عن كل يوم يمر وأنت لم تسحب، "
                + "حتى 30 يوماً في المرة، وأقصى رصيد مليون جنيه."
                + (gained > 0 ? " أضيف الآن إلى حسابك ربح " + gained + " جنيه." : "")));
        // Fixed deposit amounts; the deposit-all button passes the cash held at tap time.
        for (final long amt : new long[]{500, 2000, 10000}) {
            addBtn(s, "إيداع " + amt + " جنيه", "dep-" + amt, new Ui.Action() { public void run() {
                doDeposit(amt);
            } });
        }
        addBtn(s, "إيداع كل رصيدك", "depAll", new Ui.Action() { public void run() {
            doDeposit(game.cash);
        } });
        for (final long amt : new long[]{500, 2000, 10000}) {
            addBtn(s, "سحب " + amt + " جنيه", "wd-" + amt, new Ui.Action() { public void run() {
                doWithdraw(amt);
            } });
        }
        addBtn(s, "سحب كل التوفير", "wdAll", new Ui.Action() { public void run() {
            doWithdraw(game.savings);
        } });
        return s;
    }

    private void doDeposit(long want) {
        // Both deposit and withdraw receive today's day number, and a non-positive result is
        // reported as no amount available.
        long got = game.deposit(want, today());
        if (got <= 0) { sound.play("error"); say("لا يوجد مبلغ متاح لهذه العملية", "x_sv_none"); return; }
        game.save(MainActivity.this);
        sound.play("deposit");
        say("أودعت " + got + " جنيه", "x_dep", got, currencyKey);
        lastFocusTag = null; render();
    }

    private void doWithdraw(long want) {
        long got = game.withdraw(want, today());
        if (got <= 0) { sound.play("error"); say("لا يوجد مبلغ متاح لهذه العملية", "x_sv_none"); return; }
        game.save(MainActivity.this);
        sound.play("withdraw");
        say("سحبت " + got + " جنيه", "x_wd", got, currencyKey);
        lastFocusTag = null; render();
    }

    private Ui.Screen boxScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "صندوق الحظ"));
        long now = System.currentTimeMillis();
        long left = game.boxRemainingMs(now);
        if (left > 0) {
            // Cooldown shown in hours rounded up, in the same way as the wheel screen.
            long hours = (left + 3_600_000L - 1) / 3_600_000L;
            s.root.addView(Ui.text(this, "صندوق الحظ يُفتح مرة كل 6 ساعات. يتاح بعد " + hours + " ساعة."));
        } else {
            s.root.addView(Ui.text(this, "الصندوق جاهز! بداخله مال أو خبرة أو جائزة كبرى نادرة."));
            addBtn(s, "افتح صندوق الحظ", "openBox", new Ui.Action() { public void run() {
                Game.BoxResult prize = game.openBox(System.currentTimeMillis(), new Random());
                // A null prize means the box could not be opened, and nothing happens.
                if (prize == null) return;
                game.save(MainActivity.this);
                sound.play("box_open");
                // Three prize kinds: experience, jackpot with cash, and any other kind treated as
                // plain cash.
                if ("xp".equals(prize.kind)) {
                    say("فتحت صندوق الحظ وحصلت على 60 نقطة خبرة", "x_box_xp");
                } else if ("jackpot".equals(prize.kind)) {
                    say("الجائزة الكبرى من صندوق الحظ: " + prize.cash + " جنيه وثلاث نقاط سمعة",
                            "x_box_jack", prize.cash, currencyKey);
                } else {
                    say("فتحت صندوق الحظ وحصلت على " + prize.cash + " جنيه",
                            "x_box_cash", prize.cash, currencyKey);
                }
                lastFocusTag = null; render();
            } });
        }
        return s;
    }

    private Ui.Screen portfolioScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "سجل الأعمال"));
        if (game.portfolio.isEmpty()) s.root.addView(Ui.text(this, "لم تسلّم أي مشروع بعد."));
        for (String rec : game.portfolio) {
            // Each record is pipe-separated: building, client, amount, satisfaction and late days.
            // The pipe is escaped because split takes a regular expression.
            String[] f = rec.split("\\|");
            // Records with fewer than five fields are skipped rather than shown partly.
            if (f.length < 5) continue;
            // A late-days field of exactly "0" reads as on time; any other value is shown as days
            // late.
            s.root.addView(Ui.text(this, f[0] + " للعميل " + f[1] + " — المبلغ " + f[2]
                    + " جنيه — رضا العميل " + f[3] + " من 10"
                    + ("0".equals(f[4]) ? " — في الموعد" : (" — تأخرت " + f[4] + " يوم"))));
        }
        return s;
    }

    private Ui.Screen achievementsScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "الإنجازات والإحصائيات"));
        // Plays on every build of this screen, including rebuilds.
        sound.play("ledger");
        s.root.addView(Ui.text(this, "رتبتك: " + game.rankName() + " — المشاريع المنجزة " + game.completed
                + " — المستوى " + game.level + " — السمعة " + game.rep + " من 100 — إجمالي ما كسبته "
                + game.totalEarned + " جنيه — القروض المأخوذة " + game.loansTaken
                + " — المعدات " + game.equipment.size() + " — الترقيات " + game.upgrades.size()
                + " من " + Game.UPGRADES.size() + " — المهام المنجزة " + game.missionsDone
                + " — سلسلة الدخول اليومي " + game.loginStreak));
        int won = 0;
        for (Game.Ach a : Game.ACHIEVEMENTS) {
            // Counts earned achievements while listing all of them, so the total below matches the
            // list.
            boolean got = game.achievements.contains(a.id);
            if (got) won++;
            s.root.addView(Ui.text(this, (got ? "تم: " : "لم يتحقق: ") + a.name + " — " + a.how
                    + " — مكافأة " + a.reward + " جنيه"));
        }
        s.root.addView(Ui.text(this, "الإنجازات المحققة " + won + " من " + Game.ACHIEVEMENTS.size()));
        return s;
    }

    private Ui.Screen settingsScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "الإعدادات"));
        // The volume is stored as 0 to 1 and shown as a rounded percentage.
        s.root.addView(Ui.text(this, "مستوى صوت المؤثرات: "
                + Math.round(sound.sfxVolume * 100) + "%"));
        addBtn(s, "رفع الصوت", "volUp", new Ui.Action() { public void run() {
            // Steps by 0.1 and is clamped to 0 and 1. Rounding the percentage hides float drift,
            // so 0.8000001 shows as 80.
            sound.sfxVolume = Math.min(1f, sound.sfxVolume + 0.1f);
            // The new volume is applied and saved before the click plays, so the click is heard at
            // the new level.
            sound.applyVolume();
            persistSettings();
            sound.play("click");
            feedback(phrases.volume("مستوى صوت المؤثرات " + Math.round(sound.sfxVolume * 100) + "%",
                    Math.round(sound.sfxVolume * 100)));
            // Focus returns to the same button, so repeated presses need no navigation.
            lastFocusTag = "volUp"; render();
        } });
        addBtn(s, "خفض الصوت", "volDown", new Ui.Action() { public void run() {
            sound.sfxVolume = Math.max(0f, sound.sfxVolume - 0.1f);
            sound.applyVolume();
            persistSettings();
            sound.play("click");
            feedback(phrases.volume("مستوى صوت المؤثرات " + Math.round(sound.sfxVolume * 100) + "%",
                    Math.round(sound.sfxVolume * 100)));
            lastFocusTag = "volDown"; render();
        } });

        addBtn(s, sound.speechEnabled
                        ? "كلام اللعبة: يعمل — اضغط لإيقافه وترك قارئ الشاشة يقرأ"
                        : "كلام اللعبة: متوقف — اضغط لتشغيله",
                "speech", new Ui.Action() { public void run() {
            // Toggled and saved before any message, so the message below follows the new setting.
            sound.speechEnabled = !sound.speechEnabled;
            persistSettings();
            if (sound.speechEnabled) {
                feedback(phrases.speechOn("تم تشغيل كلام اللعبة"));
            } else {
                // When turning speech off, current speech is stopped first and the confirmation is
                // sent as text only.
                sound.stopSpeech();
                feedbackText("تم إيقاف كلام اللعبة");
            }
            lastFocusTag = "speech"; render();
        } });

        addBtn(s, sound.ambienceEnabled
                        ? "الأجواء والخلفية الصوتية: تعمل — اضغط لإيقافها وسماع المؤثرات فقط"
                        : "الأجواء والخلفية الصوتية: متوقفة — المؤثرات فقط — اضغط لتشغيلها",
                "ambience", new Ui.Action() { public void run() {
            // Turning ambience off stops the loop at once; turning it on starts the loop only on
            // the next project screen render.
            sound.ambienceEnabled = !sound.ambienceEnabled;
            if (!sound.ambienceEnabled) sound.stopLoop();
            persistSettings();
            sound.play("toggle");
            say(sound.ambienceEnabled ? "تم تشغيل الأجواء والخلفية الصوتية"
                    : "تم إيقاف الأجواء والخلفية، ستسمع المؤثرات الصوتية فقط",
                    sound.ambienceEnabled ? "x_amb_on" : "x_amb_off");
            lastFocusTag = "ambience"; render();
        } });

        addBtn(s, "لعبة جديدة من البداية", "reset", new Ui.Action() { public void run() {
            nav("confirmReset", null);
        } });
        return s;
    }

    private Ui.Screen confirmResetScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "تأكيد البدء من جديد"));
        s.root.addView(Ui.text(this, "سيمحو هذا تقدمك الحالي كله ويبدأ لعبة جديدة. هل أنت متأكد؟"));
        addBtn(s, "نعم، ابدأ من جديد", "yesReset", new Ui.Action() { public void run() {
            // The stored game is reset and a new object replaces the field; it gets fresh offers
            // and is saved before the message.
            Game.reset(MainActivity.this);
            game = new Game();
            game.refreshOffers(database);
            game.save(MainActivity.this);
            sound.play("click");
            feedback(phrases.newGame("بدأت لعبة جديدة"));
            while (stack.size() > 1) stack.pop();
            render();
        } });
        addBtn(s, "لا، ارجع", "noReset", new Ui.Action() { public void run() { onBackPressed(); } });
        return s;
    }

    private Ui.Screen confirmCancelScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "تأكيد إلغاء المشروع"));
        s.root.addView(Ui.text(this, "إلغاء المشروع يخفض سمعتك 4 نقاط ولا يرد ثمن المواد المشتراة."));
        addBtn(s, "نعم، ألغِ المشروع", "yesCancel", new Ui.Action() { public void run() {
            // If the project already ended, the confirmation just returns home without changing
            // reputation.
            if (game.active == null) { while (stack.size() > 1) stack.pop(); render(); return; }
            // Cancelled, saved and announced in that order, then the stack collapses to home.
            game.cancelProject();
            game.save(MainActivity.this);
            sound.play("error");
            feedback(phrases.cancelled("تم إلغاء المشروع"));
            while (stack.size() > 1) stack.pop();
            render();
        } });
        addBtn(s, "لا، أكمل المشروع", "noCancel", new Ui.Action() { public void run() { onBackPressed(); } });
        return s;
    }

    private Ui.Screen aboutScreen() {
        Ui.Screen s = Ui.newScreen(this);
        s.root.addView(Ui.heading(this, "حول اللعبة"));
        s.root.addView(Ui.text(this,
                "لعبة محاكاة كاملة لمهنة المقاولات والبناء. تبدأ مقاولاً صغيراً بمكتب بسيط ورصيد قليل، "
                        + "فتقبل عقوداً من عملاء لهم أسماء وملفات شخصية وميزانيات، وتنفذ كل مبنى بمراحله الحقيقية: "
                        + "التجهيز والحفر والأساسات والهيكل والمباني والسباكة والكهرباء والمحارة والتشطيبات حتى التسليم، "
                        + "بمؤثرات صوتية حقيقية لكل عملية. كل مشروع تنجزه في موعده يرفع سمعتك وخبرتك، ومع كل مستوى جديد "
                        + "تُفتح مباني أكبر: من الغرفة الصغيرة إلى الفلل والعمائر والمدارس والمستشفيات حتى تخطيط مدن كاملة. "
                        + "عملاؤك الراضون يعودون ليطلبونك من جديد، والمستثمرون الكبار يبحثون عنك عندما تشتهر. "
                        + "اشتري المعدات من المتجر لتتمكن من تنفيذ المشاريع الكبيرة."));
        s.root.addView(Ui.text(this, "تطوير سامي فؤاد"));
        return s;
    }

    // ---------- helpers ----------

    private void persistSettings() {
        // The same copy onPause performs, so a settings change is saved at once rather than on the
        // next pause.
        game.sfxVolume = sound.sfxVolume;
        game.speechEnabled = sound.speechEnabled;
        game.ambienceEnabled = sound.ambienceEnabled;
        game.save(this);
    }

    /**
     * Every button goes through here so the freshness flag is cleared and the button is listed for
     * restoreFocus.
     */
    private void addBtn(Ui.Screen s, String label, String tag, final Ui.Action a) {
        Button b = Ui.btn(this, label, tag, new Ui.Action() {
            public void run() {
                statusFresh = false; // a stale message must not be re-shown on rebuild
                // Because the flag is cleared first, any feedback inside the action sets it again,
                // and the action's own render shows only that new message.
                a.run();
            }
        });
        s.root.addView(b);
        // restoreFocus searches this list by tag after each render.
        s.buttons.add(b);
    }
}
