/*
 * Wraps one MIDP record store that is used as a single-value slot. open must be called after
 * setStoreName and before any read or write. writeRecord adds the first record or overwrites the
 * first one enumerated, and both read methods return data only when the store holds exactly one
 * record. Storage errors in reads and writes are swallowed and show up only as a lost write or a
 * null result.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreHandle
{
    /**
     * Per instance, so the storage thread and the canvas (the "login" store) each open their own.
     */
    private String storeName;
    private RecordStore store;

    {
        storeName = "";
    }

    public final void setStoreName(String name)
    {
        storeName = name;
    }

    public final void open()
        throws RecordStoreException
    {
        // The true flag creates the store if it does not exist yet.
        store = RecordStore.openRecordStore(storeName, true);
    }

    public final void close()
        throws RecordStoreException
    {
        // Closing a store that is not open is ignored; any other RecordStoreException reaches the
        // caller.
        try
        {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException localException)
        {
        }
    }

    public static final void deleteStore(String storeName)
    {
        try
        {
            // Errors are ignored, including a store that does not exist, so deletion is best
            // effort.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException localException)
        {
        }
    }

    public final void writeRecord(byte[] bytes)
    {
        try
        {
            int count = store.getNumRecords();
            if (count == 0)
            {
                store.addRecord(bytes, 0, bytes.length);
            } else
            {
                // The record ID is taken from the enumeration rather than assumed to be 1, because
                // record store IDs are not reused after a deletion.
                RecordEnumeration en = store.enumerateRecords(null, null, false);
                int recordID = en.nextRecordId();
                en.destroy();
                store.setRecord(recordID, bytes, 0, bytes.length);
            }
        } catch (RecordStoreNotOpenException localException)
        {
            return;
        } catch (RecordStoreException localException)
        {
            return;
        }
    }

    public final String readString()
    {
        String ret = null;
        byte[] bytes = null;
        try {
            RecordEnumeration en = store.enumerateRecords(null, null, false);
            // Zero records or several records count as no value and give null.
            if (en.numRecords() == 1)
            {
                bytes = null;
                bytes = en.nextRecord();
                // The stored bytes are decoded as UTF-8; an encoding failure also leaves the
                // result null.
                ret = new String(bytes, "UTF-8");
            }
            en.destroy();
        }
        catch (RecordStoreNotOpenException localException) {
        } catch (RecordStoreException localException) {
        } catch (UnsupportedEncodingException localException) {
        }
        return ret;
    }

    public final byte[] readBytes()
    {
        byte[] bytes = null;
        try
        {
            RecordEnumeration en = store.enumerateRecords(null, null, false);
            if (en.numRecords() == 1)
            {
                bytes = null;
                bytes = en.nextRecord();
            }
            en.destroy();
        }
        catch (RecordStoreNotOpenException localException) {
        } catch (RecordStoreException localException) {
        }
        return bytes;
    }
}
