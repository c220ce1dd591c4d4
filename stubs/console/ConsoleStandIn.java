// STAND-IN for the PC lighting console, the Windows host program that commands the DMX fixtures. It is not that
// console: it lets the remote be run and tested on this machine. It listens on TCP port 8765 of this machine, reads one
// JSON line per connection and answers one JSON line, keeps one console state in memory and applies each command of
// the remote (../shared/JOBS.md) to it. Started by hand as README.md says, and in-process by the tests.
package console;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleStandIn implements Closeable {
    public static final int PORT = 8765;
    final String pin;
    final ServerSocket server = new ServerSocket();
    final Thread thread = new Thread(this::serve, "console-stand-in");
    final JSONObject state = new JSONObject();
    final JSONArray patch = new JSONArray();
    final LinkedHashMap<String, JSONArray> cues = new LinkedHashMap<>();
    final LinkedHashMap<String, Double> durations = new LinkedHashMap<>();
    long lastTap;

    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !args[0].matches("[0-9]{6}")) {
            System.err.println("Uso: ConsoleStandIn PIN (6 números)"); System.exit(2);
        }
        new ConsoleStandIn(args[0]);
        System.out.println("Console stand-in em 127.0.0.1:" + PORT + ", PIN " + args[0]);
        Thread.currentThread().join();
    }

    public ConsoleStandIn(String pin) throws IOException, JSONException {
        this.pin = pin;
        String[] rgbw = {"dimmer", "red", "green", "blue", "white"};
        String[] head = {"pan", "panFine", "tilt", "tiltFine", "moveSpeed", "dimmer", "red", "green", "blue", "white",
                "shutter", "colorWheel", "gobo", "prism"};
        String[] atomic = {"dimmer", "red", "green", "blue", "modeRGB", "speedRGB", "strobeRGB", "white", "modeWhite",
                "speedWhite", "strobeWhite", "strobe", "macro", "effectSpeed", "ringDimmer", "ringMode", "ringEffect",
                "ringColor"};
        fixture("par1", "PAR RGBW 1", 1, "PAR RGBW", rgbw, -1.5, 0.0, "Todos", "PARs");
        fixture("par2", "PAR RGBW 2", 6, "PAR RGBW", rgbw, 1.5, 0.0, "Todos", "PARs");
        fixture("mh1", "Moving Head 1", 11, "Moving Head", head, -1.0, 2.0, "Todos", "Movings");
        fixture("mh2", "Moving Head 2", 25, "Moving Head", head, 1.0, 2.0, "Todos", "Movings");
        fixture("fx1", "LED Atomic", 39, "Atomic LED", atomic, null, null, "Todos", "FX");
        cues.put("Show 1", cues(0, "Abertura", 30, "Refrão", 75, "Final")); durations.put("Show 1", 120.0);
        cues.put("Show 2", cues(0, "Entrada", 40, "Solo")); durations.put("Show 2", 90.0);
        state.put("registeredUser", "Operador (stand-in)").put("usb", "USB DMX (stand-in)")
                .put("blackout", false).put("playing", false).put("auto", false)
                .put("groups", new JSONArray().put("Todos").put("PARs").put("Movings").put("FX"))
                .put("motions", new JSONArray().put("Círculo").put("Oito").put("Onda")).put("motion", "Parado")
                .put("cycle", 8.0).put("amplitude", 70).put("phase", 45).put("effect", "Nenhum")
                .put("presets", new JSONArray().put("Pop").put("Rock").put("Eletrônico")).put("preset", "Pop")
                .put("palettes", new JSONArray().put("Quente").put("Fria").put("Arco-íris")).put("palette", "Quente")
                .put("bpm", 120).put("master", 80).put("autoAmplitude", 70).put("fade", 35)
                .put("audioActive", false).put("audioBpm", 0).put("decks", new JSONArray(cues.keySet()))
                .put("deck", "Show 1").put("loop", false).put("position", 0.0).put("recording", true);
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        thread.setDaemon(true); thread.start();
    }

    void fixture(String id, String name, int address, String profile, String[] roles, Double x, Double y,
                 String... groups) throws JSONException {
        JSONObject f = new JSONObject().put("id", id).put("name", name).put("address", address)
                .put("profile", profile).put("groups", new JSONArray(groups)).put("roles", new JSONArray(roles));
        JSONArray values = new JSONArray();
        for (String role : roles) values.put(role.equals("dimmer") ? 255 : 0);
        f.put("values", values);
        if (x != null) f.put("x", x).put("y", y);
        patch.put(f);
    }

    JSONArray cues(Object... startsAndNames) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < startsAndNames.length; i += 2)
            list.put(new JSONObject().put("start", startsAndNames[i]).put("name", startsAndNames[i + 1]));
        return list;
    }

    void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8)).readLine();
                if (line == null) continue;
                socket.getOutputStream().write((answer(new JSONObject(line)) + "\n").getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException | JSONException e) {
                if (!server.isClosed()) System.err.println("stand-in: " + e);
            }
        }
    }

    @Override public void close() throws IOException {
        server.close();
        try { thread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Applies one request of the remote and returns the reply: the whole state, or an error. */
    public synchronized JSONObject answer(JSONObject request) throws JSONException {
        if (!pin.equals(request.optString("key"))) return error("PIN inválido");
        String cmd = request.optString("cmd"), deck = state.getString("deck");
        switch (cmd) {
            case "status": break;
            case "blackout": case "auto": case "loop": state.put(cmd, request.getBoolean("on")); break;
            case "play": case "stop": state.put("playing", cmd.equals("play")); break;
            case "color":
                String[] keys = {"r", "g", "b", "w"}, roles = {"red", "green", "blue", "white"};
                ArrayList<JSONObject> lit = fixtures(request);
                for (int i = 0; i < keys.length; i++) set(lit, roles[i], request.getInt(keys[i]));
                break;
            case "attribute": case "deskAttribute":
                set(fixtures(request), request.getString("role"), request.getInt("value")); break;
            case "xy": case "deskXY":
                ArrayList<JSONObject> moved = fixtures(request);
                set(moved, "pan", request.getInt("x")); set(moved, "tilt", request.getInt("y")); break;
            case "deskRaw":
                int channel = request.getInt("channel");
                for (JSONObject f : fixtures(request)) {
                    int index = channel - f.getInt("address");
                    if (index >= 0 && index < f.getJSONArray("values").length())
                        f.getJSONArray("values").put(index, request.getInt("value"));
                }
                break;
            case "motion": case "deskMotion": state.put("motion", request.getString("name")); break;
            case "motionSettings":
                for (String name : new String[]{"cycle", "amplitude", "phase"}) state.put(name, request.getDouble(name));
                break;
            case "effect": state.put("effect", request.getString("name")); break;
            case "autoPreset": state.put("preset", request.getString("name")); break;
            case "autoPalette": state.put("palette", request.getString("name")); break;
            case "autoSettings":
                String name = request.getString("name");
                if (!name.matches("bpm|master|amplitude|fade")) return error("Ajuste desconhecido: " + name);
                state.put(name.equals("amplitude") ? "autoAmplitude" : name, request.getInt("value"));
                break;
            case "tap":
                long now = System.currentTimeMillis(), interval = now - lastTap;
                if (lastTap > 0 && interval <= 1500)
                    state.put("bpm", Math.max(40, Math.min(200, Math.round(60000.0 / interval))));
                lastTap = now;
                break;
            case "deck":
                if (!cues.containsKey(request.getString("name"))) return error("Timeline desconhecida");
                state.put("deck", request.getString("name")).put("position", 0.0);
                break;
            case "seek":
                state.put("position", Math.max(0, Math.min(durations.get(deck), request.getDouble("value"))));
                break;
            case "cue":
                addCue(deck, state.getDouble("position"), new JSONObject());
                break;
            case "deskCue":
                String target = request.getString("deck");
                if (!cues.containsKey(target)) return error("Timeline desconhecida");
                double fade = request.getDouble("fade"), hold = request.getDouble("hold"), end = durations.get(target);
                addCue(target, end, new JSONObject().put("fade", fade).put("hold", hold)
                        .put("fixtures", request.getJSONArray("ids").length()));
                durations.put(target, end + fade + hold);
                break;
            case "recStop": state.put("recording", false); break;
            default: return error("Comando desconhecido: " + cmd);
        }
        return state();
    }

    /** The whole console state, as a reply carries it. */
    public synchronized JSONObject state() throws JSONException {
        JSONObject out = new JSONObject(state.toString());
        int[] frame = new int[512];
        for (int i = 0; i < patch.length() && !state.getBoolean("blackout"); i++) {
            JSONObject f = patch.getJSONObject(i); JSONArray values = f.getJSONArray("values");
            for (int j = 0; j < values.length(); j++) {
                int index = f.getInt("address") - 1 + j;
                if (index >= 0 && index < 512) frame[index] = values.getInt(j);
            }
        }
        JSONArray dmx = new JSONArray();
        for (int value : frame) dmx.put(value);
        String deck = state.getString("deck");
        return out.put("ok", true).put("protocol", 5).put("fixtures", patch.length())
                .put("patch", new JSONArray(patch.toString())).put("dmx", dmx)
                .put("cues", new JSONArray(cues.get(deck).toString())).put("duration", durations.get(deck));
    }

    void addCue(String deck, double start, JSONObject cue) throws JSONException {
        JSONArray list = cues.get(deck);
        cue.put("start", start).put("name", "CUE " + (list.length() + 1));
        int at = 0;
        while (at < list.length() && list.getJSONObject(at).getDouble("start") <= start) at++;
        for (int i = list.length(); i > at; i--) list.put(i, list.get(i - 1));
        list.put(at, cue);
    }

    /** The fixtures that a command acts on: the desk's selected ids, else the fixture id, else the group. */
    ArrayList<JSONObject> fixtures(JSONObject request) throws JSONException {
        JSONArray ids = request.optJSONArray("ids");
        String id = request.optString("fixture"), group = request.optString("group", "Todos");
        ArrayList<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < patch.length(); i++) {
            JSONObject f = patch.getJSONObject(i);
            if (ids != null ? contains(ids, f.getString("id")) : !id.isEmpty() ? id.equals(f.getString("id"))
                    : contains(f.getJSONArray("groups"), group)) out.add(f);
        }
        return out;
    }

    static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) if (value.equals(list.optString(i))) return true;
        return false;
    }

    void set(ArrayList<JSONObject> fixtures, String role, int value) throws JSONException {
        for (JSONObject f : fixtures) {
            JSONArray roles = f.getJSONArray("roles");
            for (int j = 0; j < roles.length(); j++)
                if (role.equals(roles.getString(j))) f.getJSONArray("values").put(j, Math.max(0, Math.min(255, value)));
        }
    }

    JSONObject error(String text) throws JSONException { return new JSONObject().put("ok", false).put("error", text); }
}
