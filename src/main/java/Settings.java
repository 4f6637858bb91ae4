/*
 * Saves and restores the state that GameState keeps across restarts, as one record in a
 * RecordStore. save writes the fields to a byte array, then adds it as the store's first record or
 * overwrites record 1. load reads the same fields back into GameState in the same order. Callers
 * reach the single shared object through getInstance, and any failure in either method is silently
 * dropped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps in one record of a RecordStore what must outlast a restart: the language, sound,
 * startMenuVisits and the progress (lives, score, level, unlocked levels, best completions).
 */
public final class Settings {
    /**
     * load and save both open the store by this name, and passing true to openRecordStore creates
     * the store if it is missing.
     */
    private static final String STORE = "settings";
    private static Settings instance;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Leaves GameState as it is when nothing was saved yet or the record cannot be read.
     */
    public final void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // The first save adds the record to an empty store, so it gets ID 1, the ID read
                // here.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // These reads must keep the order and types of the writes in save, or every later
                // field is read from the wrong bytes.
                GameState.optionIndex = in.readInt();
                GameState.soundEnabled = in.readBoolean();
                GameState.startMenuVisits = in.readShort();
                GameState.unlockedMask = in.readInt();
                GameState.lives = in.readInt();
                GameState.score = in.readInt();
                GameState.currentLevel = in.readInt();
                GameState.selectedLevel = in.readInt();
                GameState.gameFinished = in.readBoolean();
                for (int i = 0; i < GameState.LEVEL_COUNT; ++i) {
                    GameState.bestPercent[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameState.optionIndex);
            out.writeBoolean(GameState.soundEnabled);
            out.writeShort(GameState.startMenuVisits);
            out.writeInt(GameState.unlockedMask);
            out.writeInt(GameState.lives);
            out.writeInt(GameState.score);
            out.writeInt(GameState.currentLevel);
            out.writeInt(GameState.selectedLevel);
            out.writeBoolean(GameState.gameFinished);
            for (int i = 0; i < GameState.LEVEL_COUNT; ++i) {
                out.writeInt(GameState.bestPercent[i]);
            }
            // With LEVEL_COUNT 10 the record is 68 bytes: seven ints, two booleans, one short and
            // ten ints of best completions.
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Later saves overwrite record 1, so the store keeps a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Menu calls this after the sound item toggles, so the choice is kept.
     */
    public final void soundToggled() {
        save();
    }
}
