/*
 * Runs as a thread that reads framed server traffic from MainCanvas.socketInput and turns each
 * frame into changes of shared static state. A frame whose first byte is '=' carries a picture,
 * which is decoded and stored in SyncThread maps and queues. Any other frame is text ended by two
 * zero bytes; it is decoded as UTF-8 and routed by its pipe-separated prefix to a SyncThread queue
 * or to the public flags below, which other classes poll. Lines prefixed "23|" are buffered in
 * messageQueue between resetState and a closing "23|||" or "23|0" reply, which flushQueue hands on
 * in one batch. playPlayer and releasePlayers drive the three MainCanvas sound players, and
 * splitFields, joinFields and extractField rewrite one date field of a 20-field line.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class ResponseReader extends Thread
{
    public static boolean connected;
    
    /**
     * Holds its initial value until the "id" branch of readLoop overwrites it with each polled
     * device address.
     */
    private String btAddress = "_bt_address";
    
    /**
     * Public flags shared with other classes: readLoop sets them from server replies, and other
     * code reads and resets them to start or check a request.
     */
    public static boolean ioError = false;
    public static boolean hasPendingConnect = false;
    public static boolean connecting = false;
    public static boolean linked = false;
    public static boolean awaitingAck = false;
    public static boolean friendsListPending = false;
    public static boolean friendsAnswered = false;
    public static boolean friendsListAnswered = false;
    public static boolean recentRequestPending = false;
    public static boolean blocked = false;
    public static boolean recentAnswered = false;
    public static boolean ready = false;
    public static boolean busy = false;
    public static boolean active = false;
    public static boolean confirmPending = false;
    public static boolean enabled = true;
    public static int retryCount = 0;
    public static boolean lostConnection = false;
    public static boolean infoAnswered = false;
    public static boolean infoPending = false;
    public static boolean suspended = false;
    /**
     * Starts true; resetState clears it and each "23|||" or "23|0" reply sets it again.
     */
    public static boolean ackReceived = true;
    public static int ackCounter = 0;
    public static boolean profileRequestPending = false;
    public static boolean profileEmpty = false;
    public static boolean profileAnswered = false;
    public static boolean flagZ = false;
    public static boolean feedComplete = false;
    public static boolean feedReceived = false;
    public static int unusedCounter = 0;
    
    /**
     * Each "62|" reply clears waitingForPartReply, and partAccepted becomes true only when field 2
     * of that reply is "1".
     */
    public static boolean waitingForPartReply = false;
    public static boolean partAccepted = false;
    /**
     * True from resetState until flushQueue or markDisconnected; while false, incoming "23|" lines
     * are dropped instead of queued.
     */
    private static boolean collecting = false;
    /**
     * Lines of the current "23|" batch in arrival order; Vector with room for 11 entries that
     * grows by 10 at a time.
     */
    private static Vector messageQueue = new Vector(11, 10);
    /**
     * Starts true; within this class only flushQueue changes it, clearing it when a batch turns
     * out empty.
     */
    public static boolean hasMessages = true;
    /**
     * Reused by every joinFields call; toString copies the content, so a returned String is
     * unaffected by the next call.
     */
    private static StringBuffer joinBuffer = new StringBuffer(200);
    /**
     * 15 slots filled by TextUtils.splitPipeFields15 for each dispatched message; the handlers
     * read indexes up to 10, and every split overwrites the previous contents.
     */
    private static String[] fields = new String[0xf];
    /**
     * 20 slots matching the 20 positions that splitFields writes and joinFields reads.
     */
    private static String[] buffer = new String[0x14];
    
    /**
     * Per-sound switches checked by playPlayer; a call with force set plays the sound even when
     * its switch is off.
     */
    public static boolean messageSoundEnabled = true;
    public static boolean notifySoundEnabled = true;
    public static boolean eventSoundEnabled = true;
    /**
     * Monitor for playPlayer, so sound starts and vibration from different threads run one at a
     * time.
     */
    private static Object playerLock = new Object();
    
    /**
     * Counts canned profiles produced in "id" mode; its parity picks which of the two canned lines
     * is sent.
     */
    private static int messageCounter = 0;

    /**
     * Opens a new "23|" batch: drops anything left from an earlier batch, zeroes
     * SyncThread.infoCounter and ackCounter, marks the info request pending and unanswered, and
     * sets collecting so readLoop starts queuing "23|" lines.
     */
    public static final void resetState()
    {
        messageQueue.removeAllElements();
        SyncThread.infoCounter = 0;
        infoPending = true;
        lostConnection = false;
        infoAnswered = false;
        suspended = false;
        ackReceived = false;
        ackCounter = 0;
        collecting = true;
    }

    /**
     * Ends batching without a reply: the request counts as answered but suspended, ackCounter is
     * set to 5, and the queue is emptied.
     */
    public static final void markDisconnected()
    {
        // Clearing collecting first means any "23|" line arriving later is ignored by readLoop
        // instead of being queued.
        collecting = false;
        infoPending = false;
        lostConnection = false;
        infoAnswered = true;
        suspended = true;
        ackCounter = 5;
        messageQueue.removeAllElements();
    }

    /**
     * Appends without checks, so duplicates and empty strings are kept; readLoop calls it only
     * while collecting is true.
     */
    public static final void queueMessage(String str)
    {
        messageQueue.addElement(str);
    }

    /**
     * Hands every queued line to SyncThread.addHistoryLine in arrival order, then empties the
     * queue and stops collecting. It returns false, and clears hasMessages, only when the batch
     * was empty; for example three queued lines give three addHistoryLine calls and a result of
     * true.
     */
    public static final boolean flushQueue()
    {
        boolean hadMessages = true;
        int size = messageQueue.size();
        for(int i = 0; i < size; i++)
            SyncThread.addHistoryLine((String)messageQueue.elementAt(i), true);

        // Collecting stops before the queue is cleared, so the batch is closed even when it held
        // no lines.
        collecting = false;
        messageQueue.removeAllElements();
        // Size was taken before the queue was cleared, so this tests what the batch held.
        if(size <= 0)
        {
            hadMessages = false;
            hasMessages = false;
        }
        return hadMessages;
    }

    /**
     * Reads frames until the stream ends or fails; each pass assembles one frame byte by byte,
     * decodes it and dispatches it once, then starts the next. It returns only through the catch
     * blocks at the end, which also ends the thread through run.
     */
    public final void readLoop()
    {
        // test mode: feeds generated friend entries instead of reading the socket
        if(MainCanvas.idParam.equals("id"))
        {
            // Loops with no exit, so in "id" mode the socket code below is not reached.
            do
            {
                SyncThread.echoPaused = false;
                try
                {
                    // Object.wait needs the monitor of this, hence the synchronized block;
                    // wait(50L) gives a poll of roughly every 50 ms unless notified earlier.
                    synchronized(this)
                    {
                        wait(50L);
                    }
                }
                catch(InterruptedException _ex)
                {
                }
                boolean hasNewDevice = false;
                if(!SyncThread.newDeviceAddressQueue.isEmpty())
                    hasNewDevice = true;
                if(hasNewDevice)
                {
                    // The address, name and extra queues are polled together so the three stay
                    // aligned entry for entry, even though only the address is used.
                    btAddress = (String)SyncThread.newDeviceAddressQueue.poll();
                    SyncThread.newDeviceNameQueue.poll();
                    SyncThread.newDeviceExtraQueue.poll();
                    String message = null;
                    // Even counter values produce a filled-in profile and odd values an empty one,
                    // so consecutive devices alternate between the two.
                    if(messageCounter % 2 == 0)
                        message = "123|3|55|6|User " + String.valueOf(messageCounter) + "|m|26|alex|example|thinking very very hard";
                    else
                        message = "124|4|56|||||||";
                    messageCounter++;
                    SyncThread.queueDeviceProfile(btAddress, message);
                }
                // echoPaused is false while waiting for input and true while a frame is handled,
                // with echoCounter restarted at zero after each pass.
                SyncThread.echoPaused = true;
                SyncThread.echoCounter = 0;
            }
            while(true);
        }
        
        try
        {
            ByteArrayOutputStream byteArrayOutputStream;
            int ch;
            String messageText, messageLine, line; 
            boolean isTextMessage;
            // One output stream is reused for every text frame and reset at the start of each
            // pass.
            byteArrayOutputStream = new ByteArrayOutputStream();
            ch = 0;
            while (true)
            {
                Thread.yield();
                
                // Per-frame state is reset here so nothing from the previous frame carries over.
                byteArrayOutputStream.reset();
                ch = 0;
                isTextMessage = true;
                SyncThread.echoPaused = false;
            
                // a leading '=' (61) marks a picture frame, anything else is a text message
                for (int byteNumber=1; ; byteNumber++)
                {
                    // Blocks until a byte arrives; a read of -1 means end of stream and is turned
                    // into IOException so it takes the same exit as a read failure.
                    ch = MainCanvas.socketInput.read();
                    // the server closed the connection: lost as on a read error
                    if (ch == -1)
                        throw new IOException();
                    // bytesReceived counts every byte taken from the socket, including frame
                    // markers and terminators.
                    MainCanvas.bytesReceived += 1;
                    
                    Thread.yield();
                    // Only the first byte picks the frame type; later '=' bytes in a text frame
                    // are kept as ordinary text.
                    if (byteNumber==1)
                    {
                        if (ch == 61)
                            isTextMessage = false;
                    }
                    
                    if (isTextMessage==false)
                    {
                        // In a picture frame this branch runs on the first byte itself, so the
                        // whole picture is read inside this block. The header is a 4-byte
                        // big-endian length, a 4-byte user id, a 4-byte version and a 1-byte kind,
                        // followed by length bytes of image data.
                        if(ch == 61)
                        {
                            int b1 = MainCanvas.socketInput.read();
                            int b2 = MainCanvas.socketInput.read();
                            int b3 = MainCanvas.socketInput.read();
                            int b4 = MainCanvas.socketInput.read();
                            int pictureLength = 0;
                            // These two lines compute b1<<24 | b2<<16 | b3<<8 | b4; for example
                            // bytes 0, 0, 1, 0 give 256.
                            pictureLength = (pictureLength = (pictureLength = (pictureLength = 0) | b1) << 8) | b2;
                            pictureLength = (pictureLength = (pictureLength = (pictureLength = pictureLength << 8) | b3) << 8) | b4;
                            System.out.println("Picture length");
                            System.out.println(pictureLength);
                            // A zero or negative length ends the frame after the 4 length bytes,
                            // with nothing else read.
                            if(pictureLength > 0)
                            {
                                int b5 = MainCanvas.socketInput.read();
                                int b6 = MainCanvas.socketInput.read();
                                int b7 = MainCanvas.socketInput.read();
                                int b8 = MainCanvas.socketInput.read();
                                int userIdValue = 0;
                                // Same big-endian assembly as the length; the id is kept as its
                                // decimal string, which is used as the key in the SyncThread maps.
                                userIdValue = (userIdValue = (userIdValue = (userIdValue = 0) | b5) << 8) | b6;
                                userIdValue = (userIdValue = (userIdValue = (userIdValue = userIdValue << 8) | b7) << 8) | b8;
                                String imgUserId = String.valueOf(userIdValue);
                                b5 = MainCanvas.socketInput.read();
                                b6 = MainCanvas.socketInput.read();
                                b7 = MainCanvas.socketInput.read();
                                b8 = MainCanvas.socketInput.read();
                                int imageVersion = 0;
                                // The b5 to b8 variables are reused for the next 4 bytes, which
                                // form the image version.
                                imageVersion = (imageVersion = (imageVersion = (imageVersion = 0) | b5) << 8) | b6;
                                imageVersion = (imageVersion = (imageVersion = (imageVersion = imageVersion << 8) | b7) << 8) | b8;
                                System.out.println("image_version");
                                System.out.println(imageVersion);
                                // One byte selects what the picture is for: 1 and 3 are handled
                                // below, and any other value is read and then dropped.
                                int imageKind = MainCanvas.socketInput.read();
                                ByteArrayOutputStream pictureBytes = new ByteArrayOutputStream();
                                int idx = 0;
                                // Copies at most pictureLength bytes and stops early at end of
                                // stream, so pictureData can be shorter than announced.
                                for(idx = 0; idx < pictureLength; idx++)
                                {
                                    int pictureByte = MainCanvas.socketInput.read();
                                    if(pictureByte == -1)
                                        break;
                                    pictureBytes.write(pictureByte);
                                    MainCanvas.bytesReceived += 1L;
                                    Thread.yield();
                                }
                                byte pictureData[] = pictureBytes.toByteArray();
                                System.out.println(pictureData.length);
                                // messageTag briefly shows the byte count received for the
                                // picture.
                                MainCanvas.messageTag = String.valueOf(pictureData.length);
                                try
                                {
                                    // Kind 1: the image is stored per user id and a screen refresh
                                    // is requested.
                                    if(imageKind == 1)
                                    {
                                        Image image = Image.createImage(pictureData, 0, pictureData.length);
                                        // This runs after createImage, so a picture that fails to
                                        // decode records no version and no image.
                                        SyncThread.imageVersions.put(imgUserId, String.valueOf(imageVersion));
                                        // A ByteChunk is queued for saving only when
                                        // SyncThread.userStatuses already has an entry for this
                                        // user.
                                        if(null != SyncThread.userStatuses.get(imgUserId))
                                        {
                                            ByteChunk chunk = new ByteChunk(Integer.parseInt(imgUserId), imageVersion, pictureData);
                                            SyncThread.pendingSaves.addElement(chunk);
                                        }
                                        SyncThread.loadedImages.put(imgUserId, image);
                                        SyncThread.refreshRequested = true;
                                    } else 
                                    if(imageKind == 3)
                                    {
                                        // Kind 3 replaces the single SyncThread.image rather than
                                        // a per-user entry, and queues the bytes as a pending
                                        // update.
                                        SyncThread.image = Image.createImage(pictureData, 0, pictureData.length);
                                        SyncThread.imageUserId = imgUserId;
                                        ByteChunk chunk = new ByteChunk(Integer.parseInt(imgUserId), imageVersion, pictureData);
                                        SyncThread.pendingUpdates.addElement(chunk);
                                        SyncThread.updateRequested = true;
                                        System.out.println("Picture downloaded");
                                    }
                                    if(imgUserId.equals(MainCanvas.userId))
                                        ;
                                }
                                catch(Exception _ex)
                                {
                                    // On a decode or parse failure, "exp" is appended to the byte
                                    // count in messageTag and the picture is discarded.
                                    MainCanvas.messageTag = (new StringBuffer(String.valueOf(MainCanvas.messageTag))).append("exp").toString();
                                    System.out.println("Picture exp downloaded");
                                }
                            }
                            // Ends the byte loop right after a picture frame, whatever its length
                            // or kind.
                            break;
                        }
                    }
                    
                    if(isTextMessage)
                    {
                        // two zero bytes end the message, a single zero byte is kept
                        if(ch == 0)
                        {
                            // One extra byte is read to tell an end marker from data: for example
                            // '2', '9', 0, 0 ends the frame as "29", while 0 followed by 'A' keeps
                            // both bytes.
                            int next = MainCanvas.socketInput.read();
                            MainCanvas.bytesReceived += 1L;
                            // A -1 here is not from the stream; it only marks the frame end for
                            // the check below, since a real end of stream already threw.
                            if(next == 0)
                                ch = -1;
                            else
                            {
                                byteArrayOutputStream.write(ch);
                                byteArrayOutputStream.write(next);
                            }
                            Thread.yield();
                        } else
                        {
                            byteArrayOutputStream.write(ch);
                        }
                    }
                    
                    // Reached by a text frame only after a double zero byte; a text frame with no
                    // terminator keeps the loop reading.
                    if(ch==-1)
                        break;
                }
                // The frame is complete, so echoing is paused and its counter restarted before the
                // frame is handled.
                SyncThread.echoPaused = true;
                SyncThread.echoCounter = 0;
                messageText = "";
                if(isTextMessage)
                {
                    // Text frames are decoded as UTF-8; picture frames leave messageText empty.
                    messageText = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                    System.out.println("Just From Read");
                    System.out.println(messageText);
                    // leading zeros are stripped
                    if(messageText.startsWith("0"))
                    {
                        // Skips every leading '0', so "0029" becomes "29", and sets
                        // TextUtils.sizeSuffix to "!" whenever any were removed.
                        int j;
                        for(j = 0; j < messageText.length() && messageText.charAt(j) == '0';)
                            j++;
                        messageText = messageText.substring(j);
                        TextUtils.sizeSuffix = "!";
                    }
                }
                // After a frame, messageTag holds the running total of bytes received.
                MainCanvas.messageTag = String.valueOf(MainCanvas.bytesReceived);
                
                // dispatch the message; break ends only this message
                do
                {
                    // Picture frames were fully handled while reading and skip dispatch.
                    if(!isTextMessage)
                        break;
                    
                    // Tests run in this order, and exact matches such as "26|0" are placed before
                    // the matching prefix test such as "26|"; reordering would route those replies
                    // to the general handler.
                    if(messageText.startsWith("13|0"))
                    {
                        MainCanvas.exitApp(messageText);
                        break;
                    }
                    if(messageText.startsWith("38|"))
                    {
                        SyncThread.queuePasswordAnswer(messageText);
                        // Setting the password counter to its limit after queuing the answer.
                        SyncThread.passwordCounter = SyncThread.passwordLimit;
                        break;
                    }
                    // Both "1|" and "2|" replies go to the same authorization queue.
                    if(messageText.startsWith("1|"))
                    {
                        SyncThread.queueAuthReply(messageText);
                        break;
                    }
                    if(messageText.startsWith("2|"))
                    {
                        SyncThread.queueAuthReply(messageText);
                        break;
                    }
                    // The bare "29" reply refreshes the main screen only when no request on the
                    // "27" path is pending.
                    if(messageText.equals("29"))
                    {
                        if(!recentRequestPending)
                            MainCanvas.markRefreshed();
                        break;
                    }
                    // These two forms carry no data and are dropped before the general "39|"
                    // handler sees them.
                    if(messageText.equals("39|0") || messageText.startsWith("39|||"))
                        break;
                    if(messageText.startsWith("39|"))
                    {
                        // Field 1 selects which group of MainCanvas labels and prices fields 2 to
                        // 4 fill; values other than "1" to "4" change nothing.
                        TextUtils.splitPipeFields15(messageText, fields);
                        if(fields[1].equals("1"))
                        {
                            MainCanvas.eventsLabel = fields[3];
                            MainCanvas.giftPrice = fields[4];
                        } else
                        if(fields[1].equals("2"))
                        {
                            MainCanvas.directPrefix = fields[2];
                            MainCanvas.directPhone = fields[3];
                            MainCanvas.balanceText = fields[4];
                        } else
                        if(fields[1].equals("3"))
                        {
                            MainCanvas.smsPrefix = fields[2];
                            MainCanvas.nearbyLabel = fields[3];
                            MainCanvas.smsPrice = fields[4];
                        } else
                        if(fields[1].equals("4"))
                        {
                            MainCanvas.smsPrefix2 = fields[2];
                            MainCanvas.dialogLabel = fields[3];
                            MainCanvas.meetingsPrice = fields[4];
                        }
                        break;
                    }
                    // "37|0" and "37|||" are matched exactly and switch SyncThread state; any
                    // other "37|" line is used only while SyncThread.isBusy() is true.
                    if(messageText.equals("37|0"))
                    {
                        SyncThread.setPending();
                        break;
                    }
                    if(messageText.equals("37|||"))
                    {
                        SyncThread.setRetry();
                        break;
                    }
                    if(messageText.startsWith("37|"))
                    {
                        if(SyncThread.isBusy())
                        {
                            // Date field 6 is adjusted and the line rebuilt as 20 fields before it
                            // is queued.
                            String ack = extractField(messageText, 6);
                            SyncThread.queueAck(ack);
                        }
                        break;
                    }
                    if(messageText.startsWith("34|"))
                    {
                        SyncThread.queueFriendRemoval(messageText);
                        break;
                    }
                    
                    if(messageText.startsWith("35|"))
                    {
                        SyncThread.queueNewFriend(messageText);
                        break;
                    }
                    if(messageText.startsWith("31|"))
                    {
                        // For "31|" lines the date sits in field 13.
                        line = extractField(messageText, 13);
                        SyncThread.queueConfirm(line);
                        break;
                    }
                    if(messageText.startsWith("61|"))
                    {
                        System.out.println("StartScreen.ACTION_IMAGE_DOWNLOAD_PS1_str");
                        System.out.println(messageText);
                        TextUtils.splitPipeFields15(messageText, fields);
                        // Only a kind "3" reply with field 3 equal to "0" for the user whose photo
                        // is open sets imageUserId; all other "61|" lines are logged and dropped.
                        if(fields[1].equals("3") && fields[3].equals("0") && fields[2].equals(MainCanvas.photoUserId))
                            SyncThread.imageUserId = fields[2];
                        break;
                    }
                    // "26|1" clears all three profile flags; "26|0" marks an empty answer; "26|||"
                    // marks an answer that is not empty; other "26|" lines are queued as data.
                    if(messageText.equals("26|1"))
                    {
                        profileRequestPending = false;
                        profileEmpty = false;
                        profileAnswered = false;
                        break;
                    }
                    if(messageText.equals("26|0"))
                    {
                        profileRequestPending = false;
                        profileEmpty = true;
                        profileAnswered = true;
                        break;
                    }
                    if(messageText.equals("26|||"))
                    {
                        profileRequestPending = false;
                        profileEmpty = false;
                        profileAnswered = true;
                        break;
                    }
                    if(messageText.startsWith("26|"))
                    {
                        SyncThread.queueProfileAnswer(messageText);
                        break;
                    }
                    // The "27" replies follow the same pattern as "26", with blocked in place of
                    // profileEmpty.
                    if(messageText.equals("27|1"))
                    {
                        recentRequestPending = false;
                        blocked = false;
                        recentAnswered = false;
                        break;
                    }
                    if(messageText.equals("27|0"))
                    {
                        recentRequestPending = false;
                        blocked = true;
                        recentAnswered = true;
                        break;
                    }
                    // This form also carries a client id in field 3, which is stored before the
                    // flags are set.
                    if(messageText.startsWith("27|||"))
                    {
                        TextUtils.splitPipeFields15(messageText, fields);
                        MainCanvas.clientId = fields[3];
                        recentRequestPending = false;
                        blocked = false;
                        recentAnswered = true;
                        break;
                    }
                    if(messageText.startsWith("27|"))
                    {
                        // Data lines on this path have their date in field 10.
                        line = extractField(messageText, 10);
                        SyncThread.queueRecentAnswer(line);
                        break;
                    }
                    // Any "62" reply ends the wait; only a data line whose field 2 is "1" counts
                    // as accepted.
                    if(messageText.equals("62|0"))
                    {
                        waitingForPartReply = false;
                        partAccepted = false;
                        break;
                    }
                    if(messageText.startsWith("62|"))
                    {
                        TextUtils.splitPipeFields15(messageText, fields);
                        if(fields[2].equals("1"))
                        {
                            waitingForPartReply = false;
                            partAccepted = true;
                        } else
                        {
                            waitingForPartReply = false;
                            partAccepted = false;
                        }
                        break;
                    }
                    // "25|0" is dropped, "25|||" marks the feed complete, and other "25|" lines
                    // are queued as incoming messages with the date in field 11.
                    if(messageText.equals("25|0"))
                        break;
                    if(messageText.equals("25|||"))
                    {
                        feedComplete = true;
                        break;
                    }
                    if(messageText.startsWith("25|"))
                    {
                        line = extractField(messageText, 11);
                        SyncThread.queueIncomingMessage(line);
                        feedReceived = true;
                        break;
                    }
                    // Same queue and date field as "25|" data, but the event sound (channel 2) is
                    // played with vibration.
                    if(messageText.startsWith("24|"))
                    {
                        line = extractField(messageText, 11);
                        SyncThread.queueIncomingMessage(line);
                        playPlayer(2, true, false);
                        break;
                    }
                    // "23|||" and "23|0" both close a batch. The flags change only while
                    // collecting, and lostConnection becomes true only when the closed batch held
                    // no lines.
                    if(messageText.equals("23|||"))
                    {
                        ackReceived = true;
                        if(collecting)
                        {
                            // flushQueue returns true when lines were queued, so lostConnection
                            // becomes false; an empty batch makes it true.
                            lostConnection = !flushQueue();
                            infoPending = false;
                            infoAnswered = true;
                            suspended = false;
                        }
                        break;
                    }
                    if(messageText.equals("23|0"))
                    {
                        ackReceived = true;
                        if(collecting)
                        {
                            lostConnection = !flushQueue();
                            infoPending = false;
                            infoAnswered = true;
                            suspended = false;
                        }
                        break;
                    }
                    // Data lines of a batch are queued only while collecting is true, with date
                    // field 11 adjusted; outside a batch they are dropped.
                    if(messageText.startsWith("23|"))
                    {
                        if(collecting)
                        {
                            line = extractField(messageText, 11);
                            queueMessage(line);
                        }
                        break;
                    }
                    // "14|0" and "14|||" are handled alike: the friends list is marked answered
                    // and no longer active; other "14|" lines are queued as list entries.
                    if(messageText.equals("14|0"))
                    {
                        MainCanvas.messageTag = messageText;
                        friendsListPending = false;
                        friendsListAnswered = true;
                        SyncThread.friendsRequestActive = false;
                        break;
                    }
                    if(messageText.equals("14|||"))
                    {
                        MainCanvas.messageTag = messageText;
                        friendsListPending = false;
                        friendsListAnswered = true;
                        SyncThread.friendsRequestActive = false;
                        break;
                    }
                    if(messageText.startsWith("14|"))
                    {
                        SyncThread.queueReceived(messageText);
                        break;
                    }
                    if(messageText.startsWith("15|"))
                    {
                        TextUtils.splitPipeFields15(messageText, fields);
                        // Only "15|" lines whose field 1 is "1" are queued; other values are
                        // dropped.
                        if(fields[1].equals("1"))
                        {
                            SyncThread.queueDiscard(messageText);
                        }
                        break;
                    }
                    if(messageText.startsWith("19|"))
                    {
                        System.out.println("ACTION_STATUS_MEET_PS1_str");
                        System.out.println(messageText);
                        SyncThread.queueUserStatus(messageText);
                        break;
                    }
                    if(messageText.startsWith("18|"))
                    {
                        System.out.println("DeviceDB.friendOnOffNetEvent");
                        System.out.println(messageText);
                        SyncThread.queuePresence(messageText);
                        break;
                    }
                    // Queued like the other status lines, but this reply also plays the event
                    // sound with vibration.
                    if(messageText.startsWith("28|"))
                    {
                        SyncThread.queueContactStatus(messageText);
                        playPlayer(2, true, false);
                        break;
                    }
                    // Checked before "22|", so a line starting with MainCanvas.sessionKey goes to
                    // queueContactClear without any sound.
                    if(messageText.startsWith(MainCanvas.sessionKey))
                    {
                        SyncThread.queueContactClear(messageText);
                        break;
                    }
                    if(messageText.startsWith("22|"))
                    {
                        SyncThread.queueContactClear(messageText);
                        playPlayer(2, true, false);
                        break;
                    }
                    if(messageText.startsWith("21|"))
                    {
                        // Spins with Thread.yield until BluetoothManager.inquiring is false, with
                        // no time limit, so no further frames are read while an inquiry runs.
                        boolean inquiring;
                        inquiring = BluetoothManager.inquiring;
                        while(inquiring) //wait for processing
                        {
                            Thread.yield();
                            inquiring = BluetoothManager.inquiring;
                        }
                        TextUtils.splitPipeFields15(messageText, fields);
                        // Only field 1 of the "21|" line is passed to BluetoothManager.
                        BluetoothManager.reportNetDevice(fields[1]);
                        break;
                    }
                    // "17|0" also sets TextUtils.dirtyFlag and ends the active friends request;
                    // "17|||" only ends the wait and marks the answer.
                    if(messageText.equals("17|0"))
                    {
                        MainCanvas.messageTag = messageText;
                        awaitingAck = false;
                        TextUtils.dirtyFlag = true;
                        SyncThread.friendsRequestActive = false;
                        friendsAnswered = true;
                        break;
                    }
                    if(messageText.equals("17|||"))
                    {
                        MainCanvas.messageTag = messageText;
                        awaitingAck = false;
                        friendsAnswered = true;
                        break;
                    }
                    if(messageText.startsWith("17|"))
                    {
                        SyncThread.queueFriendsAnswer(messageText);
                        break;
                    }
                    // "12|0" and "12|||" both set linked but differ in connecting; other "12|"
                    // lines mark a pending connect and queue the line with date field 3 adjusted.
                    if(messageText.equals("12|0"))
                    {
                        MainCanvas.messageTag = messageText;
                        hasPendingConnect = false;
                        connecting = true;
                        linked = true;
                        TextUtils.loadingFlag = true;
                        TextUtils.readyFlag = true;
                        SyncThread.chatRequestActive = false;
                        break;
                    }
                    if(messageText.startsWith("12|||"))
                    {
                        SyncThread.cacheChat(messageText);
                        MainCanvas.messageTag = messageText;
                        hasPendingConnect = false;
                        connecting = false;
                        linked = true;
                        break;
                    }
                    if(messageText.startsWith("12|"))
                    {
                        line = extractField(messageText, 3);
                        hasPendingConnect = true;
                        connecting = false;
                        SyncThread.queueChatStatus(line);
                        break;
                    }
                    // Both forms carry no data and are dropped; other "36|" lines are queued with
                    // date field 13 adjusted.
                    if(messageText.equals("36|0") || messageText.equals("36|||"))
                        break;
                    if(messageText.startsWith("36|"))
                    {
                        line = extractField(messageText, 13);
                        SyncThread.queueDeviceInfo(line);
                        break;
                    }
                    if(messageText.startsWith("4|"))
                    {
                        TextUtils.splitPipeFields15(messageText, fields);
                        // The payload is the text after the second pipe: if fields[0] and
                        // fields[1] hold the text before the first and second pipe, "4|AB|x|y"
                        // gives the offset 1 + 2 + 2 = 5 and the payload "x|y".
                        SyncThread.queueDeviceProfile(fields[1], messageText.substring(fields[0].length() + fields[1].length() + 2));
                        break;
                    }
                    // "10|0" is dropped here, before the "9|" test.
                    if(messageText.equals("10|0"))
                        break;
                    if(messageText.startsWith("9|"))
                    {
                        // Waits, with no time limit, until SyncThread.sortingFlag clears, so the
                        // message vectors are not changed during a sort.
                        boolean sorting = SyncThread.sortingFlag;
                        while(sorting)
                        {
                            Thread.yield();
                            sorting = SyncThread.sortingFlag;
                        }
                        // The date in field 4 is adjusted first, and the rebuilt 20-field line is
                        // what gets stored.
                        messageLine = extractField(messageText, 4);
                        TextUtils.splitPipeFields15(messageLine, fields);
                        String chatUserId = fields[3];
                        // When field 8 is "1", earlier stored messages from the same user (field
                        // 3) that also have field 8 "1" are removed first.
                        if(fields[8].equals("1"))
                        {
                            for(int i = 0; i < SyncThread.messages.size(); i++)
                            {
                                line = (String)SyncThread.messages.elementAt(i);
                                // This split overwrites fields, which is why messageLine is split
                                // again after the loop.
                                TextUtils.splitPipeFields15(line, fields);
                                if(fields[8].equals("1") && chatUserId.equals(fields[3]))
                                {
                                    // messages, messageTimes and messageRead are parallel vectors,
                                    // so an index is removed from all three to keep them aligned.
                                    if(i >= 0 && i < SyncThread.messages.size())
                                        SyncThread.messages.removeElementAt(i);
                                    if(i >= 0 && i < SyncThread.messageTimes.size())
                                        SyncThread.messageTimes.removeElementAt(i);
                                    if(i >= 0 && i < SyncThread.messageRead.size())
                                        SyncThread.messageRead.removeElementAt(i);
                                }
                            }
                        }
                        TextUtils.splitPipeFields15(messageLine, fields);
                        // The line, its sort key and its read flag are appended at the same
                        // position in the three parallel vectors.
                        SyncThread.messages.addElement(messageLine);
                        System.out.println("Message Date");
                        System.out.println(fields[4]);
                        long key = TextUtils.dateToSortKey(fields[4]);
                        System.out.println(key);
                        SyncThread.messageTimes.addElement(new Long(key));
                        // A message counts as read only when the history screen shows an open chat
                        // with this sender; in that case the message is also passed to
                        // SyncThread.queueMessage.
                        if(MainCanvas.screenState == MainCanvas.HISTORY)
                        {
                            if(!MainCanvas.chatOpen || !MainCanvas.activeChatUserId.equals(fields[3]))
                                SyncThread.messageRead.addElement("f");
                            else
                            {
                                SyncThread.messageRead.addElement("t");
                                SyncThread.queueMessage(fields[3], fields[7]);
                            }
                        } else
                        {
                            SyncThread.messageRead.addElement("f");
                        }
                        SyncThread.cacheChatLine(messageLine, fields[3]);
                        // The new-message counter rises only while the history screen is showing
                        // this sender's address.
                        if(MainCanvas.screenState == MainCanvas.HISTORY && MainCanvas.historyAddress.equals(fields[3]))
                            MainCanvas.newMessageCount++;
                        SyncThread.attentionPending = true;
                        // A user id is requested only when no image is loaded for the sender yet.
                        if(!SyncThread.loadedImages.containsKey(fields[3]))
                            SyncThread.addUserId(fields[3]);
                        // Channel 0 is the message sound, played with vibration.
                        playPlayer(0, true, false);
                        break;
                    }
                    // "10|||" carries no data and is dropped before the general "10|" handler.
                    if(messageText.startsWith("10|||"))
                        break;
                    if(messageText.startsWith("10|"))
                    {
                        // Same sort wait as for "9|" lines.
                        boolean sorting = SyncThread.sortingFlag;
                        while(sorting)
                        {
                            Thread.yield();
                            sorting = SyncThread.sortingFlag;
                        }
                        messageLine = extractField(messageText, 4);
                        TextUtils.splitPipeFields15(messageLine, fields);
                        // When field 9 is "0", the message goes to the front of the three parallel
                        // vectors instead of the end, and field 10 equal to "0" marks it read.
                        if("0".equals(fields[9]))
                        {
                            SyncThread.messages.insertElementAt(messageLine, 0);
                            long key = TextUtils.dateToSortKey(fields[4]);
                            SyncThread.messageTimes.insertElementAt(new Long(key), 0);
                            if("0".equals(fields[10]))
                            {
                                SyncThread.messageRead.insertElementAt("t", 0);
                            } else
                            {
                                SyncThread.messageRead.insertElementAt("f", 0);
                            }
                            SyncThread.attentionPending = true;
                            if(!SyncThread.loadedImages.containsKey(fields[3]))
                                SyncThread.addUserId(fields[3]);
                            break;
                        }
                        // Any other "10|" line becomes a 7-field entry at the front of
                        // MainCanvas.letters; it starts with a pipe, so its field 0 is empty and
                        // fields 1 to 7 keep their positions.
                        line = "|" + fields[1] + "|" + fields[2] + "|" + fields[3] + "|" + fields[4] + "|" + fields[5] + "|" + fields[6] + "|" + fields[7];
                        MainCanvas.letters.insertElementAt(line, 0);
                        if(!SyncThread.loadedImages.containsKey(fields[3]))
                            SyncThread.addUserId(fields[3]);
                        break;
                    }
                    if(messageText.startsWith("30|"))
                    {
                        // Last known prefix; any text not matched above falls through to the
                        // unknown-message handling.
                        SyncThread.queueFriendCountAnswer(messageText);
                        break;
                    }
                    // unknown message
                    MainCanvas.messageTag = messageText;
                    // For an unmatched message, messageTag keeps its text and nothing else changes
                    // before the next frame is read.
                    System.out.println("From Read ");
                }
                while(false);
            }
        }
        catch(ClassCastException _ex)
        {
            // A cast failure ends the reader quietly, without setting ioError.
            return;
        }
        catch(IOException _ex)
        {
            // Covers both read failures and the end of stream turned into IOException above;
            // ioError and the "RIOE" tag are the only trace left for other code.
            MainCanvas.messageTag = "RIOE";
            ioError = true;
            return;
        }
        catch(SecurityException _ex)
        {
            // A security exception also ends the reader without setting ioError.
            return;
        }
    }

    /**
     * The thread body is the whole read loop, so the thread ends when readLoop returns.
     */
    public final void run()
    {
        readLoop();
    }

    // shifts the date field at index by the elapsed time and rebuilds the line
    private static String extractField(String line, int index)
    {
        // buffer is shared static storage, so the returned String must be taken before the next
        // call reuses it.
        splitFields(line, buffer);
        String date = buffer[index];
        date = TextUtils.addTimeToDate(date, MainCanvas.timeOffset);
        buffer[index] = date;
        // The result always has 20 fields and 19 pipes, so a short line comes back padded: for
        // example "25|a|b" gains 17 more empty fields.
        return joinFields(buffer);
    }

    /**
     * Reads exactly indexes 0 to 19, so the array needs at least 20 entries; StringBuffer.append
     * writes a null entry as the text "null".
     */
    private static String joinFields(String fields[])
    {
        // Emptying the shared buffer first keeps text from the previous call out of the result.
        joinBuffer.setLength(0);
        joinBuffer.append(fields[0]);
        joinBuffer.append("|");
        joinBuffer.append(fields[1]);
        joinBuffer.append("|");
        joinBuffer.append(fields[2]);
        joinBuffer.append("|");
        joinBuffer.append(fields[3]);
        joinBuffer.append("|");
        joinBuffer.append(fields[4]);
        joinBuffer.append("|");
        joinBuffer.append(fields[5]);
        joinBuffer.append("|");
        joinBuffer.append(fields[6]);
        joinBuffer.append("|");
        joinBuffer.append(fields[7]);
        joinBuffer.append("|");
        joinBuffer.append(fields[8]);
        joinBuffer.append("|");
        joinBuffer.append(fields[9]);
        joinBuffer.append("|");
        joinBuffer.append(fields[10]);
        joinBuffer.append("|");
        joinBuffer.append(fields[11]);
        joinBuffer.append("|");
        joinBuffer.append(fields[12]);
        joinBuffer.append("|");
        joinBuffer.append(fields[13]);
        joinBuffer.append("|");
        joinBuffer.append(fields[14]);
        joinBuffer.append("|");
        joinBuffer.append(fields[15]);
        joinBuffer.append("|");
        joinBuffer.append(fields[16]);
        joinBuffer.append("|");
        joinBuffer.append(fields[17]);
        joinBuffer.append("|");
        joinBuffer.append(fields[18]);
        joinBuffer.append("|");
        joinBuffer.append(fields[19]);
        // toString copies the buffer content, so the returned String stays valid after the next
        // call.
        return joinBuffer.toString();
    }

    /**
     * which selects the channel: 2 is the event player, 1 the notify player and 0 the message
     * player. Each plays when its enabled flag is set or force is true; any other value plays
     * nothing. Vibration depends only on vibrate, so playPlayer(2, true, false) with
     * eventSoundEnabled false still vibrates.
     */
    public static final void playPlayer(int which, boolean vibrate, boolean force)
    {
        synchronized (playerLock)
        {
            try
            {
                // && binds tighter than ||, so each test reads as (channel matches and enabled) or
                // (channel matches and forced).
                if(which == 2 && eventSoundEnabled || which == 2 && force)
                {
                    // A null player is skipped without error, so a released channel simply stays
                    // silent.
                    if(MainCanvas.eventPlayer != null)
                        MainCanvas.eventPlayer.start();
                    System.out.println("__StartScreen.pPlayer3__");
                    System.out.println(eventSoundEnabled);
                    System.out.println(force);
                }
                else if(which == 1 && notifySoundEnabled || which == 1 && force)
                {
                    if(MainCanvas.notifyPlayer != null)
                    MainCanvas.notifyPlayer.start();
                    System.out.println("StartScreen.pPlayer2");
                }
                else
                if(which == 0 && messageSoundEnabled || which == 0 && force)
                {
                    if(MainCanvas.messagePlayer != null)
                        MainCanvas.messagePlayer.start();
                    System.out.println("StartScreen.pPlayer1");
                }
            }
            catch(MediaException _ex)
            {
            }
            catch(IllegalStateException _ex)
            {
            }
            catch(NullPointerException _ex)
            {
                // A NullPointerException clears the player of that channel, so later calls skip it
                // through the null check.
                if(which == 2)
                {
                    MainCanvas.eventPlayer = null;
                    System.out.println("StartScreen.pPlayer3 = null");
                } else
                if(which == 1)
                {
                    MainCanvas.notifyPlayer = null;
                    System.out.println("StartScreen.pPlayer2 = null");
                } else
                if(which == 0)
                {
                    MainCanvas.messagePlayer = null;
                    System.out.println("StartScreen.pPlayer = null");
                }
            }
            // Runs after the sound attempt even when an exception was caught, and still inside the
            // lock.
            if(vibrate)
                AppStart.vibrate();
        }
    }

    /**
     * Releases each player in its own try block, so a failure on one does not stop the others from
     * being released.
     */
    public static final void releasePlayers()
    {
        try
        {
            if(MainCanvas.messagePlayer != null)
            {
                // deallocate runs before close for each player.
                MainCanvas.messagePlayer.deallocate();
                MainCanvas.messagePlayer.close();
            }
        }
        catch(Exception _ex)
        {
        }
        finally
        {
            // The finally clause clears the field even when deallocate or close throws, so
            // playPlayer sees null afterwards.
            MainCanvas.messagePlayer = null;
        }
        try
        {
            if(MainCanvas.notifyPlayer != null)
            {
                MainCanvas.notifyPlayer.deallocate();
                MainCanvas.notifyPlayer.close();
            }
        }
        catch(Exception _ex)
        {
        }
        finally
        {
            MainCanvas.notifyPlayer = null;
        }
        try
        {
            if(MainCanvas.eventPlayer != null)
            {
                MainCanvas.eventPlayer.deallocate();
                MainCanvas.eventPlayer.close();
            }
        }
        catch(Exception _ex)
        {
        }
        finally
        {
            MainCanvas.eventPlayer = null;
        }
    }
    
    // splits a '|' separated line into 20 fields, each field keeps its position
    private static void splitFields(String message, String target[])
    {
        // All 20 slots are blanked first, so any slot not reached below reads as an empty string
        // rather than a value from an earlier call.
        target[0] = "";
        target[1] = "";
        target[2] = "";
        target[3] = "";
        target[4] = "";
        target[5] = "";
        target[6] = "";
        target[7] = "";
        target[8] = "";
        target[9] = "";
        target[10] = "";
        target[11] = "";
        target[12] = "";
        target[13] = "";
        target[14] = "";
        target[15] = "";
        target[16] = "";
        target[17] = "";
        target[18] = "";
        target[19] = "";

        String delimeter = "|";
        // A line with no pipe goes whole into slot 0 and the other slots stay empty.
        int token_indx = message.indexOf("|");
        if(token_indx == -1)
        {
            target[0] = message;
            return;
        }
        // Slot 0 is the text before the first pipe; token_indx is then moved past that pipe.
        target[0] = message.substring(0, token_indx);
        token_indx++;

        // Each later slot repeats one step: find the next pipe from oldIndex, take the text
        // between, and stop at the end of the line. For example "25|a||b" gives slots "25", "a",
        // "" and "b".
        int oldIndex = token_indx;
        token_indx = message.indexOf(delimeter, oldIndex);
        // Equal positions mean two adjacent pipes, so the slot keeps its empty string.
        if(!(oldIndex == token_indx))
        {
            // With no further pipe, the rest of the line fills this slot and the method returns; a
            // trailing pipe gives an empty last slot.
            if(token_indx == -1)
            {
                target[1] = message.substring(oldIndex, message.length());
                return;
            }
            target[1] = message.substring(oldIndex, token_indx);
        }
        // Moves past the pipe just found; after an empty field this is the second of the two
        // adjacent pipes.
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[2] = message.substring(oldIndex, message.length());
                return;
            }
            target[2] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[3] = message.substring(oldIndex, message.length());
                return;
            }
            target[3] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[4] = message.substring(oldIndex, message.length());
                return;
            }
            target[4] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[5] = message.substring(oldIndex, message.length());
                return;
            }
            target[5] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[6] = message.substring(oldIndex, message.length());
                return;
            }
            target[6] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[7] = message.substring(oldIndex, message.length());
                return;
            }
            target[7] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[8] = message.substring(oldIndex, message.length());
                return;
            }
            target[8] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[9] = message.substring(oldIndex, message.length());
                return;
            }
            target[9] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[10] = message.substring(oldIndex, message.length());
                return;
            }
            target[10] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[11] = message.substring(oldIndex, message.length());
                return;
            }
            target[11] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[12] = message.substring(oldIndex, message.length());
                return;
            }
            target[12] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[13] = message.substring(oldIndex, message.length());
                return;
            }
            target[13] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[14] = message.substring(oldIndex, message.length());
                return;
            }
            target[14] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[15] = message.substring(oldIndex, message.length());
                return;
            }
            target[15] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[16] = message.substring(oldIndex, message.length());
                return;
            }
            target[16] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[17] = message.substring(oldIndex, message.length());
                return;
            }
            target[17] = message.substring(oldIndex, token_indx);
        }
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[18] = message.substring(oldIndex, message.length());
                return;
            }
            target[18] = message.substring(oldIndex, token_indx);
        }
        // Slot 19 is the last one: with 20 or more pipes, it gets the text before the 20th pipe
        // and anything after that pipe is dropped.
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[19] = message.substring(oldIndex, message.length());
                return;
            }
            // No return follows, so text after the 20th pipe is not copied anywhere.
            target[19] = message.substring(oldIndex, token_indx);
        }
    }
}
