/*
 * Runs a touch remote for a lighting console on a computer, with every screen built in code and
 * rebuilt from scratch by render whenever the tab, the selection or the received state changes.
 * All traffic goes through send, which opens a new TCP socket per command on one background thread
 * and writes a single JSON line carrying the PIN. The JSON reply then replaces the shared state
 * object on the UI thread. The page builders read that state to draw faders, spinners and
 * canvases, and they register their interactive widgets in controls so enable can lock them all
 * while a request is in flight. A handler loop polls status only while the stage tab is open.
 */
package br.com.oblemex.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Keeps all UI and session state in plain fields that are read and written on the main thread; the
 * worker thread only does socket I/O and hands its results back through runOnUiThread.
 */
public class MainActivity extends Activity {
    String host = "", secret = "", tab = "Live", group = "Todos", fixture = "";
    /**
     * ARGB constants shared by every builder; a button in PANEL colour also gets its own lighter
     * border in buttonSkin.
     */
    final int BG = 0xff090e18, PANEL = 0xff182334, INK = 0xfff1f6ff, MUTED = 0xff9bacc3,
            CYAN = 0xff52e3ff;
    /**
     * One thread handles all socket work, and busy keeps a second request from queuing behind it,
     * so at most one command is on the wire at a time.
     */
    ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that runs the poll loop.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    EditText ip, key;
    /**
     * Holds the last successful reply from the computer. It is replaced whole on each success and
     * reset on Desconectar, so pages read every key through opt* defaults.
     */
    JSONObject state = new JSONObject();
    LinearLayout body, nav, root;
    TextView status, summary;
    Button blackout;
    ScrollView scroll;
    /**
     * connected is set only by a successful reply and cleared by errors or Desconectar; busy lasts
     * from send until its reply is handled; active follows resume and pause for the poll loop;
     * refreshing marks that the request in flight is a background one sent with redraw false.
     */
    boolean connected, busy, active, refreshing;
    /**
     * Rebuilt on every render; widgets that send commands are added here so enable can switch them
     * together.
     */
    final ArrayList<View> controls = new ArrayList<View>();
    /**
     * Tab buttons in the same order as pages, because render pairs them by index.
     */
    final ArrayList<Button> tabs = new ArrayList<Button>();
    /**
     * Tab captions in display order; render also uses these exact strings as its switch labels, so
     * a renamed entry must be renamed there too.
     */
    final String[] pages = {"Live", "Moving", "FX", "Liz Luz", "Timeline",
            "Palco", "DMX", "Conexão"};
    // Refreshes the stage view while the "Palco" tab is open.
    final Runnable poll = new Runnable() {
        // Reschedules itself every 1.8 s for as long as active stays true. Its status request goes
        // out with redraw false, so on the stage tab the reply only repaints the canvases instead
        // of rebuilding the page.
        public void run() {
            if (!active) return;
            if (connected && !busy && tab.equals("Palco"))
                send(obj("status"), false);
            handler.postDelayed(this, 1800);
        }
    };

    /**
     * Converts dp to whole pixels, rounding to nearest; at density 2.625, 13 dp gives 34.125 +
     * 0.5, truncated to 34.
     */
    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Filled rounded rectangle whose radius is given in dp.
     */
    GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Same shape with a 1 dp border in the stroke colour.
     */
    GradientDrawable surface(int color, int radius, int stroke) {
        GradientDrawable drawable = bg(color, radius);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Ripple over a rounded panel; PANEL buttons get a lighter border, and coloured buttons get a
     * border in their own colour so it blends in. The white layer is only the ripple mask and is
     * not drawn.
     */
    RippleDrawable buttonSkin(int color) {
        return new RippleDrawable(ColorStateList.valueOf(0x4052e3ff),
                surface(color, 8, color == PANEL ? 0xff293a50 : color), bg(0xffffffff, 8));
    }

    /**
     * Picks a fader colour from its caption, ignoring case and the "*" that desk adds to mixed
     * groups. Exact names are checked before substrings, so "Speed\nRGB" turns orange through
     * SPEED, while a raw caption such as "CH 001\nRed" does not equal RED and falls back to cyan.
     */
    int accent(String name) {
        String channel = name.toUpperCase(Locale.ROOT).replace("*", "");
        if (channel.equals("RED")) return 0xffff5475;
        if (channel.equals("GREEN")) return 0xff45e6a3;
        if (channel.equals("BLUE")) return 0xff659aff;
        if (channel.equals("WHITE")) return 0xffe8eef9;
        if (channel.equals("PAN") || channel.equals("TILT")) return 0xffb99aff;
        if (channel.contains("FX") || channel.contains("EFFECT")
                || channel.contains("SPEED") || channel.contains("STROBE"))
            return 0xffffbd69;
        return CYAN;
    }

    /**
     * Small, letter-spaced heading used for the desk column sections.
     */
    void section(LinearLayout parent, String text) {
        TextView heading = label(text, 10, MUTED);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setLetterSpacing(.08f);
        heading.setPadding(dp(5), dp(4), dp(3), dp(3));
        parent.addView(heading);
    }

    /**
     * Factories for the two row directions; horizontal rows centre their children vertically.
     */
    LinearLayout vertical() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout horizontal() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    /**
     * Base text factory; tabular digits keep changing numbers from shifting in width, and dropping
     * the font padding lets small labels pack tightly.
     */
    TextView label(String s, int sp, int color) {
        TextView v = new TextView(this); v.setText(s); v.setTextSize(sp);
        v.setTextColor(color); v.setFontFeatureSettings("tnum");
        v.setIncludeFontPadding(false); return v;
    }

    /**
     * title and note always append to body, so they land wherever body points at that moment,
     * including a desk column.
     */
    void title(String s) {
        TextView t = label(s, 20, INK); t.setTypeface(null, Typeface.BOLD);
        t.setPadding(dp(5), dp(9), dp(5), dp(6)); body.addView(t);
    }

    /**
     * Secondary explanatory text in the muted colour.
     */
    void note(String s) { TextView t = label(s, 13, MUTED); t.setPadding(dp(5), dp(3), dp(5), dp(5)); body.addView(t); }

    /**
     * Every button runs its action on click; enable can disable it only if it was also added to
     * controls.
     */
    Button make(String s, int color, final Runnable action) {
        Button b = new Button(this); b.setAllCaps(false); b.setText(s);
        b.setTextColor(INK); b.setTextSize(13); b.setMinHeight(dp(48));
        b.setPadding(dp(8), dp(4), dp(8), dp(4));
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setStateListAnimator(null); b.setBackground(buttonSkin(color));
        b.setOnClickListener(v -> action.run()); return b;
    }

    /**
     * Weighted buttons take width 0 and weight 1, so siblings in a horizontal row share its width
     * equally; otherwise they fill the parent. control=false keeps a button out of enable, which
     * is why the connection buttons stay usable while disconnected.
     */
    void addButton(LinearLayout parent, String s, int color, Runnable action, boolean control, boolean weighted) {
        Button button = make(s, color, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(weighted ? 0 : MATCH_PARENT, WRAP_CONTENT, weighted ? 1 : 0);
        params.setMargins(dp(3), dp(4), dp(3), dp(4)); parent.addView(button, params);
        if (control) controls.add(button);
    }

    /**
     * Full-width panel button that is locked while disconnected or busy.
     */
    void button(String s, Runnable action) { addButton(body, s, PANEL, action, true, false); }

    /**
     * Runs action only on the positive button; Cancelar just dismisses.
     */
    void confirm(String message, final Runnable action) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("Confirmar", (d, w) -> action.run())
                .setNegativeButton("Cancelar", null).show();
    }

    /**
     * Builds a command from alternating key/value arguments, so obj("seek", "value", 12) gives
     * {"cmd":"seek","value":12}. An odd argument count or a non-String key throws at runtime
     * instead of being skipped.
     */
    JSONObject obj(String cmd, Object... values) {
        JSONObject out = new JSONObject();
        try { out.put("cmd", cmd); for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return out;
    }

    /**
     * Returns an empty array for a missing key, so loops simply run zero times.
     */
    JSONArray array(String k) { JSONArray a = state.optJSONArray(k); return a == null ? new JSONArray() : a; }

    /**
     * Collects the element texts of a state array; entries that are not strings are converted by
     * optString.
     */
    ArrayList<String> strings(String k) {
        ArrayList<String> out = new ArrayList<>(); JSONArray a = array(k);
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    /**
     * Adds the current group and fixture so the computer applies the command to the selection
     * shown in the spinners; fixture "" targets the whole group.
     */
    JSONObject target(String cmd, Object... values) {
        JSONObject o = obj(cmd, values);
        try { o.put("group", group); o.put("fixture", fixture); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }

    /**
     * User-triggered commands always ask for a page rebuild when the reply arrives.
     */
    void command(JSONObject command) { send(command, true); }

    /**
     * Both conditions are read from the current fields, so this must run after any change to
     * connected, busy or the controls list.
     */
    void enable() {
        for (View v : controls) v.setEnabled(connected && !busy);
        blackout.setEnabled(connected && !busy);
    }

    /**
     * Sticky immersive mode hides the bars until the user swipes; focus changes reapply it because
     * dialogs and swipes can bring the bars back.
     */
    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus); if (focus) immersive();
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        // Only the IP is restored from preferences; the PIN field starts empty on each launch.
        host = getPreferences(MODE_PRIVATE).getString("ip", "");
        root = vertical(); root.setBackgroundColor(BG); root.setPadding(dp(8), dp(4), dp(8), dp(4));
        // Pads the root by the larger of the system inset and the display-cutout safe inset on
        // each side, so the header does not sit under a notch; the cutout values are read only
        // from Android P on.
        root.setOnApplyWindowInsetsListener((v, i) -> {
            int left = i.getSystemWindowInsetLeft(), right = i.getSystemWindowInsetRight();
            int top = i.getSystemWindowInsetTop(), bottom = i.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && i.getDisplayCutout() != null) {
                DisplayCutout cutout = i.getDisplayCutout();
                left = Math.max(left, cutout.getSafeInsetLeft()); right = Math.max(right, cutout.getSafeInsetRight());
                top = Math.max(top, cutout.getSafeInsetTop()); bottom = Math.max(bottom, cutout.getSafeInsetBottom());
            }
            v.setPadding(dp(6) + left, dp(3) + top, dp(6) + right, dp(3) + bottom); return i;
        });
        setContentView(root);
        LinearLayout header = horizontal();
        TextView brand = label("ACME / LUMEN", 15, CYAN); brand.setTypeface(null, Typeface.BOLD);
        LinearLayout logoInfo = vertical(); logoInfo.addView(brand);
        TextView edition = label("NEON CONSOLE  •  2.3.1", 9, MUTED);
        edition.setLetterSpacing(.06f); logoInfo.addView(edition); header.addView(logoInfo);
        LinearLayout info = vertical(); info.setPadding(dp(8), 0, dp(5), 0);
        header.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        status = label("● Desconectado", 11, MUTED); status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END); info.addView(status);
        // Tapping the status line forces a full refresh while connected.
        status.setOnClickListener(v -> { if (connected) send(obj("status"), true); });
        summary = label("Conecte ao computador para operar", 10, MUTED);
        summary.setSingleLine(true); summary.setEllipsize(TextUtils.TruncateAt.END); info.addView(summary);
        // Switching blackout on is immediate, but restoring output asks for confirmation. The
        // branch depends on the blackout flag in the last reply, not on the button text.
        blackout = make("BLACKOUT", 0xffa92348, () -> {
            if (state.optBoolean("blackout")) confirm("Restaurar saída de iluminação?", () -> command(obj("blackout", "on", false)));
            else command(obj("blackout", "on", true));
        });
        // The header button uses a fixed 100 × 36 dp box, so the 48 dp minimum set in make is
        // removed.
        blackout.setMinHeight(0); header.addView(blackout, new LinearLayout.LayoutParams(dp(100), dp(36)));
        header.setBackground(surface(0xff101a29, 10, 0xff223247)); header.setPadding(dp(9), dp(3), dp(4), dp(3));
        root.addView(header);
        nav = horizontal(); root.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        // page is final per iteration, so each lambda opens its own tab; the buttons are stored in
        // tabs in pages order for render's highlighting.
        for (final String page : pages) {
            Button button = make(page, PANEL, () -> open(page)); button.setMinHeight(0);
            button.setMinimumWidth(0); button.setMinWidth(0); button.setTextSize(11);
            button.setPadding(0, 0, 0, 0); button.setSingleLine(true); tabs.add(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
            params.setMargins(dp(2), dp(2), dp(2), dp(2)); nav.addView(button, params);
        }
        // fillViewport lets body stretch to the visible height, which the DMX workspace relies on.
        scroll = new ScrollView(this); scroll.setFillViewport(true); body = vertical();
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Any size change of the scroll area, such as rotation or bars appearing, refits the desk.
        scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> fitDesk());
        open("Conexão");
    }

