/*
 * Keeps save data in the record store "jms" as two records, a 22-byte header and a data block. The
 * header holds a leading int, the first and last run times, a finished flag and a run count.
 * open() must run first: it creates both records or loads them into headerBytes and dataBytes, and
 * it always closes the store when done. touch() and isExpired() use the header fields to count
 * runs and check an expiry limit. Other helpers read string lists, images and MIDI players from
 * jar resources.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {

    public static byte[] headerBytes;
    public static byte[] dataBytes;
    private static RecordStore store;
    public static int dataLength;
    public static long startTime;
    public static long lastTime;
    public static boolean finished;
    public static int runCount;
    
    /**
     * Writes 4 + 8 + 8 + 1 + 1 = 22 bytes into record 1, matching the header size used in open().
     */
    private static void writeHeader() throws IOException {
        DataOutputStream stream = RecordOutputStream.openRecordStream(1, headerBytes, 0);
        
        try {
            stream.writeInt(0);
            stream.writeLong(startTime);
            stream.writeLong(lastTime);
            stream.writeBoolean(finished);
            stream.writeByte(runCount);
            stream.flush();
        } finally {
            stream.close();
        }
    }

    public static void open(int length) throws IOException {
    	
        try {
        	openStore(true);
            // With fewer than two records the store is treated as new; records get ids 1 and 2,
            // which the header and data use.
            if (store.getNumRecords() < 2) {
            	headerBytes = new byte[0x16];
            	store.addRecord(headerBytes, 0, 0x16);
            	dataLength = length;
                dataBytes = new byte[dataLength];
                store.addRecord(dataBytes, 0, dataLength);
                // The header is written last: writing closes the store, and an emulator that does
                // not count opens then refuses the second addRecord.
            	startTime = lastTime = System.currentTimeMillis();
            	writeHeader();
            } else {
            	headerBytes = store.getRecord(1);
            	dataBytes = store.getRecord(2);
            	dataLength = length;

                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(headerBytes, 0, 0x16));
                try {
                	stream.readInt();
                    startTime = stream.readLong();
                    lastTime = stream.readLong();
                    finished = stream.readBoolean();
                    // runCount is read unsigned, so it is stored as one byte and ranges from 0 to
                    // 255.
                    runCount = stream.readUnsignedByte();
                } finally {
                    stream.close();
                }
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        } finally {
            // Closes every open count in the finally block, so the store is released even after a
            // failure.
            closeStore(false);
        }
    }

    /**
     * Records the current run time; reset also restarts the start time and the count. Runs are
     * counted only while finished is false.
     */
    public static void touch(boolean reset) throws IOException {
    	lastTime = System.currentTimeMillis();
        if (reset) {
        	startTime = lastTime;
        	runCount = 0;
        }

        if (!finished) {
        	runCount++;
        }

        writeHeader();
    }

    /**
     * A positive limit is in days: 30 gives 30 x 86,400,000 ms, computed in long to avoid int
     * overflow. A clock earlier than the last run also counts as expired. A zero or negative limit
     * counts runs instead: -5 expires once runCount reaches 5, and 0 expires at once.
     */
    public static boolean isExpired(int limit) {
        if (limit > 0) {
            long now = System.currentTimeMillis();
            return now < lastTime || now - startTime > (long)limit * 1000L * 60L * 60L * 24L;
        } else {
            return runCount >= -limit;
        }
    }

    public static DataOutputStream getDataOutput(int offset) throws IOException {
    	
        return RecordOutputStream.openRecordStream(2, dataBytes, offset);
    }
    
    public static DataInputStream getDataInput(int offset) throws IOException {
    	// Reads from offset to the end of the data record, using only the in-memory copy loaded by
    	// open().
    	return new DataInputStream(new ByteArrayInputStream(dataBytes, offset, dataLength - offset));
    }
    
    public static DataInputStream openResource(String name) throws IOException {
        // The leading slash resolves the name from the root of the application jar.
        return new DataInputStream(GameMain.midlet.getClass().getResourceAsStream("/" + name));
    }

    /**
     * Expects an unsigned short count followed by that many readUTF strings, updating the spinner
     * once for each string.
     */
    public static String[] readStringArray(String name, SpinnerScreen spinner) throws IOException {
        DataInputStream stream = openResource(name);

        String[] strings;
        try {
            int count;
            strings = new String[count = stream.readUnsignedShort()];

            for(int index = 0; index < count; ++index) {
                strings[index] = stream.readUTF();
                if (spinner != null) {
                    spinner.update();
                }
            }
        } finally {
            stream.close();
        }

        return strings;
    }

    public static Image loadImage(String name) throws IOException {
        // A name with no dot gets ".png", so "title" loads "/title.png".
        if (name.indexOf(".") == -1) {
            name = name + ".png";
        }

        return Image.createImage("/" + name);
    }

    public static MidiPlayer[] loadPlayers(String name, SpinnerScreen spinner) throws IOException {
        String[] names = readStringArray(name, spinner);
        MidiPlayer[] players = new MidiPlayer[names.length];

        // A failure leaves that slot null and skips its spinner update, so the other players still
        // load.
        for(int index = 0; index < names.length; ++index) {
            try {
                players[index] = MidiPlayer.create(names[index]);
                if (spinner != null) {
                    spinner.update();
                }
            } catch (Throwable e) {
            }
        }

        return players;
    }

    // Closes once, or keeps closing until the store is no longer open.
    private static void closeStore(boolean once) {
        try {
        	// Opening here makes sure a handle exists to close; if the store does not exist, the
        	// open throws and nothing is closed.
        	openStore(false);

            do {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                    break;
                }
            } while (!once);
        } catch (RecordStoreException e) {
        }

        // Clearing the handle makes the next openStore() open the store again.
        store = null;
    }
    
    private static void openStore(boolean create) throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("jms", create);
        }
    }
}
