package ms.loop.loopsdk.signal;

import java.util.ArrayList;
import java.util.List;

import ms.loop.loopsdk.core.LoopSDK;

/**
 * Static registry of send modes, keyed by the name of the owner that added them. The values are
 * the ones LoopServiceManager.processSignal acts on: -1 drops, 20 to 29 queues, 30 and above sends.
 */
public class SignalConfig {

    private static class Entry {
        final String name;
        final String pattern;
        final int sendMode;

        Entry(String name, String pattern, int sendMode) {
            this.name = name;
            this.pattern = pattern;
            this.sendMode = sendMode;
        }
    }

    private static final List<Entry> entries = new ArrayList<Entry>();

    public static synchronized void add(String name, String namespace, String signalName, String method, int sendMode) {
        entries.add(new Entry(name, Signal.createSignature(namespace, signalName, method), sendMode));
    }

    public static void add(String name, String signalName, String method, int sendMode) {
        add(name, LoopSDK.LOOP_SDK_NAMESPACE, signalName, method, sendMode);
    }

    public static synchronized void remove(String name) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).name.equals(name)) {
                entries.remove(i);
            }
        }
    }

    /**
     * The highest send mode among the entries whose pattern matches the signature, 0 where none
     * does.
     */
    public static synchronized int getMostSignificantSendMode(String signature) {
        Integer result = null;
        for (Entry entry : entries) {
            if (Signal.isPathMatch(signature, entry.pattern) && (result == null || entry.sendMode > result)) {
                result = entry.sendMode;
            }
        }
        return result == null ? 0 : result;
    }
}
