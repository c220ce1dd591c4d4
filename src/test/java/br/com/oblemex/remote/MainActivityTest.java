/*
 * Drives MainActivity through Robolectric as a user would: it taps buttons, spinners, seek bars
 * and touch views, finding each by its visible text or content description, while a ConsoleStandIn
 * on loopback port 8765 answers the app's requests. Each test gets a fresh console and activity.
 * Results are read either from the app's views and fields or from the console's own state through
 * value and patched. Every helper that acts ends in settle, so assertions only see commands whose
 * replies have been applied, and request lets a test change the console directly, as another
 * client would.
 */
package br.com.oblemex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import console.ConsoleStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Works MainActivity as a user does, against the console stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Six digits, the only PIN length the app accepts; connectErrorPaths shows a five-digit PIN
     * refused before any request.
     */
    static final String PIN = "246810";
    ConsoleStandIn console;
    MainActivity app;

    @Before public void start() throws Exception {
        // The console binds port 8765 in its constructor, so each test starts against one in its
        // initial state: five fixtures, Show 1 active, recording on.
        console = new ConsoleStandIn(PIN);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Closing frees port 8765, which the next test's console binds again.
     */
    @After public void stop() throws Exception { console.close(); }

    // --- the jobs of ../shared/JOBS.md, one test each ---

    @Test public void startsOnConnectionPageDisconnected() throws Exception {
        assertEquals("Conexão", app.tab);
        assertNotNull(view(Button.class, "Conectar"));
        assertEquals("● Desconectado", app.status.getText().toString());
        assertEquals(8, app.nav.getChildCount());
    }

    @Test public void connectShowsTheConsoleAndOpensTheDesk() throws Exception {
        connect("127.0.0.1", PIN);
        assertTrue(app.connected);
        // The status line carries the console's registeredUser, and the summary joins the fixture
        // count, MANUAL while neither playback nor the auto show is on, and the usb name.
        assertEquals("● Conectado • Operador (stand-in)", app.status.getText().toString());
        assertEquals("5 aparelhos | MANUAL | USB DMX (stand-in)", app.summary.getText().toString());
        // A successful connect stores the IP in the activity's private preferences under "ip".
        assertEquals("127.0.0.1", app.getPreferences(Context.MODE_PRIVATE).getString("ip", ""));
        assertEquals("DMX", app.tab);
    }

    @Test public void disconnectForgetsPinAndState() throws Exception {
        connect("127.0.0.1", PIN);
        // Desconectar lives on the connection page, so the test goes back there first.
        click("Conexão"); click("Desconectar");
        assertFalse(app.connected);
        assertEquals("", app.secret); assertEquals("", app.key.getText().toString());
        assertEquals(0, app.state.length());
        assertEquals("● Desconectado", app.status.getText().toString());
    }

    @Test public void statusLineRefreshesAndBlackoutToggles() throws Exception {
        connect("127.0.0.1", PIN);
        // Starts playback behind the app's back; the summary only changes once the status line is
        // tapped to refresh.
        console.answer(request("play"));
        app.status.performClick(); settle();
        assertEquals("5 aparelhos | PLAY | USB DMX (stand-in)", app.summary.getText().toString());
        click("BLACKOUT");
        assertTrue(console.state().getBoolean("blackout")); assertEquals("RESTAURAR", app.blackout.getText().toString());
        // Turning blackout on needs no confirmation, but restoring asks first.
        click("RESTAURAR"); answerDialog(true);
        assertFalse(console.state().getBoolean("blackout")); assertEquals("BLACKOUT", app.blackout.getText().toString());
    }

    @Test public void livePlaysAndSetsColourAndAttributesOfTheSelection() throws Exception {
        connect("127.0.0.1", PIN); click("Live");
        click("▶ Play"); assertTrue(console.state().getBoolean("playing"));
        click("■ Stop"); assertFalse(console.state().getBoolean("playing"));
        pick("Grupo de aparelhos", "PARs");
        // Choosing PARs limits the sliders to PAR roles: that profile has a dimmer but no gobo.
        assertNotNull(label("Dimmer")); assertNull(label("Gobo"));
        pick("Seleção", "6 • PAR RGBW 2");
        click("Vermelho");
        // Only par2 is selected, so par1 keeps red 0.
        assertEquals(255, value("par2", "red")); assertEquals(0, value("par1", "red"));
        slide("Dimmer", 100);
        // par1 keeps the dimmer of 255 that every fixture starts with.
        assertEquals(100, value("par2", "dimmer")); assertEquals(255, value("par1", "dimmer"));
        // Sets blue 9 on every fixture from outside the app; the Azul bar shows it only after the
        // refresh button.
        console.answer(request("attribute", "group", "Todos", "fixture", "", "role", "blue", "value", 9));
        click("Atualizar valores");
        assertEquals(9, seekBar("Azul").getProgress());
    }

    @Test public void movingSendsPadMotionAndSettings() throws Exception {
        connect("127.0.0.1", PIN); click("Moving");
        pick("Grupo de aparelhos", "Movings");
        // A touch at a quarter of width and height: pan is 0.25 × 255 = 63.75, sent as 64, and
        // tilt is 191, which is (1 − 0.25) × 255 = 191.25, so the pad's vertical axis grows
        // upward.
        touch(view(MainActivity.Pad.class, null), .25f, .25f);
        assertEquals(64, value("mh1", "pan")); assertEquals(191, value("mh2", "tilt"));
        pick("Padrão", "Círculo"); assertEquals("Círculo", console.state().getString("motion"));
        click("Parar movimento"); assertEquals("Parado", console.state().getString("motion"));
        slide("Defasagem °", 90);
        // The console reads cycle, amplitude and phase together for motion settings, so amplitude
        // still at its starting 70 shows the app resent the unchanged value along with the new
        // phase.
        assertEquals(90, console.state().getInt("phase")); assertEquals(70, console.state().getInt("amplitude"));
    }

    @Test public void fxSendsEffectsAndSegmentedAndRingAttributes() throws Exception {
        connect("127.0.0.1", PIN); click("FX");
        click("Chase"); assertEquals("Chase", console.state().getString("effect"));
        // Modo RGB and Cor anel map to the modeRGB and ringColor roles of fx1, the only FX
        // fixture.
        slide("Modo RGB", 40); assertEquals(40, value("fx1", "modeRGB"));
        slide("Cor anel", 7); assertEquals(7, value("fx1", "ringColor"));
    }

    @Test public void lizLuzRunsTheAutoShow() throws Exception {
        connect("127.0.0.1", PIN); click("Liz Luz");
        click("Ativar"); assertTrue(console.state().getBoolean("auto"));
        // While the auto show runs, the summary shows LIZ LUZ in place of MANUAL or PLAY.
        assertEquals("5 aparelhos | LIZ LUZ | USB DMX (stand-in)", app.summary.getText().toString());
        pick("Estilo musical", "Rock"); assertEquals("Rock", console.state().getString("preset"));
        pick("Paleta automática", "Fria"); assertEquals("Fria", console.state().getString("palette"));
        slide("Fade %", 60); assertEquals(60, console.state().getInt("fade"));
        // Progress 20 lies below the 40–200 range named in the label, and the console, which does
        // not clamp this setting, receives 40.
        slide("BPM (40–200)", 20); assertEquals(40, console.state().getInt("bpm"));
        long start = System.nanoTime();
        // Each click waits for its reply, so the console sees the two taps at least 500 ms apart,
        // giving at most 60000 / 500 = 120 BPM.
        click("TAP BPM"); Thread.sleep(500); click("TAP BPM");
        // The whole measured span is longer than the gap between taps, so 60e9 ns over it bounds
        // the result from below; a 600 ms span, for example, gives 100.
        int bpm = console.state().getInt("bpm"), fastest = 120, slowest = (int) (60e9 / (System.nanoTime() - start));
        assertTrue(bpm + " BPM", bpm <= fastest && bpm >= slowest);
        click("Parar"); assertFalse(console.state().getBoolean("auto"));
    }

    @Test public void timelineSwitchesLoopsSeeksAndRecords() throws Exception {
        connect("127.0.0.1", PIN); click("Timeline");
        // Switching timeline needs confirmation.
        pick("Timeline ativa", "Show 2"); answerDialog(true);
        assertEquals("Show 2", console.state().getString("deck"));
        click("Loop: OFF"); assertTrue(console.state().getBoolean("loop"));
        // Cue buttons show the start padded to four digits with one decimal, then the name; Show
        // 2's Solo starts at 40 s.
        click("0040.0s  •  Solo"); assertEquals(40, console.state().getInt("position"));
        slide("Posição (segundos; parado)", 20); assertEquals(20, console.state().getInt("position"));
        // A cue recorded at position 20 is named CUE 3, since Show 2 already holds two cues.
        click("● Gravar CUE"); answerDialog(true);
        assertNotNull(view(Button.class, "0020.0s  •  CUE 3"));
        click("Parar Audio REC"); answerDialog(true);
        // Recording starts on in the console; once it is stopped, the button is removed.
        assertFalse(console.state().getBoolean("recording")); assertNull(view(Button.class, "Parar Audio REC"));
    }

    @Test public void stageFollowsTheConsoleWhileOpen() throws Exception {
        connect("127.0.0.1", PIN); click("Palco");
        assertNotNull(view(MainActivity.StageView.class, null));
        console.answer(request("color", "group", "Todos", "fixture", "", "r", 0, "g", 0, "b", 200, "w", 0));
        // Advances the main looper's clock 1.8 s so the stage page's timed refresh can fetch
        // state; settle then waits out that request before app.state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800)); settle();
        assertEquals(200, patched(app.state, "par1", "blue"));
    }

    @Test public void deskSelectsFixturesAndSendsAttributeFaders() throws Exception {
        connect("127.0.0.1", PIN);
        click("Todos"); assertNotNull(label("SCANNER / 5 ATIVOS")); assertNotNull(label("1 / 4"));
        // A touch at mid-height gives 0.5 × 255 = 127.5, sent as 128 to every selected fixture.
        touch(fader("Dimmer"), .5f, .5f);
        assertEquals(128, value("par1", "dimmer")); assertEquals(128, value("fx1", "dimmer"));
        // ▶ moves to page 2; tapping the page label opens a dialog whose field jumps straight to
        // the page typed.
        click("▶"); label("2 / 4").performClick();
        find(ShadowAlertDialog.getLatestAlertDialog(), EditText.class).setText("4");
        answerDialog(true); assertNotNull(label("4 / 4"));
        // After Limpar, the tapped fixture is the whole selection and its button gains a check
        // mark.
        click("Limpar"); click("1 • PAR RGBW 1");
        assertNotNull(label("SCANNER / 1 ATIVOS")); assertNotNull(view(Button.class, "✓ 1 • PAR RGBW 1"));
    }

    @Test public void deskSendsRawChannelsOfTheSelection() throws Exception {
        connect("127.0.0.1", PIN);
        click("6 • PAR RGBW 2"); click("Canal bruto");
        assertNotNull(label("1 / 64"));
        // Channel 1 belongs to par1, which is not selected, so its fader is disabled.
        assertFalse(fader("CH 001").isEnabled());
        // par2 starts at address 6, so channel 6 is its first role, dimmer, and the fader's
        // description adds that role under the channel number.
        touch(fader("CH 006\nDimmer"), .5f, .5f);
        assertEquals(128, value("par2", "dimmer")); assertEquals(255, value("par1", "dimmer"));
    }

    @Test public void deskRecordsCuesAndMovesHeads() throws Exception {
        connect("127.0.0.1", PIN);
        click("Todos");
        // A fade slider of 25 in steps of 0.1 s is 2.5 s.
        pick("Timeline de destino", "Show 2"); slide("Fade × 0,1 s", 25);
        click("● REC CUE"); answerDialog(true);
        // This deck request also switches the console to Show 2 and resets its position; its reply
        // carries Show 2's cues, where the new cue is last.
        JSONObject cue = last(console.answer(request("deck", "name", "Show 2")).getJSONArray("cues"));
        // A desk cue starts at the end of the target timeline, 90 s for Show 2; hold 1.0 is what
        // the app sends with no slider moved for it, and fixtures counts the five selected ids.
        assertEquals(90, cue.getDouble("start"), 0); assertEquals(2.5, cue.getDouble("fade"), 0);
        assertEquals(1.0, cue.getDouble("hold"), 0); assertEquals(5, cue.getInt("fixtures"));
        // The pad's centre gives 0.5 × 255 = 127.5, sent as 128 for both pan and tilt.
        touch(view(MainActivity.Pad.class, null), .5f, .5f);
        assertEquals(128, value("mh1", "pan")); assertEquals(128, value("mh2", "tilt"));
        pick("Movimento contínuo", "Oito"); assertEquals("Oito", console.state().getString("motion"));
        click("Monitor dos 512 canais");
        // The monitor opens in a dialog, so its DmxView is sought in that dialog's window.
        assertNotNull(find(ShadowAlertDialog.getLatestAlertDialog(), MainActivity.DmxView.class));
    }

    // --- the error paths that the jobs rest on ---

    @Test public void connectErrorPaths() throws Exception {
        // localhost is refused as not IPv4 and a five-digit PIN as too short, both before any
        // request; a wrong six-digit PIN reaches the console, whose error text is shown.
        connect("localhost", PIN); assertEquals("Informe IPv4 e PIN de 6 números", app.status.getText().toString());
        connect("127.0.0.1", "24681"); assertEquals("Informe IPv4 e PIN de 6 números", app.status.getText().toString());
        connect("127.0.0.1", "999999"); assertEquals("PIN inválido", app.status.getText().toString());
        assertFalse(app.connected);
        // With the console closed nothing listens on 8765, so the connect fails and the status
        // begins with "Falha: ".
        console.close();
        connect("127.0.0.1", PIN); assertTrue(app.status.getText().toString(), app.status.getText().toString().startsWith("Falha: "));
        // A one-shot server on the same port reads one line and answers protocol 4;
        // setReuseAddress lets it bind right after the close.
        try (ServerSocket old = new ServerSocket()) {
            old.setReuseAddress(true); old.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765));
            new Thread(() -> {
                try (Socket socket = old.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    socket.getOutputStream().write("{\"ok\":true,\"protocol\":4}\n".getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) { }
            }).start();
            // connect settles before the try block closes the server, so the exchange completes
            // first.
            connect("127.0.0.1", PIN);
        }
        // Protocol 4 is refused where the console's protocol 5 is accepted; the app stays
        // disconnected on the connection page and asks for an update.
        assertEquals("Atualize o Windows para 2.6.4", app.status.getText().toString());
        assertFalse(app.connected); assertEquals("Conexão", app.tab);
    }

    @Test public void recCueWithNothingSelectedAsksForASelection() throws Exception {
        connect("127.0.0.1", PIN);
        click("● REC CUE");
        // With nothing selected, the desk shows a hint label instead of opening the confirm
        // dialog.
        assertNotNull(label("Selecione aparelhos antes de gravar."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void cancelledConfirmsSendNothing() throws Exception {
        connect("127.0.0.1", PIN);
        // Each cancel must leave the console as it was: blackout on, Show 1 the deck, its three
        // cues, recording on.
        click("BLACKOUT"); click("RESTAURAR"); answerDialog(false);
        assertTrue(console.state().getBoolean("blackout"));
        click("Timeline");
        pick("Timeline ativa", "Show 2"); answerDialog(false);
        assertEquals("Show 1", console.state().getString("deck"));
        click("● Gravar CUE"); answerDialog(false);
        assertEquals(3, console.state().getJSONArray("cues").length());
        click("Parar Audio REC"); answerDialog(false);
        assertTrue(console.state().getBoolean("recording"));
    }

    // --- helpers: a user's hand on the screen, and a look at the stand-in ---

    void connect(String ip, String pin) throws Exception { app.ip.setText(ip); app.key.setText(pin); click("Conectar"); }

    /** Lets the app's worker finish its command while the main looper runs what it posts. */
    void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 2000 × 5 ms, about 10 s, idling the looper each round so the worker's posted
        // results land; the assert then fails the test rather than let it read half-done state.
        for (int i = 0; i < 2000 && app.busy; i++) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle(); }
        assertFalse(app.busy);
    }

    /**
     * A button missing from the screen makes view return null and the click throw, failing the
     * test.
     */
    void click(String text) throws Exception { view(Button.class, text).performClick(); settle(); }

    void answerDialog(boolean confirm) throws Exception {
        // Acts on the most recent dialog: positive confirms, negative cancels.
        ShadowAlertDialog.getLatestAlertDialog().getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    void pick(String title, String value) throws Exception {
        // The spinner is the view right after its title label in the same parent; a value it does
        // not offer leaves position at -1, and with duplicates the last match wins.
        Spinner spinner = (Spinner) next(label(title)); int position = -1;
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) position = i;
        spinner.setSelection(position);
        // Calls the listener directly, as a user's choice would, so the app's handler runs now;
        // settle then waits for any request it started.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position); settle();
    }

    /**
     * The label sits in a container whose next sibling is the bar.
     */
    SeekBar seekBar(String name) { return (SeekBar) next((View) label(name).getParent()); }

    void slide(String name, int value) throws Exception {
        SeekBar bar = seekBar(name); bar.setProgress(value);
        // Tells the app a drag has finished, as on lifting the finger; setProgress alone only
        // moves the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar); settle();
    }

    void touch(View view, float x, float y) throws Exception {
        // x and y are fractions of the view's size; .5 of a 200 px tall view is 100 px.
        float px = x * view.getWidth(), py = y * view.getHeight();
        // A zero height means no layout yet, which would put every touch at 0.
        assertTrue(view.getHeight() > 0);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
        settle();
    }

    static View next(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // Expects the control to follow the given view directly in the same parent.
        return parent.getChildAt(parent.indexOfChild(view) + 1);
    }

    TextView label(String text) {
        // Buttons are TextViews too, so they are skipped to find only plain labels.
        for (TextView v : all(app.root, TextView.class)) if (!(v instanceof Button) && text.equals(v.getText().toString())) return v;
        return null;
    }

    /** The first view of the type that shows the text (any, for null). */
    <T extends View> T view(Class<T> type, String text) {
        for (T v : all(app.root, type)) if (text == null || v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    View fader(String name) {
        // Faders are matched by content description, such as "CH 006\nDimmer"; TextViews are
        // excluded, and a view without a description reads as "null".
        for (View v : all(app.root, View.class)) if (!(v instanceof TextView) && name.equals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }

    static <T extends View> T find(AlertDialog dialog, Class<T> type) {
        // Searches the dialog's whole window and takes the first match in tree order.
        ArrayList<T> found = all(dialog.getWindow().getDecorView(), type);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T extends View> ArrayList<T> all(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        // Depth-first with each root before its children, so view, label and fader take the first
        // match in tree order.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** A request as the app builds it, for the stand-in straight from another client. */
    JSONObject request(String cmd, Object... values) throws Exception { return app.obj(cmd, values).put("key", PIN); }

    /**
     * Reads the console's copy of the patch, not the app's.
     */
    int value(String id, String role) throws Exception { return patched(console.state(), id, role); }

    static int patched(JSONObject state, String id, String role) {
        // Expects a state holding a patch; -1 means the fixture or role is absent, as
        // value("par1", "gobo") would give.
        JSONArray patch = state.optJSONArray("patch");
        for (int i = 0; i < patch.length(); i++) {
            JSONObject f = patch.optJSONObject(i); if (!id.equals(f.optString("id"))) continue;
            JSONArray roles = f.optJSONArray("roles");
            // Roles and values are parallel arrays, so the role's index picks its value.
            for (int j = 0; j < roles.length(); j++) if (role.equals(roles.optString(j))) return f.optJSONArray("values").optInt(j);
        }
        return -1;
    }

    /**
     * Used on a cue list, where a cue added at the end of a timeline sorts last.
     */
    static JSONObject last(JSONArray list) { return list.optJSONObject(list.length() - 1); }
}
