import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store whose ids stay contiguous from 1. RMS never reuses a deleted id, so each logical
 * id n is the n-th record still in the store; deleting one moves the later ones down by one, and
 * setting the id one past the end appends. A new store starts with an empty record 1.
 */
public final class RecordHelper
{
  private RecordStore store;
  /** RMS id (Integer) of each logical id, the first at index 0. */
  private final Vector ids = new Vector();

  /**
   * Opens an existing store; false when there is none.
   */
  public final boolean open(String name)
  {
    try
    {
      store = RecordStore.openRecordStore(name, false);
      ids.removeAllElements();
      for (int id = 1; id < store.getNextRecordID(); id++)
      {
        try
        {
          store.getRecordSize(id);
          ids.addElement(new Integer(id));
        }
        catch (RecordStoreException e)
        {
          // deleted id
        }
      }
      return true;
    }
    catch (RecordStoreException e)
    {
      return false;
    }
  }

  public final void create(String name)
  {
    try
    {
      store = RecordStore.openRecordStore(name, true);
      ids.removeAllElements();
      ids.addElement(new Integer(store.addRecord(new byte[0], 0, 0)));
    }
    catch (RecordStoreException e)
    {
      store = null;
    }
  }

  /**
   * The record's data; null when there is no such id.
   */
  public final byte[] getRecord(int id)
  {
    if (id < 1 || id > ids.size())
    {
      return null;
    }
    try
    {
      return store.getRecord(rmsId(id));
    }
    catch (RecordStoreException e)
    {
      return null;
    }
  }

  public final void setRecord(int id, byte[] data)
  {
    try
    {
      if (id == ids.size() + 1)
      {
        ids.addElement(new Integer(store.addRecord(data, 0, data.length)));
      }
      else
      {
        store.setRecord(rmsId(id), data, 0, data.length);
      }
    }
    catch (RecordStoreException e)
    {
    }
  }

  public final void deleteRecord(int id)
  {
    try
    {
      store.deleteRecord(rmsId(id));
      ids.removeElementAt(id - 1);
    }
    catch (RecordStoreException e)
    {
    }
  }

  public final void close()
  {
    try
    {
      store.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    }
  }

  private int rmsId(int id)
  {
    return ((Integer) ids.elementAt(id - 1)).intValue();
  }
}