    // Keeps the DMX desk exactly as tall as the visible scroll area.
    void fitDesk() {
        // Stops when no desk has been built since the last render, or its view has been detached.
        if (deskWorkspace == null || deskWorkspace.getParent() == null) return;
        int height = scroll.getHeight();
        // Skips zero heights from before the first layout and unchanged heights, so requestLayout
        // does not retrigger this listener without end.
        if (height <= 0 || deskWorkspace.getLayoutParams().height == height) return;
        deskWorkspace.getLayoutParams().height = height;
        deskWorkspace.requestLayout();
    }

    /**
     * Adds a bordered column to the desk row. Scrollable columns are wrapped in their own
     * ScrollView, so long lists scroll inside the column while the fader column keeps the full
     * height.
     */
    LinearLayout deskColumn(LinearLayout row, int width, float weight, boolean scrollable) {
        LinearLayout column = vertical();
        if (scrollable) { ScrollView s = new ScrollView(this); s.setFillViewport(false); s.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            row.addView(s, new LinearLayout.LayoutParams(width, MATCH_PARENT, weight)); }
        else row.addView(column, new LinearLayout.LayoutParams(width, MATCH_PARENT, weight));
        column.setPadding(dp(4), dp(3), dp(4), dp(3));
        column.setBackground(surface(0xff101a29, 10, 0xff223247));
        return column;
    }

