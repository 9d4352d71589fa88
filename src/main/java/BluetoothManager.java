/*
 * Runs one Bluetooth device inquiry per instance and reports devices to SyncThread as they appear
 * and disappear. Constructing an instance fetches the local device and discovery agent, and if
 * that succeeds it starts a thread whose run calls startScan. The platform then calls
 * deviceDiscovered for each device and inquiryCompleted once at the end. Static vectors carry
 * state across scans: foundAddresses and foundNames hold parallel entries for known devices, while
 * seenAddresses is emptied at each scan start and records what this scan found. selectDeviceKind
 * writes the shared deviceKind, deviceType and deviceLabel fields, which the reporting methods
 * read right after it.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothManager
        implements DiscoveryListener, Runnable
{
    /**
     * Lowered when the stack or an inquiry fails to start and raised in inquiryCompleted; this
     * class only adjusts it and never checks it.
     */
    public static int inquiryBalance = 0;
    /**
     * Numeric device types returned through deviceType and typeForKind; selectDeviceKind falls
     * back to COMP_TYPE and typeForKind falls back to PHONE_TYPE.
     */
    public static Integer PHONE_TYPE = new Integer(1);
    public static Integer SMART_TYPE = new Integer(2);
    public static Integer COMP_TYPE = new Integer(3);
    public static Integer WINMOB_TYPE = new Integer(4);
    public static Integer NOTE_TYPE = new Integer(5);
    public static BluetoothManager instance = null;
    private static StringBuffer textBuffer = null;
    /**
     * Last classification written by selectDeviceKind; all three fields are overwritten on every
     * call, so they must be read straight after it.
     */
    private static String deviceKind = "phone";
    private static Integer deviceType = PHONE_TYPE;
    private static String deviceLabel = "Телефон";
    /**
     * foundAddresses and foundNames are parallel: element i of each describes the same device, so
     * every addition and removal is done on both at the same index.
     */
    private static Vector foundAddresses = null;
    private static Vector foundNames = null;
    /**
     * Addresses reported during the current inquiry; cleared in startScan and compared against
     * foundAddresses in inquiryCompleted to find devices that are gone.
     */
    private static Vector seenAddresses = null;
    public static LocalDevice localDevice = null;
    public static DiscoveryAgent agent = null;
    public static boolean enabled = true;
    public static DiscoveryListener listener = null;
    private static int btErrorCount = 0;
    public static int deviceCount;
    public static boolean inquiring;

    static
    {
        instance = null;
        enabled = true;
        // Each vector starts with room for 50 entries and grows by 20 at a time.
        BluetoothManager.foundAddresses = new Vector(50, 20);
        BluetoothManager.foundNames = new Vector(50, 20);
        BluetoothManager.seenAddresses = new Vector(50, 20);
        textBuffer = new StringBuffer();
        textBuffer.ensureCapacity(30);
        deviceCount = 0;
        inquiring = false;
    }

    public BluetoothManager()
    {
        // When disabled, the constructor does nothing: no thread is started and the static vectors
        // are left untouched.
        if (!enabled)
            return;
        boolean needInit = false;
        // If any one of the three vectors is missing, all three are recreated so the parallel
        // lists stay in step.
        if (foundAddresses == null)
        {
            needInit = true;
        } else if (foundNames == null)
        {
            needInit = true;
        } else if (seenAddresses == null)
        {
            needInit = true;
        }
        if (needInit)
        {
            foundAddresses = new Vector(50, 20);
            foundNames = new Vector(50, 20);
            seenAddresses = new Vector(50, 20);
        }
        boolean btOk = true;
        try
        {
            localDevice = LocalDevice.getLocalDevice();
            agent = localDevice.getDiscoveryAgent();
        }
        catch (BluetoothStateException localBluetoothStateException)
        {
            // Each failure raises the count, which goes into MainCanvas.messageTag as BSE1, then
            // BSE2 and so on; no scan thread is started.
            btErrorCount += 1;
            MainCanvas.messageTag = "BSE" + String.valueOf(btErrorCount);
            btOk = false;
            localDevice = null;
            agent = null;
            inquiryBalance -= 1;
        }

        if (btOk)
        {
            // The inquiry runs on its own thread so the constructor returns at once.
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    public final void run()
    {
        startScan();
    }

    public final void startScan()
    {
        // Clearing here makes seenAddresses hold only this inquiry's devices, which
        // inquiryCompleted depends on.
        seenAddresses.removeAllElements();
        listener = this;
        try
        {
            // GIAC asks for all generally discoverable devices; results arrive through
            // deviceDiscovered and inquiryCompleted on this instance.
            BluetoothManager.agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException localBluetoothStateException)
        {
            // If the inquiry cannot start, inquiryCompleted does not run for it, so its cleanup is
            // done here instead, with inquiryBalance lowered rather than raised.
            inquiring = false;
            instance = null;
            inquiryBalance -= 1;
        }
    }

    /**
     * Reports a device learned from the network rather than over the radio, always classified as
     * smart through selectDeviceKind(512, 12). The name goes into registerDevice with the literal
     * event label as its second argument, and a session is watched only when registerDevice
     * returns true.
     */
    public static final void reportNetDevice(String name)
    {
        String eventType = "FromNet ";
        DateValue dv = new DateValue(System.currentTimeMillis());

        selectDeviceKind(512, 12);

        System.out.println("deviceInEventFromNet");
        System.out.println(eventType);
        System.out.println(name);
        if (SyncThread.registerDevice(name, eventType, deviceType, dv, deviceKind))
            SyncThread.watchSession(name);
    }

    /**
     * Called by the platform once for each device response. The cached friendly name is tried
     * first, and the device itself is queried only if that gives nothing. An IOException from
     * either attempt leaves the name empty, and an empty name falls back to the label of the
     * device kind.
     */
    public final void deviceDiscovered(RemoteDevice remoteDev, DeviceClass devClass)
    {
        deviceCount += 1;
        inquiring = true;

        int major = devClass.getMajorDeviceClass();
        int minor = devClass.getMinorDeviceClass();
        boolean found = false;
        DateValue dv = new DateValue(System.currentTimeMillis());
        String deviceName = null;
        try
        {
            deviceName = remoteDev.getFriendlyName(false);
        } catch (IOException localIOException) {
        }
        if ((deviceName == null) || (deviceName.length() == 0))
        {
            try
            {
                deviceName = remoteDev.getFriendlyName(true);
            } catch (IOException localIOException) {
            }
        }
        if (deviceName == null)
            deviceName = "";
        // Line breaks are removed from the name before it is stored or printed.
        if (deviceName.length() > 0)
            deviceName = stripNewlines(deviceName);
        String address = remoteDev.getBluetoothAddress();
        selectDeviceKind(major, minor);

        if (deviceName.length() == 0)
            deviceName = deviceLabel;
        // Only the first response for an address in this inquiry is reported; repeats within the
        // same scan leave found false and are ignored.
        if (!seenAddresses.contains(address))
        {
            seenAddresses.addElement(address);
            // A new address is appended to both parallel lists. A known address keeps its slot,
            // but its stored name is replaced if the device now reports a different one. Either
            // way the device is registered again with SyncThread.
            if (!foundAddresses.contains(address))
            {
                foundAddresses.addElement(address);
                foundNames.addElement(deviceName);
                found = true;
            } else
            {
                found = true;
                int index = foundAddresses.indexOf(address);
                // The bounds check keeps a name lookup from failing if the two lists ever differ
                // in length.
                if ((index >= 0) && (index < foundNames.size()))
                {
                    String existingName = (String)foundNames.elementAt(index);
                    if (!existingName.equals(deviceName))
                        foundNames.setElementAt(deviceName, index);
                }
            }
        }
        if (found)
        {
            System.out.println("deviceInEvent");
            System.out.println(deviceName);
            System.out.println(address);
            SyncThread.registerDevice(address, deviceName, deviceType, dv, deviceKind);
        }

        inquiring = false;
    }

    /**
     * Runs once when the inquiry ends, whatever the result code. Each known device not seen in
     * this scan is queued as lost and dropped from both lists at the same index. Example: known
     * [A, B, C] with seen [B] removes A at 0, steps back to recheck B now at 0 and keeps it, then
     * removes C.
     */
    public final void inquiryCompleted(int result)
    {
        try
        {
           for (int jj = 0; jj < foundAddresses.size(); jj++)
            {
                boolean alreadySeen = seenAddresses.contains(foundAddresses.elementAt(jj));
                if (!alreadySeen)
                {
                    System.out.println("deviceOutEvent");
                    String address = (String)foundAddresses.elementAt(jj);
                    String name = (String)foundNames.elementAt(jj);
                    System.out.println(address);
                    System.out.println(name);
                    SyncThread.queueDeviceLost(address);

                    foundAddresses.removeElementAt(jj);
                    foundNames.removeElementAt(jj);
                    // step back so the element shifted into this slot is checked next
                    jj--;
                }
            }
        }
        finally
        {
            // Runs even if a list access throws, so instance is released and inquiryBalance raised
            // for every completed inquiry.
            inquiring = false;
            instance = null;
            inquiryBalance += 1;
        }
    }

    public final void servicesDiscovered(int transID, ServiceRecord[] records)
    {
    }

    public final void serviceSearchCompleted(int transID, int respCode)
    {
    }

    public final void stopInquiry()
    {
        // Cancelling an active inquiry makes the platform end it, which leads to inquiryCompleted
        // and its cleanup.
        if (agent != null)
            agent.cancelInquiry(this);
    }

    /**
     * Deletes every line feed (code 10) and then every carriage return (code 13), reusing the
     * static textBuffer, whose contents each call overwrites. Example: "A\r\nB" loses the \n, then
     * the \r, and returns "AB".
     */
    private static String stripNewlines(String s)
    {
        if (textBuffer == null)
        {
            textBuffer = new StringBuffer();
            textBuffer.ensureCapacity(30);
        }
        textBuffer.setLength(0);
        textBuffer.append(s);

        int index = textBuffer.toString().indexOf(10);
        while (index != -1) {
            textBuffer.deleteCharAt(index);

            index = textBuffer.toString().indexOf(10);
        }

        index = textBuffer.toString().indexOf(13);
        while (index != -1) {
            textBuffer.deleteCharAt(index);

            index = textBuffer.toString().indexOf(13);
        }

        return textBuffer.toString();
    }

    /**
     * Maps a major/minor class pair onto the shared kind fields. Major 512 gives smart for minor
     * 12 and phone otherwise. Major 256 gives note for 12, winmob for 20 and comp otherwise. Any
     * other major gives comp. Example: (256, 20) sets winmob with WINMOB_TYPE.
     */
    private static void selectDeviceKind(int major, int minor)
    {
        if (major == 512)
        {
            if (minor == 12)
            {
                deviceKind = "smart";
                deviceType = SMART_TYPE;
                deviceLabel = "Смартфон";
            } else
            {
                deviceKind = "phone";
                deviceType = PHONE_TYPE;
                deviceLabel = "Телефон";
            }
        }
        else if (major == 256)
        {
            if (minor == 4)
            {
                deviceKind = "comp";
                deviceType = COMP_TYPE;
                deviceLabel = "Компьютер";
            }
            else if (minor == 12)
            {
                deviceKind = "note";
                deviceType = NOTE_TYPE;
                deviceLabel = "Ноутбук";
            }
            else if (minor == 20)
            {
                deviceKind = "winmob";
                deviceType = WINMOB_TYPE;
                deviceLabel = "Коммуникатор";
            }
            else
            {
                deviceKind = "comp";
                deviceType = COMP_TYPE;
                deviceLabel = "Компьютер";
            }
        }
        else
        {
            deviceKind = "comp";
            deviceType = COMP_TYPE;
            deviceLabel = "Компьютер";
        }
    }

    /**
     * Turns a kind string written by selectDeviceKind back into its type. An unknown kind falls
     * back to PHONE_TYPE, and a null kind throws NullPointerException because equals is called on
     * it.
     */
    public static final Integer typeForKind(String kind)
    {
        if (kind.equals("phone"))
            return PHONE_TYPE;
        if (kind.equals("smart"))
            return SMART_TYPE;
        if (kind.equals("comp"))
            return COMP_TYPE;
        if (kind.equals("comp"))
            return COMP_TYPE;
        if (kind.equals("winmob"))
            return WINMOB_TYPE;
        if (kind.equals("note"))
            return NOTE_TYPE;

        return PHONE_TYPE;
    }
}
