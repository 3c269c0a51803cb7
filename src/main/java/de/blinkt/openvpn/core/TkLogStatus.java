/*
 * Keeps one process-wide record of the tunnel in static fields: the latest state string and
 * message, the last byte totals and an in-memory log. updateStateString, updateByteCount and
 * updateConnectionTime store what they need and then pass each event to their own listener list.
 * The two switches turn a raw state string into a string resource and a ConnectionStatus level,
 * and isTunnelActive reads the level of the last stored state.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import com.eltatia.tunnel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The tunnel's state, log and traffic counters, with the listeners that show them. */
public class TkLogStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, int version);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface ConnectionTimeListener {
        void updateConnectionTime(long duration);
    }

    /**
     * Copy-on-write lists let the update loops walk a snapshot, so a listener may add or remove
     * itself during a callback without breaking the loop.
     */
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteListeners = new CopyOnWriteArrayList<>();
    private static final List<ConnectionTimeListener> timeListeners = new CopyOnWriteArrayList<>();
    private static final List<String> log = new ArrayList<>();
    /**
     * Starts at "NO PROCESS", so a listener added before any update sees the not-connected level
     * and the state_noprocess resource.
     */
    private static String lastState = "NO PROCESS";
    private static String lastMessage = "";
    private static long bytesIn, bytesOut;

    /**
     * Synchronized together with getLog and clearLog, so adds, copies and clears on the shared
     * ArrayList never interleave; each entry also goes to logcat under the "TkLogStatus" tag.
     */
    public static synchronized void logInfo(String message) {
        log.add(message);
        Log.i("TkLogStatus", message);
    }

    /**
     * Only the resource number is logged, as "res:" followed by the id; the text is never looked
     * up.
     */
    public static void logInfo(int resId) { logInfo("res:" + resId); }

    public static void logError(int resId) { logInfo("error res:" + resId); }

    /**
     * String.valueOf gives the exception's toString, or "null" for a null argument.
     */
    public static void logException(Exception e) { logInfo(String.valueOf(e)); }

    /**
     * Returns a copy, so callers can iterate it while other threads keep logging.
     */
    public static synchronized List<String> getLog() { return new ArrayList<>(log); }

    public static synchronized void clearLog() { log.clear(); }

    public static String getLastState() { return lastState; }

    /**
     * The match is exact, because a string switch compares with equals, and a null state throws
     * NullPointerException; any other text, such as "connected" in lower case, falls to
     * state_unknown.
     */
    public static int getLocalizedState(String state) {
        switch (state) {
            case "Connecting": case "Client configuration": case "Reconnecting": return R.string.state_connecting;
            case "Connected": return R.string.state_connected;
            case "Disconnected": case "DISCONNECTED": return R.string.state_disconnected;
            case "NO PROCESS": return R.string.state_noprocess;
            case "Getting Started": return R.string.state_getting_started;
            case "USER_VPN_PERMISSION": return R.string.state_user_vpn_permission;
            case "Authentication failed": return R.string.state_auth_failed;
            default: return R.string.state_unknown;
        }
    }

    /**
     * Only "Disconnected" and "NO PROCESS" give LEVEL_NOTCONNECTED; other strings, including the
     * upper-case "DISCONNECTED" that getLocalizedState accepts, give UNKNOWN_LEVEL, which
     * isTunnelActive counts as not active.
     */
    private static ConnectionStatus level(String state) {
        switch (state) {
            case "Connected": return ConnectionStatus.CONNECTED;
            case "Connecting": case "Reconnecting": case "Client configuration": return ConnectionStatus.LEVEL_CONNECTING;
            case "Getting Started": return ConnectionStatus.LEVEL_START;
            case "Authentication failed": return ConnectionStatus.LEVEL_AUTH_FAILED;
            case "Disconnected": case "NO PROCESS": return ConnectionStatus.LEVEL_NOTCONNECTED;
            default: return ConnectionStatus.UNKNOWN_LEVEL;
        }
    }

    public static void updateStateString(String state, String message) {
        // State and message are stored before the listeners run, so a listener that calls
        // getLastState or isTunnelActive already sees the new state; the version passed to
        // listeners is always 0.
        lastState = state;
        lastMessage = message;
        logInfo(state + " " + message);
        for (StateListener l : stateListeners)
            l.updateState(state, message, getLocalizedState(state), level(state), 0);
    }

    /** The tunnel counts as active from the start of a connection until it is disconnected. */
    public static boolean isTunnelActive() {
        // For example, "Reconnecting" maps to LEVEL_CONNECTING and gives true, while
        // "Authentication failed" and the initial "NO PROCESS" give false.
        ConnectionStatus l = level(lastState);
        return l == ConnectionStatus.CONNECTED || l == ConnectionStatus.LEVEL_CONNECTING || l == ConnectionStatus.LEVEL_START;
    }

    public static void updateByteCount(long in, long out) {
        // The differences are taken from the previous call's totals, e.g. a stored 1000 and a new
        // in of 1500 give diffIn 500; on the first call the stored totals are 0, so the
        // differences equal the totals.
        long diffIn = in - bytesIn, diffOut = out - bytesOut;
        bytesIn = in;
        bytesOut = out;
        for (ByteCountListener l : byteListeners) l.updateByteCount(in, out, diffIn, diffOut);
    }

    public static void updateConnectionTime(long duration) {
        // The duration is passed through unchanged and not stored, so a listener added later sees
        // nothing until the next call.
        for (ConnectionTimeListener l : timeListeners) l.updateConnectionTime(duration);
    }

    public static void addStateListener(StateListener l) {
        // A new state listener is called at once with the stored state, so it can draw the current
        // status; a listener that is already registered is neither added again nor called.
        if (!stateListeners.contains(l)) {
            stateListeners.add(l);
            l.updateState(lastState, lastMessage, getLocalizedState(lastState), level(lastState), 0);
        }
    }

    public static void removeStateListener(StateListener l) { stateListeners.remove(l); }

    /**
     * Byte-count and time listeners get no replay on registration; they wait for the next update.
     */
    public static void addByteCountListener(ByteCountListener l) { if (!byteListeners.contains(l)) byteListeners.add(l); }

    public static void removeByteCountListener(ByteCountListener l) { byteListeners.remove(l); }

    public static void addConnectionTimeListener(ConnectionTimeListener l) { if (!timeListeners.contains(l)) timeListeners.add(l); }

    public static void removeConnectionTimeListener(ConnectionTimeListener l) { timeListeners.remove(l); }
}
