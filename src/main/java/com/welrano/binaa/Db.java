/*
 * Parses two bundled JSON arrays, one of buildings with their ordered stages and per-stage actions
 * and one of clients, into public-field objects kept in two lists, then answers lookups by id and
 * by level. load reads both assets as UTF-8 text and passes them to fromStrings, which adds
 * objects in array order, so the lists keep the JSON order that unlocked relies on. Required keys
 * are read with get calls, so a missing or mistyped one throws JSONException and no Db is
 * returned; optional keys fall back to defaults.
 */
package com.welrano.binaa;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory content database loaded from the bundled buildings/clients JSON.
 */
public class Db {
    public static class Stage {
        public String key, name, sfx;
        /**
         * Only materialsQty has an initializer; fromStrings sets both fields, to an empty string
         * when the key is absent.
         */
        public String tools, materialsQty = "";
        /**
         * Filled in JSON order; stays empty when the stage has no actions array.
         */
        public List<StageAction> actions = new ArrayList<>();
        public int steps;
        public long materialCost;
    }
    public static class StageAction { public String name, sfx; }

    public static class Building {
        public String id, name, cat;
        public int level;
        public long cost, price;
        public int days;
        public String workers, materials;
        public long laborCost;
        public String desc;
        public List<String> equipment = new ArrayList<>();
        public List<Stage> stages = new ArrayList<>();
    }

    public static class Client {
        public String id, name, type;
        public long budget;
        public int patience;
        public int minLevel;
        public String bio;
        public List<String> pref = new ArrayList<>();
    }

    public final List<Building> buildings = new ArrayList<>();
    public final List<Client> clients = new ArrayList<>();

    public static Db load(Context c) throws Exception {
        return fromStrings(readAsset(c, "buildings.json"), readAsset(c, "clients.json"));
    }

    /** Parses the database from the buildings and clients JSON strings. */
    public static Db fromStrings(String buildingsJson, String clientsJson) throws Exception {
        Db db = new Db();
        JSONArray ba = new JSONArray(buildingsJson);
        for (int i = 0; i < ba.length(); i++) {
            JSONObject bo = ba.getJSONObject(i);
            Building b = new Building();
            b.id = bo.getString("id");
            b.name = bo.getString("name");
            b.cat = bo.getString("cat");
            b.level = bo.getInt("level");
            b.cost = bo.getLong("cost");
            b.price = bo.getLong("price");
            b.days = bo.getInt("days");
            b.workers = bo.getString("workers");
            b.materials = bo.getString("materials");
            // Labor cost defaults to a quarter of the build cost, rounded to the nearest whole:
            // cost 1002 gives 250.5, which Math.round turns into 251.
            b.laborCost = bo.optLong("laborCost", Math.round(b.cost * 0.25));
            b.desc = bo.optString("desc", "");
            // Equipment is optional; a missing array leaves the list empty instead of failing.
            JSONArray eq = bo.optJSONArray("equipment");
            if (eq != null) for (int j = 0; j < eq.length(); j++) b.equipment.add(eq.getString(j));
            // Unlike equipment, stages are required, so a building without a stages array aborts
            // the whole load.
            JSONArray st = bo.getJSONArray("stages");
            for (int j = 0; j < st.length(); j++) {
                JSONObject so = st.getJSONObject(j);
                Stage s = new Stage();
                s.key = so.getString("key");
                s.name = so.getString("name");
                s.sfx = so.getString("sfx");
                s.tools = so.optString("tools", "");
                s.materialsQty = so.optString("materialsQty", "");
                s.steps = so.getInt("steps");
                s.materialCost = so.optLong("materialCost", 0);
                JSONArray aa = so.optJSONArray("actions");
                if (aa != null) {
                    for (int k = 0; k < aa.length(); k++) {
                        JSONObject ao = aa.getJSONObject(k);
                        StageAction sa = new StageAction();
                        sa.name = ao.getString("name");
                        // An action without its own sfx inherits the enclosing stage's sfx, which
                        // is why s.sfx is read before this loop.
                        sa.sfx = ao.optString("sfx", s.sfx);
                        s.actions.add(sa);
                    }
                }
                b.stages.add(s);
            }
            db.buildings.add(b);
        }
        // Clients are parsed only after every building succeeds; an exception in either array
        // leaves fromStrings before db is returned, so callers never get a half-filled database.
        JSONArray ca = new JSONArray(clientsJson);
        for (int i = 0; i < ca.length(); i++) {
            JSONObject co = ca.getJSONObject(i);
            Client c = new Client();
            c.id = co.getString("id");
            c.name = co.getString("name");
            c.type = co.getString("type");
            c.budget = co.getLong("budget");
            c.patience = co.getInt("patience");
            c.minLevel = co.getInt("minLevel");
            c.bio = co.optString("bio", "");
            JSONArray pr = co.optJSONArray("pref");
            if (pr != null) for (int j = 0; j < pr.length(); j++) c.pref.add(pr.getString(j));
            db.clients.add(c);
        }
        return db;
    }

    /**
     * Linear scan returning the first building whose id equals the argument, or null when none
     * does; equals is called on the stored id, so a null argument just matches nothing.
     */
    public Building building(String id) {
        for (Building b : buildings) if (b.id.equals(id)) return b; return null;
    }

    /**
     * Same first-match scan over clients; duplicate ids resolve to the earliest entry in the JSON.
     */
    public Client client(String id) {
        for (Client c : clients) if (c.id.equals(id)) return c; return null;
    }

    /** Buildings unlocked at a given level, in list order. */
    public List<Building> unlocked(int level) {
        List<Building> out = new ArrayList<>();
        // The level check is inclusive: level 2 returns every building of level 1 or 2, in list
        // order.
        for (Building b : buildings) if (b.level <= level) out.add(b);
        return out;
    }

    private static String readAsset(Context c, String name) throws Exception {
        // AssetManager.open throws when the asset is absent, and that exception propagates out of
        // load.
        InputStream in = c.getAssets().open(name);
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        // Lines are joined without separators, dropping line breaks, which JSON parsing does not
        // need.
        return sb.toString();
    }
}