    /**
     * Like addButton but 30 dp tall with tight padding for the dense desk; every compact button is
     * a control.
     */
    void compactButton(LinearLayout parent, String text, int color, Runnable action, boolean weighted) {
        Button button = make(text, color, action);
        button.setMinHeight(0); button.setMinimumWidth(0); button.setMinWidth(0);
        button.setTextSize(11); button.setPadding(dp(3), 0, dp(3), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(weighted ? 0 : MATCH_PARENT, dp(30), weighted ? 1 : 0);
        params.setMargins(dp(1), dp(2), dp(1), dp(2));
        parent.addView(button, params); controls.add(button);
    }

    @Override protected void onResume() {
        // Removing the callback first means repeated resumes never stack a second poll chain.
        super.onResume(); active = true; handler.removeCallbacks(poll); handler.post(poll);
    }

    /**
     * Clearing active also stops an already-posted poll from rescheduling.
     */
    @Override protected void onPause() { active = false; handler.removeCallbacks(poll); super.onPause(); }
    /**
     * Drops pending handler work and stops the worker from taking more commands; callbacks that
     * are already queued check isDestroyed before touching views.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); worker.shutdownNow(); super.onDestroy(); }

    /**
     * Entering DMX always starts in attribute mode on the first bank; every tab switch rebuilds
     * the page and scrolls back to the top.
     */
    void open(String page) { if (page.equals("DMX")) { rawDesk = false; deskBank = 0; } tab = page; render(); scroll.scrollTo(0, 0); }

    void render() {
        // deskWorkspace and controls must be cleared first: the old views are discarded, and stale
        // entries would otherwise be re-enabled by enable or resized by fitDesk.
        deskWorkspace = null; controls.clear(); body.removeAllViews();
        for (int i = 0; i < pages.length; i++)
            tabs.get(i).setBackground(buttonSkin(pages[i].equals(tab) ? 0xff174b70 : PANEL));
        // A tab name with no case falls through and leaves an empty body.
        switch (tab) {
            case "Conexão": connection(); break;
            case "Live": live(); break;
            case "Moving": moving(); break;
            case "FX": fx(); break;
            case "Liz Luz": autoPage(); break;
            case "Timeline": timeline(); break;
            case "DMX": desk(); break;
            case "Palco": stage(); break;
        }
        // Runs last so the new controls start in the right enabled state.
        enable();
    }

    /**
     * Common look for the IP and PIN fields.
     */
    void styleField(EditText field) {
        field.setTextColor(INK); field.setHintTextColor(MUTED); field.setTextSize(16);
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        field.setBackground(surface(PANEL, 10, 0xff33475e));
    }

    /**
     * Creates new ip and key fields on each render of this page; the Conectar and Desconectar
     * actions read these fields.
     */
    void connection() {
        title("Conexão Wi-Fi");
        note("Ative REMOTE Wi-Fi no AcmeLumen Windows. Use a mesma rede privada.");
        ip = new EditText(this); ip.setSingleLine(); ip.setText(host);
        ip.setHint("IPv4 do computador"); styleField(ip); body.addView(ip);
        key = new EditText(this); key.setSingleLine();
        // Numeric password input with a 6-character limit matches the PIN pattern that send
        // checks.
        key.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        key.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        key.setText(secret); key.setHint("PIN de 6 números"); styleField(key); body.addView(key);
        addButton(body, "Conectar", 0xff174b70, () -> {
            // A tap while a request is running is ignored instead of changing host under it.
            if (busy) return;
            host = ip.getText().toString().trim();
            secret = key.getText().toString().trim().toUpperCase(Locale.ROOT);
            // A successful reply to this status sets connected and, on first pairing, opens the
            // DMX page.
            send(obj("status"), true);
        }, false, false);
        addButton(body, "Desconectar", PANEL, () -> {
            if (busy) return;
            // Drops the session locally only; nothing is sent to the computer, and the saved IP
            // stays.
            connected = false; secret = ""; key.setText(""); state = new JSONObject(); updateHeader(); render();
        }, false, false);
        note("O PIN não é salvo no celular. A porta TCP é 8765. Não exponha à internet.");
    }

    /**
     * Callback for a spinner pick.
     */
    interface TextAction { void accept(String value); }

    /**
     * Adds a caption and a spinner to body and calls action only when the user picks a value
     * different from the one shown. An empty list shows a notice and no spinner.
     */
    void choose(String title, final ArrayList<String> values, String selected,
                final TextAction action) {
        note(title);
        if (values.isEmpty()) { note("Nenhum item disponível"); return; }
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, values);
        spinner.setAdapter(adapter);
        final String[] latest = new String[1];
        // A selected value that is not in the list falls back to the first entry; for example, an
        // empty preset name selects item 0.
        int selectedIndex = Math.max(0, values.indexOf(selected));
        spinner.setSelection(selectedIndex); latest[0] = values.get(selectedIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String value = values.get(position);
                // Spinners report their initial selection after layout; comparing with latest
                // keeps that from resending the current value, and re-picking the same item is
                // ignored too.
                if (!value.equals(latest[0])) { latest[0] = value; action.accept(value); }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        body.addView(spinner); controls.add(spinner);
    }

    boolean matches(JSONObject fixture) {
        JSONArray groups = fixture.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) if (group.equals(groups.optString(i))) return true;
            return false;
        }
        return group.equals("Todos") || group.equalsIgnoreCase(fixture.optString("group"))
                || fixture.optString("profile").toLowerCase(Locale.ROOT)
                .startsWith(group.toLowerCase(Locale.ROOT));
    }

    void targets(boolean allowIndividual) {
        // Changing group clears the fixture choice, since the old fixture may not belong to the
        // new group.
        choose("Grupo de aparelhos", strings("groups"), group, value -> {
            group = value; fixture = ""; render();
        });
        if (!allowIndividual) return;
        // labels and ids are parallel lists; index 0 is the whole-group entry with id "".
        ArrayList<String> labels = new ArrayList<>(); ArrayList<String> ids = new ArrayList<>();
        labels.add("Grupo inteiro"); ids.add("");
        JSONArray patch = array("patch");
        for (int i = 0; i < patch.length(); i++) {
            JSONObject fixture = patch.optJSONObject(i);
            if (fixture != null && matches(fixture)) {
                labels.add(fixture.optInt("address") + " • " + fixture.optString("name"));
                ids.add(fixture.optString("id"));
            }
        }
        // A fixture id that is not in the filtered list, including "", resolves to index 0, the
        // whole group.
        int selected = Math.max(0, ids.indexOf(fixture));
        choose("Seleção", labels, labels.get(selected), value -> {
            // The chosen label is mapped back to its id by position; if two fixtures share the
            // same address and name, the first one's id is taken.
            fixture = ids.get(labels.indexOf(value)); render();
        });
    }

    /**
     * Returns the value of the first fixture in the current selection that has the role, reading
     * values at the same index as roles: roles ["dimmer","red"] with values [200,40] gives 40 for
     * "red". Returns -1 when no selected fixture carries the role.
     */
    int roleValue(String role) {
        JSONArray patch = array("patch");
        for (int i = 0; i < patch.length(); i++) {
            JSONObject item = patch.optJSONObject(i);
            if (item == null || !matches(item)) continue;
            if (!fixture.isEmpty() && !fixture.equals(item.optString("id"))) continue;
            JSONArray roles = item.optJSONArray("roles"), values = item.optJSONArray("values");
            if (roles == null || values == null) continue;
            for (int j = 0; j < roles.length(); j++)
                if (role.equals(roles.optString(j))) return values.optInt(j);
        }
        return -1;
    }

    /**
     * Callback that receives a released slider or fader level.
     */
    interface ValueAction { void accept(int value); }

    /**
     * The number label follows the thumb while dragging, but action runs once on release, so each
     * drag sends a single command. The bar's floor is 0, so callers that need a higher minimum
     * clamp the released value themselves.
     */
    void slider(String name, int max, int value, final ValueAction action) {
        LinearLayout row = horizontal();
        TextView left = label(name, 14, INK), right = label("" + value, 14, CYAN);
        row.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); row.addView(right); body.addView(row);
        SeekBar bar = new SeekBar(this); bar.setMax(max);
        // Clamped so out-of-range state values still place the thumb at one end.
        bar.setProgress(Math.max(0, Math.min(max, value))); bar.setProgressTintList(ColorStateList.valueOf(CYAN));
        bar.setThumbTintList(ColorStateList.valueOf(CYAN)); body.addView(bar); controls.add(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean f) { right.setText("" + p); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) { action.accept(s.getProgress()); }
        });
    }

    /**
     * Hides the slider when no selected fixture has the role and the computer reports protocol 2
     * or later; otherwise a missing role shows at 0. Released values go through target, so they
     * follow the group and fixture selection.
     */
    void role(String name, final String role) {
        int current = roleValue(role);
        if (current < 0 && state.optInt("protocol") >= 2) return;
        slider(name, 255, Math.max(0, current), v -> command(target("attribute", "role", role, "value", v)));
    }

    void live() {
        title("Operação ao vivo");
        LinearLayout buttons = horizontal(); body.addView(buttons);
        // Play and Stop are weighted so they split the row.
        addButton(buttons, "▶ Play", 0xff176b51, () -> command(obj("play")), true, true);
        addButton(buttons, "■ Stop", PANEL, () -> command(obj("stop")), true, true);
        targets(true);
        note("Ajustes manuais param a timeline e o automático. Faders enviam ao soltar.");
        title("Paleta RGBW");
        // names and rgb are parallel; each inner array holds red, green, blue and white in 0–255.
        String[] names = {"Vermelho", "Verde", "Azul", "Branco", "Ciano", "Roxo", "Âmbar", "Preto"};
        int[][] rgb = {{255, 0, 0, 0}, {0, 255, 0, 0}, {0, 0, 255, 0}, {255, 255, 255, 255},
                {0, 255, 255, 0}, {170, 0, 255, 0}, {255, 170, 0, 0}, {0, 0, 0, 0}};
        // Two buttons per row; the inner loop reads index i + 1, so the colour count must stay
        // even.
        for (int i = 0; i < names.length; i += 2) {
            LinearLayout row = horizontal(); body.addView(row);
            for (int j = i; j < i + 2; j++) {
                final int[] v = rgb[j];
                // The button shows the colour's RGB at two thirds intensity, ignoring white, so
                // amber (255,170,0) paints as (170,113,0).
                int color = Color.rgb(v[0] * 2 / 3, v[1] * 2 / 3, v[2] * 2 / 3);
                addButton(row, names[j], color, () -> command(
                        target("color", "r", v[0], "g", v[1], "b", v[2], "w", v[3])), true, true);
            }
        }
        // Each row appears only where role finds the attribute or tolerates its absence, so the
        // list shrinks to what the selected fixtures support.
        title("Atributos"); role("Dimmer", "dimmer"); role("Vermelho", "red");
        role("Verde", "green"); role("Azul", "blue"); role("Branco", "white");
        role("Âmbar", "amber"); role("UV", "uv"); role("Shutter", "shutter");
        role("Roda de cor", "colorWheel"); role("Gobo", "gobo"); role("Prisma", "prism");
        button("Atualizar valores", () -> send(obj("status"), true));
    }

    /**
     * Movement page; the pad and role sliders follow the current target, while the motion settings
     * sliders are sent with obj and carry no group or fixture.
     */
    void moving() {
        title("Movimento / PAD XY");
        targets(true);
        Pad pad = new Pad(); body.addView(pad, new LinearLayout.LayoutParams(MATCH_PARENT, dp(230)));
        // Registered in controls, so the pad is disabled and ignores touches while disconnected or
        // busy.
        controls.add(pad);
        note("Toque ou arraste; envia PAN/TILT juntos ao soltar. Usa a calibração do PC.");
        role("PAN", "pan"); role("TILT", "tilt"); role("Velocidade DMX", "moveSpeed");
        title("Movimentos automáticos (grupo inteiro)");
        // "Parado" is placed first so the spinner can also select no motion.
        ArrayList<String> motions = strings("motions"); motions.add(0, "Parado");
        choose("Padrão", motions, state.optString("motion", "Parado"),
                value -> command(target("motion", "name", value)));
        button("Parar movimento", () -> command(target("motion", "name", "Parado")));
        // Cycle is edited in tenths of a second: a state of 8 s shows as 80, and releasing at 3
        // sends max(5,3)/10 = 0.5 s. Each of the three sliders resends all motion settings, taking
        // the other two from the last reply.
        slider("Ciclo × 0,1 s", 400, (int) (state.optDouble("cycle", 8) * 10),
                v -> motionSettings(Math.max(5, v) / 10.0, state.optDouble("amplitude", 70),
                        state.optDouble("phase", 45)));
        slider("Amplitude %", 100, state.optInt("amplitude", 70),
                v -> motionSettings(state.optDouble("cycle", 8), v, state.optDouble("phase", 45)));
        slider("Defasagem °", 180, state.optInt("phase", 45),
                v -> motionSettings(state.optDouble("cycle", 8), state.optDouble("amplitude", 70), v));
    }

    void motionSettings(double cycle, double amplitude, double phase) {
        command(obj("motionSettings", "cycle", cycle, "amplitude", amplitude, "phase", phase));
    }

    /**
     * Effects page; every button and role slider here is routed through target.
     */
    void fx() {
        title("Efeitos / Atomic");
        targets(true);
        note("Efeitos Live atuam no grupo inteiro. Atributos DMX respeitam a seleção individual.");
        String[] effects = {"Pulse", "Chase", "Blinder", "Strobo", "Nenhum"};
        // Each effect button sends its caption as the name, with the current target attached.
        for (String effect : effects) button(effect, () -> command(target("effect", "name", effect)));
        title("RGB segmentado"); role("Modo RGB", "modeRGB"); role("Velocidade RGB", "speedRGB");
        role("Strobo RGB", "strobeRGB"); title("Branco segmentado");
        role("Modo branco", "modeWhite"); role("Velocidade branco", "speedWhite");
        role("Strobo branco", "strobeWhite"); role("Strobo geral", "strobe");
        role("Macro", "macro"); role("Velocidade efeito", "effectSpeed");
        title("Anel LED"); role("Dimmer anel", "ringDimmer"); role("Modo anel", "ringMode");
        role("Efeito anel", "ringEffect"); role("Cor anel", "ringColor");
    }

    /**
     * Auto-show commands here use obj, so they carry no group or fixture.
     */
    void autoPage() {
        title("Liz Luz / Auto show");
        LinearLayout row = horizontal(); body.addView(row);
        addButton(row, "Ativar", 0xff176b51, () -> command(obj("auto", "on", true)), true, true);
        addButton(row, "Parar", PANEL, () -> command(obj("auto", "on", false)), true, true);
        choose("Estilo musical", strings("presets"), state.optString("preset"),
                v -> command(obj("autoPreset", "name", v)));
        choose("Paleta automática", strings("palettes"), state.optString("palette"),
                v -> command(obj("autoPalette", "name", v)));
        // Shows the audio BPM only when the reply says audio input is active.
        note(state.optBoolean("audioActive")
                ? "Time Code Audio ativo • " + state.optInt("audioBpm") + " BPM"
                : "Time Code Audio desligado");
        // Released values below 40 are raised to 40 before sending, and the bar caps them at 200.
        slider("BPM (40–200)", 200, state.optInt("bpm", 120),
                v -> command(obj("autoSettings", "name", "bpm", "value", Math.max(40, v))));
        button("TAP BPM", () -> command(obj("tap")));
        slider("Master %", 100, state.optInt("master", 80),
                v -> command(obj("autoSettings", "name", "master", "value", v)));
        slider("Amplitude %", 100, state.optInt("autoAmplitude", 70),
                v -> command(obj("autoSettings", "name", "amplitude", "value", v)));
        slider("Fade %", 100, state.optInt("fade", 35),
                v -> command(obj("autoSettings", "name", "fade", "value", v)));
        note("A captura de áudio e o Time Code usam a entrada configurada no PC.");
    }

    /**
     * Timeline page; its transport and seek commands also use obj without a target.
     */
    void timeline() {
        title("Timeline / CUEs");
        // Switching the active timeline goes through a confirmation dialog.
        choose("Timeline ativa", strings("decks"), state.optString("deck"), value ->
                confirm("Trocar timeline para " + value + "?", () -> command(obj("deck", "name", value))));
        LinearLayout row = horizontal(); body.addView(row);
        addButton(row, "▶ Play", 0xff176b51, () -> command(obj("play")), true, true);
        addButton(row, "■ Stop", PANEL, () -> command(obj("stop")), true, true);
        // The caption shows the loop flag from the last reply, and the command sends its opposite.
        button("Loop: " + (state.optBoolean("loop") ? "ON" : "OFF"),
                () -> command(obj("loop", "on", !state.optBoolean("loop"))));
        // Position in whole seconds; the maximum is the duration rounded up with a floor of 1, so
        // 12.3 s gives 13 and an empty timeline still gives a usable bar.
        slider("Posição (segundos; parado)", Math.max(1,
                (int) Math.ceil(state.optDouble("duration", 0))), state.optInt("position", 0),
                v -> command(obj("seek", "value", v)));
        button("● Gravar CUE", () -> confirm("Gravar a saída atual na timeline?",
                () -> command(obj("cue"))));
        if (state.optBoolean("recording"))
            button("Parar Audio REC", () -> confirm("Encerrar gravação?", () -> command(obj("recStop"))));
        title("Cenas gravadas"); JSONArray cues = array("cues");
        for (int i = 0; i < cues.length(); i++) {
            JSONObject cue = cues.optJSONObject(i);
            // The start time is zero-padded to six characters with one decimal, so 12.5 prints as
            // "0012.5" and the list lines up; tapping seeks to that exact start.
            if (cue != null) button(String.format(Locale.ROOT, "%06.1fs  •  %s",
                    cue.optDouble("start"), cue.optString("name")),
                    () -> command(obj("seek", "value", cue.optDouble("start"))));
        }
        note("Lista de até 200 CUEs. Edição detalhada de blocos no PC.");
    }

    void stage() {
        title("Palco / visualização 2D");
        note("Vista frontal simplificada dos aparelhos e cores RGBW. Não simula feixes nem substitui o 3D do PC.");
        // Poll replies repaint this view in place instead of rebuilding it.
        body.addView(new StageView(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(340)));
    }

    /**
     * Copies the desk selection, in insertion order, into the ids array that desk commands send.
     */
    JSONArray deskIds() {
        JSONArray ids = new JSONArray();
        for (String id : deskSelected) ids.put(id);
        return ids;
    }

    /**
     * Returns the selected patch entries in patch order, not selection order.
     */
    ArrayList<JSONObject> deskFixtures() {
        ArrayList<JSONObject> list = new ArrayList<>();
        JSONArray patch = array("patch");
        for (int i = 0; i < patch.length(); i++) {
            JSONObject f = patch.optJSONObject(i);
            if (f != null && deskSelected.contains(f.optString("id"))) list.add(f);
        }
        return list;
    }

    /**
     * Two-axis touch pad that keeps x and y as fractions of its size, starting at the centre. The
     * desk variant sends deskXY to the selected ids; the other sends xy through target.
     */
    class Pad extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float x = .5f, y = .5f;
        final boolean desk;
        Pad() { this(false); }
        Pad(boolean isDesk) { super(MainActivity.this); desk = isDesk; setContentDescription("Controle PAN e TILT"); }
        /**
         * Draws the crosshair at the last touched point, not at a position read from state.
         */
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            p.setColor(0xff0a1423); c.drawRoundRect(0, 0, w, h, dp(12), dp(12), p);
            p.setColor(0xff435568); p.setStrokeWidth(dp(1));
            // Three lines each way split the pad into a 4 × 4 grid.
            for (int i = 1; i < 4; i++) { c.drawLine(i * w / 4, 0, i * w / 4, h, p); c.drawLine(0, i * h / 4, w, i * h / 4, p); }
            p.setColor(0xff245779); c.drawLine(x * w, 0, x * w, h, p); c.drawLine(0, y * h, w, y * h, p);
            p.setColor(CYAN); c.drawCircle(x * w, y * h, dp(8), p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1)); c.drawCircle(x * w, y * h, dp(13), p);
            p.setStyle(Paint.Style.FILL); p.setTextSize(dp(13)); c.drawText("PAN →  /  TILT ↑", dp(8), dp(18), p);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // A disabled pad returns false so the touch passes on.
            if (!isEnabled()) return false; int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_UP) {
                // Keeps the scroll parent from intercepting while dragging, so vertical moves
                // steer the pad instead of scrolling, and releases it on lift.
                getParent().requestDisallowInterceptTouchEvent(a != MotionEvent.ACTION_UP);
                x = Math.max(0, Math.min(1, e.getX() / getWidth()));
                y = Math.max(0, Math.min(1, e.getY() / getHeight())); invalidate();
                // Scales to 0–255 and flips y so the top edge is full tilt: a release 25% across
                // and 10% down sends x 64 and y round(229.5) = 230.
                if (a == MotionEvent.ACTION_UP) { performClick(); command(desk
                        ? obj("deskXY", "ids", deskIds(), "x", Math.round(x * 255), "y", Math.round((1 - y) * 255))
                        : target("xy", "x", Math.round(x * 255), "y", Math.round((1 - y) * 255))); }
                return true;
            }
            // Cancel is consumed without sending anything.
            return a == MotionEvent.ACTION_CANCEL;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
    }

    /**
     * Front view of the patch: positions are scaled into the view, and each fixture's colour is
     * mixed from its RGBW and dimmer values.
     */
    class StageView extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        StageView() { super(MainActivity.this); setContentDescription("Vista frontal do palco"); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(); p.setColor(PANEL);
            c.drawRoundRect(0, 0, w, h, dp(12), dp(12), p);
            // The scale starts at 2 across and 3 up so a small or empty rig is not stretched to
            // the edges; larger positions widen it.
            JSONArray patch = array("patch"); double maxX = 2, maxY = 3;
            for (int i = 0; i < patch.length(); i++) {
                JSONObject f = patch.optJSONObject(i); if (f == null) continue;
                maxX = Math.max(maxX, Math.abs(f.optDouble("x", 0)));
                maxY = Math.max(maxY, f.optDouble("y", 0));
            }
            for (int i = 0; i < patch.length(); i++) {
                // x = ±maxX maps to 10% and 90% of the width, and y from 0 to maxY maps from 85%
                // up to 15% of the height; x 1 with maxX 2 lands 70% across.
                JSONObject f = patch.optJSONObject(i); if (f == null) continue;
                // Fixtures without a position are laid out in rows of eight.
                float px = (float) (w * .5 + f.optDouble("x", -1.5 + (i % 8) * .43) / maxX * w * .4);
                float py = (float) (h * .85 - f.optDouble("y", 0) / maxY * h * .7);
                // Default-placed fixtures past the first eight are lifted by 26 dp per row of
                // eight, so index 9 sits one row above index 1.
                if (f.isNull("x")) py -= dp(26) * (i / 8);
                JSONArray roles = f.optJSONArray("roles"), vals = f.optJSONArray("values");
                int r = 0, g = 0, b = 0, wh = 0, dim = 255;
                // Colours take the highest value among repeated roles, while the last dimmer value
                // wins; with no dimmer role the level stays 255.
                if (roles != null && vals != null)
                    for (int j = 0; j < roles.length(); j++) {
                        int v = vals.optInt(j); String role = roles.optString(j);
                        if (role.equals("red")) r = Math.max(r, v);
                        else if (role.equals("green")) g = Math.max(g, v);
                        else if (role.equals("blue")) b = Math.max(b, v);
                        else if (role.equals("white")) wh = Math.max(wh, v);
                        else if (role.equals("dimmer")) dim = v;
                    }
                // A blackout flag in the reply draws every fixture dark.
                if (state.optBoolean("blackout")) dim = 0;
                // White is added into each channel and capped, then everything is scaled by the
                // dimmer: red 200 plus white 100 gives 255, and dimmer 128 turns that into 128.
                r = Math.min(255, r + wh); g = Math.min(255, g + wh); b = Math.min(255, b + wh);
                p.setColor(Color.rgb(r * dim / 255, g * dim / 255, b * dim / 255));
                c.drawCircle(px, py, dp(10), p);
                p.setColor(MUTED); p.setStyle(Paint.Style.STROKE); c.drawCircle(px, py, dp(10), p);
                p.setStyle(Paint.Style.FILL); p.setTextSize(dp(9));
                // Prints the DMX start address under each circle.
                c.drawText("" + f.optInt("address"), px - dp(7), py + dp(21), p);
            }
        }
    }

    /**
     * Builds the three-column DMX console: a fixture picker, an eight-fader mixer, and a panel for
     * CUE and PAN/TILT. Until connected, it shows only a link to the connection page.
     */
    void desk() {
        if (!connected) {
            note("Conecte ao computador para carregar o patch.");
            addButton(body, "Conexão", PANEL, () -> open("Conexão"), false, false); return;
        }
        JSONArray patch = array("patch"); HashSet<String> allIds = new HashSet<>();
        for (int i = 0; i < patch.length(); i++) {
            JSONObject f = patch.optJSONObject(i); if (f != null) allIds.add(f.optString("id"));
        }
        // Drops selected ids that are no longer in the patch, so counts and commands cover only
        // current fixtures.
        deskSelected.retainAll(allIds);
        LinearLayout page = body;
        deskWorkspace = horizontal(); deskWorkspace.setGravity(Gravity.TOP);
        // Starts at least 180 dp tall, or at the current scroll height; fitDesk corrects this once
        // layout has measured the scroll area.
        page.addView(deskWorkspace, new LinearLayout.LayoutParams(MATCH_PARENT,
                Math.max(dp(180), scroll.getHeight())));
        // Width 0 with weights 2.1, 5.8 and 2.4 gives the mixer about 56% of the row.
        LinearLayout scanner = deskColumn(deskWorkspace, 0, 2.1f, true);
        LinearLayout mixer = deskColumn(deskWorkspace, 0, 5.8f, false);
        LinearLayout cuePanel = deskColumn(deskWorkspace, 0, 2.4f, true);

        // title, note, button, choose and slider all write into body, so body is pointed at each
        // column in turn and must be set back to the page before render clears it again.
        body = scanner; section(body, "SCANNER / " + deskSelected.size() + " ATIVOS");
        LinearLayout selectors = horizontal(); body.addView(selectors);
        compactButton(selectors, "Todos", PANEL, () -> {
            // Changing the selection resets to the first bank because the fader list changes.
            deskSelected.addAll(allIds); deskBank = 0; render(); }, true);
        compactButton(selectors, "Limpar", PANEL, () -> {
            deskSelected.clear(); deskBank = 0; render(); }, true);
        compactButton(selectors, "↻", PANEL, () -> send(obj("status"), true), true);
        for (int i = 0; i < patch.length(); i++) {
            JSONObject fixture = patch.optJSONObject(i); if (fixture == null) continue;
            final String id = fixture.optString("id"); boolean selected = deskSelected.contains(id);
            // Tapping toggles the fixture: add returns false when the id is already selected, and
            // it is then removed.
            compactButton(body, (selected ? "✓ " : "") + fixture.optInt("address") + " • "
                            + fixture.optString("name"), selected ? 0xff174b70 : PANEL,
                    () -> { if (!deskSelected.add(id)) deskSelected.remove(id); deskBank = 0; render(); }, false);
        }

        body = mixer; LinearLayout modes = horizontal(); body.addView(modes);
        // The active mode is highlighted; switching mode also returns to bank 0.
        compactButton(modes, "DMX 512 • Atributos", !rawDesk ? 0xff174b70 : PANEL, () -> {
            rawDesk = false; deskBank = 0; render(); }, true);
        compactButton(modes, "Canal bruto", rawDesk ? 0xff174b70 : PANEL, () -> {
            rawDesk = true; deskBank = 0; render(); }, true);
        // Channels of the selected fixtures, grouped by role (fine pan/tilt only get a label).
        LinkedHashMap<String, ArrayList<Integer>> groups = new LinkedHashMap<>();
        HashMap<Integer, String> labels = new HashMap<>();
        // Role r sits at the fixture address plus r: address 10 with roles pan, panFine, tilt
        // gives channels 10, 11 and 12, and 11 only gets a label. Channels outside 1–512 and reset
        // roles are left out entirely.
        for (JSONObject fixture : deskFixtures()) {
            JSONArray roles = fixture.optJSONArray("roles"); if (roles == null) continue;
            for (int r = 0; r < roles.length(); r++) {
                String role = roles.optString(r);
                int channel = fixture.optInt("address") + r;
                if (channel < 1 || channel > 512 || role.equals("reset")) continue;
                labels.put(channel, role);
                if (role.equals("panFine") || role.equals("tiltFine")) continue;
                if (!groups.containsKey(role)) groups.put(role, new ArrayList<>());
                groups.get(role).add(channel);
            }
        }
        ArrayList<String> displayed = new ArrayList<>();
        // Raw mode lists all 512 channels, patched or not.
        if (rawDesk) for (int i = 1; i <= 512; i++) displayed.add("" + i);
        else {
            String[] order = {"dimmer", "red", "green", "blue", "white", "modeRGB", "speedRGB",
                    "strobeRGB", "modeWhite", "speedWhite", "strobeWhite", "pan", "tilt",
                    "moveSpeed", "shutter", "strobe", "macro", "effectSpeed", "colorWheel",
                    "gobo", "prism", "ringDimmer", "ringMode", "ringEffect", "ringColor"};
            // Known roles come first in a fixed console order, then any other roles in the order
            // they were found.
            for (String role : order) if (groups.containsKey(role)) displayed.add(role);
            for (String role : groups.keySet()) if (!displayed.contains(role)) displayed.add(role);
        }
        // Banks of eight faders, rounded up with a minimum of one: 11 roles need 2 banks, and raw
        // mode needs 64.
        int faderCount = 8, pages = Math.max(1, (displayed.size() + faderCount - 1) / faderCount);
        // Keeps the bank valid after the list shrinks, for example after deselecting fixtures.
        deskBank = Math.min(deskBank, pages - 1);
        LinearLayout navigation = horizontal(); body.addView(navigation);
        compactButton(navigation, "◀", PANEL, () -> { deskBank = Math.max(0, deskBank - 1); render(); }, true);
        final TextView pageLabel = label((deskBank + 1) + " / " + pages, 14, CYAN);
        navigation.addView(pageLabel);
        // Tapping the bank label opens a number prompt; the entry becomes a zero-based bank
        // clamped to the range, and empty or non-numeric input is ignored.
        pageLabel.setOnClickListener(v -> {
            EditText field = new EditText(MainActivity.this); field.setInputType(InputType.TYPE_CLASS_NUMBER);
            field.setText("" + (deskBank + 1));
            new AlertDialog.Builder(MainActivity.this).setTitle("Ir ao banco (1–" + pages + ")")
                    .setView(field).setPositiveButton("Ir", (d, w) -> {
                        try { deskBank = Math.max(0, Math.min(pages - 1,
                                Integer.parseInt(field.getText().toString()) - 1)); render(); }
                        catch (NumberFormatException ignored) {}
                    }).setNegativeButton("Cancelar", null).show();
        });
        compactButton(navigation, "▶", PANEL, () -> { deskBank = Math.min(pages - 1, deskBank + 1); render(); }, true);
        // Last DMX frame, overridden by the values of the selected fixtures.
        JSONArray currentValues = new JSONArray(); JSONArray liveDmx = array("dmx");
        // Indices missing from the reply read as 0, so the array always holds 512 values.
        for (int i = 0; i < 512; i++) currentValues.put(liveDmx.optInt(i));
        for (JSONObject fixture : deskFixtures()) {
            JSONArray values = fixture.optJSONArray("values"); if (values == null) continue;
            // Fixture value i sits at zero-based index address − 1 + i; indices outside 0–511 are
            // skipped.
            for (int i = 0; i < values.length(); i++) { int index = fixture.optInt("address") - 1 + i;
                if (index >= 0 && index < 512) try { currentValues.put(index, values.optInt(i)); } catch (JSONException ignored) {} }
        }
        LinearLayout strips = horizontal(); strips.setGravity(Gravity.TOP);
        body.addView(strips, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Only the current bank's slice is built: bank index 1 shows entries 8 to 15.
        for (int i = deskBank * faderCount; i < Math.min(displayed.size(), deskBank * faderCount + faderCount); i++) {
            String id = displayed.get(i);
            if (rawDesk) {
                int channel = Integer.parseInt(id);
                // Patched raw channels show their role on a second line, with line breaks in the
                // role caption flattened to spaces.
                String text = labels.containsKey(channel)
                        ? String.format(Locale.ROOT, "CH %03d", channel) + "\n" + deskLabel(labels.get(channel)).replace('\n', ' ')
                        : String.format(Locale.ROOT, "CH %03d", channel);
                int current = currentValues.optInt(channel - 1);
                // Unpatched raw channels get no action, which turns their fader into a disabled
                // display.
                deskFader(strips, text, current, labels.containsKey(channel)
                        ? value -> command(obj("deskRaw", "ids", deskIds(), "channel", channel, "value", value)) : null);
            } else {
                ArrayList<Integer> channels = groups.get(id);
                // A role fader shows the first channel's value and adds "*" when any other channel
                // in the group differs; moving it sends one value for the whole role.
                int current = currentValues.optInt(channels.get(0) - 1);
                boolean mixed = false;
                for (int channel : channels) if (currentValues.optInt(channel - 1) != current) mixed = true;
                deskFader(strips, deskLabel(id) + (mixed ? "*" : ""), current,
                        value -> command(obj("deskAttribute", "ids", deskIds(), "role", id, "value", value)));
            }
        }
        // Short banks are padded with disabled placeholder strips so fader widths stay equal.
        if (displayed.isEmpty()) {
            TextView empty = label("Selecione aparelhos à esquerda", 12, MUTED);
            strips.addView(empty, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else while (strips.getChildCount() < faderCount) deskFader(strips, "—", 0, null);

        body = cuePanel; compactButton(body, "● REC CUE", 0xffa92348, () -> {
            // Recording needs a selection; the message goes to the status line instead of a
            // dialog.
            if (deskSelected.isEmpty()) { status.setText("Selecione aparelhos antes de gravar."); return; }
            // Fade and hold are kept in tenths and sent as seconds, so 15 becomes 1.5.
            confirm("Gravar a cena completa na timeline " + deskDeck + "?",
                    () -> command(obj("deskCue", "ids", deskIds(), "deck", deskDeck,
                            "fade", deskFade / 10.0, "hold", deskHold / 10.0)));
        }, false);
        // The PAN/TILT pad and motion controls appear only when the selection includes both roles.
        if (groups.containsKey("pan") && groups.containsKey("tilt")) {
            section(body, "PAN / TILT"); Pad pad = new Pad(true);
            body.addView(pad, new LinearLayout.LayoutParams(MATCH_PARENT, dp(78))); controls.add(pad);
            ArrayList<String> motions = strings("motions"); motions.add(0, "Parado");
            choose("Movimento contínuo", motions, state.optString("motion", "Parado"),
                    value -> command(obj("deskMotion", "ids", deskIds(), "name", value)));
            button("Parar movimento", () -> command(obj("deskMotion", "ids", deskIds(), "name", "Parado")));
        }
        section(body, "DESTINO / TEMPO"); ArrayList<String> decks = strings("decks");
        // Falls back to the reply's active timeline when the remembered one is unset or gone.
        if (!decks.contains(deskDeck)) deskDeck = state.optString("deck");
        choose("Timeline de destino", decks, deskDeck, value -> { deskDeck = value; render(); });
        // These two sliders only store their value locally, and nothing is sent until REC CUE;
        // hold is kept at 0.1 s or more.
        slider("Fade × 0,1 s", 300, deskFade, value -> deskFade = value);
        slider("Hold × 0,1 s", 600, deskHold, value -> deskHold = Math.max(1, value));
        note("CUE grava a saída lógica completa, no final da timeline escolhida. Salve o show no PC.");
        // Opens the 512-channel grid in a dialog; it draws the dmx array from the state at drawing
        // time.
        button("Monitor dos 512 canais", () -> {
            LinearLayout view = vertical(); view.addView(new DmxView(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(320)));
            new AlertDialog.Builder(MainActivity.this).setTitle("Monitor DMX").setView(view)
                    .setPositiveButton("Fechar", null).show();
        });
        // Points body back at the page so render and later builders use it, then fits the new
        // workspace if the scroll area is already measured.
        body = page; fitDesk();
    }

    /**
     * Maps roles to fader captions; "\n" splits two-word captions over the two title lines, and
     * unknown roles show under their raw name.
     */
    String deskLabel(String role) {
        switch (role) { case "dimmer": return "Dimmer"; case "red": return "Red"; case "green": return "Green";
            case "blue": return "Blue"; case "white": return "White"; case "modeRGB": return "Effect\nRGB";
            case "speedRGB": return "Speed\nRGB"; case "strobeRGB": return "Strobe\nRGB";
            case "modeWhite": return "Effect\nWhite"; case "speedWhite": return "Speed\nWhite";
            case "strobeWhite": return "Strobe\nWhite"; case "moveSpeed": return "Move\nSpeed";
            case "effectSpeed": return "FX\nSpeed"; case "colorWheel": return "Color\nWheel";
            case "ringDimmer": return "Ring\nDimmer"; case "ringMode": return "Ring\nMode";
            case "ringEffect": return "Ring\nEffect"; case "ringColor": return "Ring\nColor";
            case "panFine": return "Pan Fine"; case "tiltFine": return "Tilt Fine";
            case "pan": return "Pan"; case "tilt": return "Tilt"; case "shutter": return "Shutter";
            case "strobe": return "Strobe"; case "macro": return "Macro"; case "gobo": return "Gobo";
            case "prism": return "Prism"; default: return role; }
    }

    /**
     * Adds one vertical strip with a caption, a three-digit readout and a drawn fader. A null
     * action gives a permanently disabled strip outside controls; otherwise the fader joins
     * controls and sends its level on release.
     */
    void deskFader(LinearLayout row, final String name, int value, final ValueAction action) {
        LinearLayout strip = vertical(); strip.setGravity(Gravity.CENTER_HORIZONTAL);
        int color = accent(name);
        strip.setBackground(surface(0xff172335, 8, 0xff293b51));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        params.setMargins(dp(1), 0, dp(1), 0); row.addView(strip, params);
        final TextView title = label(name, 10, color); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        // Shrinks the label so each line fits the strip width.
        title.setTextSize(9f); title.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Reacts only to width changes; setTextSize triggers another layout, and without this
            // check the listener could keep firing.
            if (r - l == or - ol) return;
            // Converts the current pixel size to sp, scales it by available width over measured
            // width for each line, and keeps the smallest result; an 80 px line in a 60 px strip
            // at 9 sp gives 6.75, raised to the 7 sp floor.
            float size = 9f, width = Math.max(1, r - l - dp(2));
            for (String line : name.split("\n")) {
                float measured = title.getPaint().measureText(line);
                if (measured > 0) size = Math.min(size, title.getTextSize() / getResources().getDisplayMetrics().scaledDensity * width / measured);
            }
            title.setTextSize(Math.max(7f, size));
        });
        strip.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));
        // Zero-padded readout, so 7 shows as "007" and the width stays steady.
        final TextView number = label(String.format(Locale.ROOT, "%03d", value), 15, color);
        number.setTypeface(Typeface.MONOSPACE); strip.addView(number);
        View fader = new View(MainActivity.this) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            private int level = value;
            @Override protected void onDraw(Canvas c) {
                // The track runs 12 dp in from the top and bottom edges; a level of 255 puts the
                // cap at the top.
                float x = getWidth() / 2f, top = dp(12), bottom = Math.max(top, getHeight() - dp(12));
                p.setColor(0xff080d15); p.setStrokeWidth(dp(7)); p.setStrokeCap(Paint.Cap.ROUND);
                c.drawLine(x, top, x, bottom, p); p.setStrokeCap(Paint.Cap.BUTT);
                p.setColor(0xff637184); p.setStrokeWidth(dp(1));
                // Nine tick pairs split the track into eighths.
                for (int i = 0; i <= 8; i++) { float y = top + (bottom - top) * i / 8f;
                    c.drawLine(x - dp(11), y, x - dp(6), y, p); c.drawLine(x + dp(6), y, x + dp(11), y, p); }
                float y = bottom - (bottom - top) * level / 255f;
                // The coloured fill shows only when the fader is enabled and has an action;
                // otherwise it is grey.
                p.setColor(isEnabled() && action != null ? color : 0xff526073);
                p.setStrokeWidth(dp(4)); c.drawLine(x, y, x, bottom, p);
                float half = Math.min(dp(13), getWidth() * .39f);
                p.setColor(0xff080d15);
                c.drawRoundRect(x - half - 1, y - dp(8), x + half + 1, y + dp(8), dp(4), dp(4), p);
                p.setColor(isEnabled() && action != null ? 0xffdbe7f6 : 0xff59636d);
                c.drawRoundRect(x - half, y - dp(7), x + half, y + dp(7), dp(3), dp(3), p);
                p.setColor(color); p.setStrokeWidth(dp(2));
                c.drawLine(x - half + dp(3), y, x + half - dp(3), y, p);
            }
            @Override public boolean onTouchEvent(MotionEvent e) {
                if (action == null || !isEnabled()) return false; int a = e.getActionMasked();
                if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_UP) {
                    getParent().requestDisallowInterceptTouchEvent(a != MotionEvent.ACTION_UP);
                    // Reverses the drawing mapping: with height 300 px and 12 dp = 24 px, a touch
                    // at y 150 gives (300 − 24 − 150) × 255 / 252 = 127.5, rounded to 128. Touches
                    // beyond the track clamp to 0 or 255.
                    level = Math.max(0, Math.min(255, Math.round((getHeight() - dp(12) - e.getY()) * 255f / Math.max(1, getHeight() - dp(24)))));
                    number.setText(String.format(Locale.ROOT, "%03d", level)); invalidate();
                    // The readout and drawing follow the finger, and the command goes out once, on
                    // release.
                    if (a == MotionEvent.ACTION_UP) { performClick(); action.accept(level); } return true;
                }
                // Cancel hands scrolling back to the parent and is consumed.
                if (a == MotionEvent.ACTION_CANCEL) getParent().requestDisallowInterceptTouchEvent(false); return a == MotionEvent.ACTION_CANCEL;
            }
            @Override public boolean performClick() { super.performClick(); return true; }
        };
        fader.setContentDescription(name); strip.addView(fader, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        if (action != null) controls.add(fader); else fader.setEnabled(false);
    }

    void oldMonitor() {
        title("Universo 1 / Monitor DMX");
        note("Leitura da saída lógica; não confirma recepção física nos aparelhos.");
        body.addView(new DmxView(), new LinearLayout.LayoutParams(MATCH_PARENT, dp(320)));
        title("Patch / aparelhos"); JSONArray patch = array("patch");
        for (int i = 0; i < patch.length(); i++) {
            JSONObject item = patch.optJSONObject(i); if (item == null) continue;
            note(String.format(Locale.ROOT, "%03d  •  %s  |  %s", item.optInt("address"),
                    item.optString("name"), item.optString("profile")));
        }
        button("Atualizar patch", () -> send(obj("status"), true));
    }

    /**
     * Grid of 16 columns by 32 rows covering all 512 channels, each cell brightening toward light
     * blue as its value rises: 0 gives (25,35,48) and 255 gives (88,162,239). Channel i + 1 sits
     * at column i % 16 and row i / 16.
     */
    class DmxView extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        DmxView() { super(MainActivity.this); setContentDescription("Monitor dos 512 canais DMX"); }
        @Override protected void onDraw(Canvas c) {
            JSONArray live = array("dmx");
            float cell = getWidth() / 16f, row = getHeight() / 32f;
            for (int i = 0; i < 512; i++) {
                int v = live.optInt(i);
                p.setColor(Color.rgb(25 + v / 4, 35 + v / 2, 48 + v * 3 / 4));
                float x = (i % 16) * cell, y = (i / 16) * row;
                c.drawRect(x + 1, y + 1, x + cell - 1, y + row - 1, p);
                // The number size follows the smaller of cell width and row height, so labels fit
                // in either orientation.
                p.setColor(INK); p.setTextSize(Math.min(cell / 4f, row * .65f));
                c.drawText("" + (i + 1), x + 2, y + row * .73f, p);
            }
        }
    }

    /**
     * Shows the registered user or, failing that, the host; the mode reads PLAY before LIZ LUZ
     * before MANUAL when several flags are set.
     */
    void updateHeader() {
        status.setText(connected ? "● Conectado • " + state.optString("registeredUser", host) : "● Desconectado");
        status.setTextColor(connected ? CYAN : MUTED);
        summary.setText(connected ? state.optInt("fixtures") + " aparelhos | "
                + (state.optBoolean("playing") ? "PLAY" : state.optBoolean("auto") ? "LIZ LUZ" : "MANUAL")
                + " | " + state.optString("usb") : "Conecte ao computador para operar");
        // The caption flips with the blackout flag in the last reply.
        blackout.setText(state.optBoolean("blackout") ? "RESTAURAR" : "BLACKOUT");
    }

    /**
     * A single queued command that is sent once the running background request finishes; a newer
     * one replaces it.
     */
    JSONObject pending;
    /**
     * Zero-based fader bank in the desk mixer.
     */
    int deskBank = 0;
    boolean rawDesk = false;
    /**
     * Selected fixture ids in tap order, kept across renders and pruned against the patch in desk.
     */
    final LinkedHashSet<String> deskSelected = new LinkedHashSet<>();
    /**
     * deskFade and deskHold are in tenths of a second, so hold starts at 1 s.
     */
    String deskDeck = ""; int deskFade = 0, deskHold = 10;
    /**
     * Set only while the desk page is built; render clears it so fitDesk leaves discarded views
     * alone.
     */
    LinearLayout deskWorkspace;

    // Sends one JSON line per connection and applies the single JSON line returned by the PC.
    void send(final JSONObject command, final boolean redraw) {
        // While a background refresh is running, a user command with redraw is kept as pending and
        // sent afterwards; during a user request, or for another background call, the new command
        // is dropped.
        if (busy) {
            if (redraw && refreshing) {
                pending = command;
            } return;
        }
        if (!host.matches("[0-9.]{7,15}") || !secret.matches("[0-9]{6}")) {
            status.setText("Informe IPv4 e PIN de 6 números"); return;
        }
        // The PIN travels inside every command, and this also adds it to the caller's object.
        try { command.put("key", secret); } catch (JSONException e) { return; }
        // Only user requests lock the controls right away; background polls leave them as they
        // are.
        busy = true; refreshing = !redraw; if (redraw) enable();
        // Captured so the worker connects to the host that was just validated.
        final String address = host;
        worker.execute(() -> {
            try (Socket socket = new Socket()) {
                // The connection attempt gives up after 2.5 s and each read after 4 s; both lead
                // to the failure branch.
                socket.connect(new InetSocketAddress(address, 8765), 2500);
                socket.setSoTimeout(4000);
                socket.getOutputStream().write((command.toString() + '\n').getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), StandardCharsets.UTF_8));
                // The reply is a single line; end of stream before it counts as a failure.
                String line = reader.readLine(); if (line == null) throw new IOException("Sem resposta");
                JSONObject result = new JSONObject(line);
                runOnUiThread(() -> {
                    // Clears the busy flags before any branch, so every outcome unlocks the UI.
                    if (isDestroyed()) return; busy = false; refreshing = false;
                    if (!result.optBoolean("ok")) {
                        status.setText(result.optString("error"));
                        // PIN rejections drop the session and any queued command; other errors
                        // keep connected and only show the message.
                        if (result.optString("error").contains("PIN inválido")
                                || result.optString("error").contains("PIN temporariamente bloqueado")) {
                            connected = false; pending = null;
                        }
                        enable(); return;
                    }
                    // The whole reply becomes the new state, and the working IP is saved for the
                    // next launch.
                    boolean firstPair = !connected; connected = true; state = result;
                    getPreferences(MODE_PRIVATE).edit().putString("ip", address).apply();
                    if (!strings("groups").contains(group)) { group = "Todos"; fixture = ""; }
                    updateHeader();
                    // After pairing, user requests rebuild the page and restore the scroll offset
                    // once layout has run, while background replies on the stage tab only repaint
                    // its canvases.
                    if (firstPair) {
                        // A computer reporting protocol below 5 is refused on first pairing;
                        // connected goes back to false, so the next status starts pairing again.
                        if (result.optInt("protocol") < 5) {
                            status.setText("Atualize o Windows para 2.6.4"); connected = false;
                            enable(); return;
                        }
                        // The first successful pairing jumps straight to the DMX desk.
                        open("DMX");
                    }
                    else if (redraw) { int y = scroll.getScrollY(); render(); scroll.post(() -> scroll.scrollTo(0, y)); }
                    else if (tab.equals("Palco")) for (int i = 0; i < body.getChildCount(); i++)
                        if (body.getChildAt(i) instanceof DmxView || body.getChildAt(i) instanceof StageView)
                            body.getChildAt(i).invalidate();
                    // Re-enables the controls and then sends the queued command, which goes out
                    // because busy is already clear.
                    enable(); if (pending != null) { JSONObject next = pending; pending = null; send(next, true); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Any failure, whether a timeout, a refused connection or an unparseable
                    // reply, marks the session disconnected and discards the queued command.
                    if (isDestroyed()) return; busy = false; refreshing = false; pending = null;
                    connected = false; updateHeader(); status.setText("Falha: " + e.getMessage()); enable();
                });
            }
        });
    }
}
