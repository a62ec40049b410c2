/*
 * Buffers written bytes in memory and, on close, copies them into a record image supplied by the
 * caller at a given offset. It then writes the whole image back as record recordId of the "jms"
 * store. Callers get one from openRecordStream, write to it, and must call close to save.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordOutputStream
        extends DataOutputStream
{
    /**
     * buffer is the stream's own sink, recordData is the full record image that is written back,
     * and offset is where the new bytes go in it.
     */
    public ByteArrayOutputStream buffer;
    public int recordId;
    public byte[] recordData;
    public int offset;

    public static DataOutputStream openRecordStream(int id, byte[] data, int start)
    {
        return new RecordOutputStream(new ByteArrayOutputStream(), id, data, start);
    }

    public final void close()
            throws IOException
    {
        RecordStore store = null;
        try
        {
            buffer.flush();
            byte[] bytes;
            // The bytes must fit in recordData from offset onward, and the store is opened without
            // create, so both the store and the record must already exist. A full store becomes an
            // IOException with a fixed message; other store errors keep their message; the store
            // is closed in every case.
            System.arraycopy((bytes = buffer.toByteArray()), 0, recordData, offset, bytes.length);
            (store = RecordStore.openRecordStore("jms", false)).setRecord(recordId, recordData, 0, recordData.length);
        }
        catch (RecordStoreFullException fullEx)
        {
            throw new IOException("儲存空間已滿");
        }
        catch (RecordStoreException storeEx)
        {
            throw new IOException(storeEx.getMessage());
        }
        finally
        {
            if (store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch (RecordStoreException _ex)
                {
                }
        }
    }

    private RecordOutputStream(ByteArrayOutputStream out, int id, byte[] data, int start)
    {
        super(out);
        buffer = out;
        recordId = id;
        recordData = data;
        offset = start;
    }
}
