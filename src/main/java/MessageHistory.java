/*
 * Fixed-capacity ring buffer of objects with two fill policies chosen at construction: mode 0
 * refuses new items when full, while mode 1 overwrites the oldest and exposes it in evicted. add
 * writes at writeIndex and poll reads at readIndex; both wrap to 0 at capacity, and count tracks
 * how many items lie between them. mark copies the slots and the read position so readMarked can
 * walk a snapshot without consuming live items.
 */
import java.util.Vector;

public final class MessageHistory
{
    public int count;
    private int mode = 0;
    /**
     * Put into each slot that poll empties, so indexOf no longer finds an item once it has been
     * consumed.
     */
    public static final Object sentinel = new Object();
    private Vector items = null;
    private int capacity;
    private int writeIndex;
    private int readIndex;
    public Object evicted = null;
    private int markReadIndex = -1;
    private int markCount = -1;
    private Object[] marked = null;

    public MessageHistory(int capacity, int mode)
    {
        this.mode = 0;
        items = new Vector(capacity);
        // setSize fills the vector with nulls so setElementAt can write any slot from 0 to
        // capacity - 1.
        items.setSize(capacity);
        writeIndex = 0;
        readIndex = 0;
        count = 0;
        this.capacity = capacity;
        this.mode = mode;
    }

    public final void reset()
    {
        writeIndex = 0;
        readIndex = 0;
        count = 0;
    }

    public final boolean add(Object item)
    {
        switch (mode)
        {
            // For a mode other than 0 or 1, nothing is stored, but add still returns true.
            default:
                break;

            case 0:
                evicted = null;
                if (count >= capacity)
                    return false;

                count++;
                items.setElementAt(item, writeIndex);
                writeIndex++;
                if (writeIndex >= capacity)
                    writeIndex = 0;

                break;

            // Example with capacity 3: after adding a, b and c the buffer is full. Adding d
            // overwrites a in slot 0, sets evicted to a and moves readIndex to 1, so the next poll
            // returns b.
            case 1:
                if (count >= capacity)
                {
                    evicted = items.elementAt(writeIndex);
                    items.setElementAt(item, writeIndex);
                    writeIndex++;
                    if (writeIndex >= capacity)
                        writeIndex = 0;

                    readIndex++;
                    if (readIndex >= capacity)
                        readIndex = 0;
                } else
                {
                    evicted = null;
                    count++;
                    items.setElementAt(item, writeIndex);
                    writeIndex++;
                    if (writeIndex >= capacity)
                        writeIndex = 0;
                }
                break;
        }
        return true;
    }

    public final Object poll()
    {
        Object element = null;
        if (count > 0)
        {
            count--;
            element = items.elementAt(readIndex);
            items.setElementAt(sentinel, readIndex);
            readIndex++;
            if (readIndex >= capacity)
                readIndex = 0;
        }
        return element;
    }

    public final int indexOf(Object obj)
    {
        return items.indexOf(obj, 0);
    }

    public final Object elementAt(int index)
    {
        return items.elementAt(index);
    }

    public final void mark()
    {
        markReadIndex = readIndex;
        markCount = count;
        if (marked == null)
            marked = new Object[capacity];
        // copyInto needs marked to be at least as long as the vector, which holds because both
        // have capacity elements.
        items.copyInto(marked);
    }

    public final Object readMarked()
    {
        // Returns null before any mark, and also once markCount items have been read from the
        // snapshot.
        Object element = null;
        if (markCount > 0)
        {
            markCount--;
            element = marked[markReadIndex];
            markReadIndex++;
            if (markReadIndex >= capacity)
                markReadIndex = 0;
        }
        return element;
    }

    public final boolean isEmpty()
    {
        return count == 0;
    }
}
