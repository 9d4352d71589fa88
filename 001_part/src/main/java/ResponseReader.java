import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class ResponseReader extends Thread
{
    public static boolean connected;
    
    private String btAddress = "_bt_address";
    
    public static boolean ioError = false;
    public static boolean hasPendingConnect = false;
    public static boolean connecting = false;
    public static boolean linked = false;
    public static boolean awaitingAck = false;
    public static boolean disconnecting = false;
    public static boolean notifyPending = false;
    public static boolean offlineFlag = false;
    public static boolean sessionClosed = false;
    public static boolean blocked = false;
    public static boolean pending27 = false;
    public static boolean ready = false;
    public static boolean busy = false;
    public static boolean active = false;
    public static boolean locked = false;
    public static boolean enabled = true;
    public static int retryCount = 0;
    public static boolean lostConnection = false;
    public static boolean needsRetry = false;
    public static boolean idleState = false;
    public static boolean suspended = false;
    public static boolean ackReceived = true;
    public static int state = 0;
    public static boolean hideFlag = false;
    public static boolean flagX = false;
    public static boolean flagY = false;
    public static boolean flagZ = false;
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static int unusedCounter = 0;
    
    public static boolean lockedByServer = false;
    public static boolean premium = false;
    private static boolean collecting = false;
    private static Vector messageQueue = new Vector(11, 10);
    public static boolean hasMessages = true;
    private static StringBuffer joinBuffer = new StringBuffer(200);
    private static String[] fields = new String[0xf];
    private static String[] buffer = new String[0x14];
    
    public static boolean player1Enabled = true;
    public static boolean player2Enabled = true;
    public static boolean player3Enabled = true;
    private static Object playerLock = new Object();
    
    private static int messageCounter = 0;

    static
    {
        new StringBuffer(300);
        new Vector(11, 10);
    }
    
    public static final void resetState()
    {
        messageQueue.removeAllElements();
        DeviceDB.counter8 = 0;
        idleState = true;
        lostConnection = false;
        needsRetry = false;
        suspended = false;
        ackReceived = false;
        state = 0;
        collecting = true;
    }

    public static final void markDisconnected()
    {
        collecting = false;
        idleState = false;
        lostConnection = false;
        needsRetry = true;
        suspended = true;
        state = 5;
        messageQueue.removeAllElements();
    }

    public static final void queueMessage(String str)
    {
        messageQueue.addElement(str);
    }

    public static final boolean flushQueue()
    {
        boolean flag = true;
        int size = messageQueue.size();
        for(int i = 0; i < size; i++)
            DeviceDB.handleMessage((String)messageQueue.elementAt(i), true);

        collecting = false;
        messageQueue.removeAllElements();
        if(size <= 0)
        {
            flag = false;
            hasMessages = false;
        }
        return flag;
    }

    public final void readLoop()
    {
        // test mode: feeds generated friend entries instead of reading the socket
        if(StartScreen.idParam.equals("id"))
        {
            int i = 0;
            do
            {
                DeviceDB.flagE = false;
                try
                {
                    synchronized(this)
                    {
                        wait(50L);
                    }
                }
                catch(InterruptedException _ex)
                {
                }
                boolean flag1 = false;
                if(!DeviceDB.idQueue.isEmpty())
                    flag1 = true;
                if(flag1)
                {
                    btAddress = (String)DeviceDB.idQueue.next();
                    DeviceDB.statusQueue.next();
                    DeviceDB.nameQueue.next();
                    String message = null;
                    if(messageCounter % 2 == 0)
                        message = "123|3|55|6|User " + String.valueOf(messageCounter) + "|m|26|alex|example|thinking very very hard";
                    else
                        message = "124|4|56|||||||";
                    messageCounter++;
                    DeviceDB.queueFriendPair(btAddress, message);
                }
                DeviceDB.flagE = true;
                DeviceDB.echoCounter = 0;
            }
            while(true);
        }
        
        try
        {
            ByteArrayOutputStream byteArrayOutputStream;
            int ch;
            String messageText, deviceName, ceo_old; 
            boolean isSmsEncoding;
            byteArrayOutputStream = new ByteArrayOutputStream();
            ch = 0;
            while (true)
            {
                Thread.yield();
                
                byteArrayOutputStream.reset();
                ch = 0;
                isSmsEncoding = true;
                DeviceDB.flagE = false;
            
                // a leading '=' (61) marks a picture frame, anything else is a text message
                for (int smsEncoding=1; ; smsEncoding++)
                {
                    ch = StartScreen.socketInput.read();
                    StartScreen.elapsedExtra += 1;
                    
                    Thread.yield();
                    if (smsEncoding==1)
                    {
                        if (ch == 61)
                            isSmsEncoding = false;
                    }
                    
                    if (isSmsEncoding==false)
                    {
                        if(ch == 61)
                        {
                            int b1 = StartScreen.socketInput.read();
                            int b2 = StartScreen.socketInput.read();
                            int b3 = StartScreen.socketInput.read();
                            int b4 = StartScreen.socketInput.read();
                            int i1 = 0;
                            i1 = (i1 = (i1 = (i1 = 0) | b1) << 8) | b2;
                            i1 = (i1 = (i1 = (i1 = i1 << 8) | b3) << 8) | b4;
                            System.out.println("Picture length");
                            System.out.println(i1);
                            if(i1 > 0)
                            {
                                int pictureHeader = StartScreen.socketInput.read();
                                int b6 = StartScreen.socketInput.read();
                                int b7 = StartScreen.socketInput.read();
                                int b8 = StartScreen.socketInput.read();
                                int j1 = 0;
                                j1 = (j1 = (j1 = (j1 = 0) | pictureHeader) << 8) | b6;
                                j1 = (j1 = (j1 = (j1 = j1 << 8) | b7) << 8) | b8;
                                String imgUserId = String.valueOf(j1);
                                pictureHeader = StartScreen.socketInput.read();
                                b6 = StartScreen.socketInput.read();
                                b7 = StartScreen.socketInput.read();
                                b8 = StartScreen.socketInput.read();
                                int imageVersion2 = 0;
                                imageVersion2 = (imageVersion2 = (imageVersion2 = (imageVersion2 = 0) | pictureHeader) << 8) | b6;
                                imageVersion2 = (imageVersion2 = (imageVersion2 = (imageVersion2 = imageVersion2 << 8) | b7) << 8) | b8;
                                System.out.println("image_version");
                                System.out.println(imageVersion2);
                                int downloadedImageLength = StartScreen.socketInput.read();
                                ByteArrayOutputStream pictureBytes = new ByteArrayOutputStream();
                                int idx = 0;
                                for(idx = 0; idx < i1; idx++)
                                {
                                    int pictureByte = StartScreen.socketInput.read();
                                    if(pictureByte == -1)
                                        break;
                                    pictureBytes.write(pictureByte);
                                    StartScreen.elapsedExtra += 1L;
                                    Thread.yield();
                                }
                                byte ai2[] = pictureBytes.toByteArray();
                                System.out.println(ai2.length);
                                StartScreen.messageTag = String.valueOf(ai2.length);
                                try
                                {
                                    if(downloadedImageLength == 1)
                                    {
                                        Image image1 = Image.createImage(ai2, 0, ai2.length);
                                        DeviceDB.userLimits.put(imgUserId, String.valueOf(imageVersion2));
                                        if(null != DeviceDB.userStatuses.get(imgUserId))
                                        {
                                            ImageRecord d = new ImageRecord(Integer.parseInt(imgUserId), imageVersion2, ai2);
                                            DeviceDB.imageChunks.addElement(d);
                                        }
                                        DeviceDB.friendNamesById.put(imgUserId, image1);
                                        DeviceDB.flagU = true;
                                    } else 
                                    if(downloadedImageLength == 3)
                                    {
                                        DeviceDB.cachedImage = Image.createImage(ai2, 0, ai2.length);
                                        DeviceDB.lastMessage = imgUserId;
                                        ImageRecord d1 = new ImageRecord(Integer.parseInt(imgUserId), imageVersion2, ai2);
                                        DeviceDB.imageChunks2.addElement(d1);
                                        DeviceDB.flagAD = true;
                                        System.out.println("Picture downloaded");
                                    }
                                    if(imgUserId.equals(StartScreen.myName))
                                        ;
                                }
                                catch(Exception _ex)
                                {
                                    StartScreen.messageTag = (new StringBuffer(String.valueOf(StartScreen.messageTag))).append("exp").toString();
                                    System.out.println("Picture exp downloaded");
                                }
                            }
                            break;
                        }
                    }
                    
                    if(isSmsEncoding)
                    {
                        // two zero bytes end the message, a single zero byte is kept
                        if(ch == 0)
                        {
                            int next = StartScreen.socketInput.read();
                            StartScreen.elapsedExtra += 1L;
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
                    
                    if(ch==-1)
                        break;
                }
                DeviceDB.flagE = true;
                DeviceDB.echoCounter = 0;
                messageText = "";
                if(isSmsEncoding)
                {
                    messageText = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                    System.out.println("Just From Read");
                    System.out.println(messageText);
                    // leading zeros are stripped
                    if(messageText.startsWith("0"))
                    {
                        int j;
                        for(j = 0; messageText.charAt(j) == '0';)
                            j++;
                        messageText = messageText.substring(j);
                        Util.sizeSuffix = "!";
                    }
                }
                StartScreen.messageTag = String.valueOf(StartScreen.elapsedExtra);
                
                // dispatch the message; break ends only this message
                do
                {
                    if(!isSmsEncoding)
                        break;
                    
                    if(messageText.startsWith("13|0"))
                    {
                        StartScreen.exitApp(messageText);
                        break;
                    }
                    if(messageText.startsWith("38|"))
                    {
                        DeviceDB.queueName(messageText);
                        DeviceDB.passwordCounter = DeviceDB.passwordLimit;
                        break;
                    }
                    if(messageText.startsWith("1|"))
                    {
                        DeviceDB.queueRequest(messageText);
                        break;
                    }
                    if(messageText.startsWith("2|"))
                    {
                        DeviceDB.queueRequest(messageText);
                        break;
                    }
                    if(messageText.equals("29"))
                    {
                        if(!sessionClosed)
                            StartScreen.markRefreshed();
                        break;
                    }
                    if(messageText.equals("39|0") || messageText.startsWith("39|||"))
                        break;
                    if(messageText.startsWith("39|"))
                    {
                        Util.splitPipeFields15(messageText, fields);
                        if(fields[1].equals("1"))
                        {
                            StartScreen.eventsLabel = fields[3];
                            StartScreen.giftPrice = fields[4];
                        } else
                        if(fields[1].equals("2"))
                        {
                            StartScreen.directPrefix = fields[2];
                            StartScreen.directPhone = fields[3];
                            StartScreen.balanceText = fields[4];
                        } else
                        if(fields[1].equals("3"))
                        {
                            StartScreen.smsPrefix = fields[2];
                            StartScreen.nearbyLabel = fields[3];
                            StartScreen.smsPrice = fields[4];
                        } else
                        if(fields[1].equals("4"))
                        {
                            StartScreen.smsPrefix2 = fields[2];
                            StartScreen.dialogLabel = fields[3];
                            StartScreen.meetingsPrice = fields[4];
                        }
                        break;
                    }
                    if(messageText.equals("37|0"))
                    {
                        DeviceDB.setPending();
                        break;
                    }
                    if(messageText.equals("37|||"))
                    {
                        DeviceDB.setRetry();
                        break;
                    }
                    if(messageText.startsWith("37|"))
                    {
                        if(DeviceDB.isBusy())
                        {
                            String ack = extractField(messageText, 6);
                            DeviceDB.queueAck(ack);
                        }
                        break;
                    }
                    if(messageText.startsWith("34|"))
                    {
                        DeviceDB.updateFriend(messageText);
                        break;
                    }
                    
                    if(messageText.startsWith("35|"))
                    {
                        DeviceDB.queueRemove(messageText);
                        break;
                    }
                    if(messageText.startsWith("31|"))
                    {
                        ceo_old = extractField(messageText, 13);
                        DeviceDB.queueConfirm(ceo_old);
                        break;
                    }
                    if(messageText.startsWith("61|"))
                    {
                        System.out.println("StartScreen.ACTION_IMAGE_DOWNLOAD_PS1_str");
                        System.out.println(messageText);
                        Util.splitPipeFields15(messageText, fields);
                        if(fields[1].equals("3") && fields[3].equals("0") && fields[2].equals(StartScreen.argument))
                            DeviceDB.lastMessage = fields[2];
                        break;
                    }
                    if(messageText.equals("26|1"))
                    {
                        hideFlag = false;
                        flagX = false;
                        flagY = false;
                        break;
                    }
                    if(messageText.equals("26|0"))
                    {
                        hideFlag = false;
                        flagX = true;
                        flagY = true;
                        break;
                    }
                    if(messageText.equals("26|||"))
                    {
                        hideFlag = false;
                        flagX = false;
                        flagY = true;
                        break;
                    }
                    if(messageText.startsWith("26|"))
                    {
                        DeviceDB.queueImage3(messageText);
                        break;
                    }
                    if(messageText.equals("27|1"))
                    {
                        sessionClosed = false;
                        blocked = false;
                        pending27 = false;
                        break;
                    }
                    if(messageText.equals("27|0"))
                    {
                        sessionClosed = false;
                        blocked = true;
                        pending27 = true;
                        break;
                    }
                    if(messageText.startsWith("27|||"))
                    {
                        Util.splitPipeFields15(messageText, fields);
                        StartScreen.clientId = fields[3];
                        sessionClosed = false;
                        blocked = false;
                        pending27 = true;
                        break;
                    }
                    if(messageText.startsWith("27|"))
                    {
                        ceo_old = extractField(messageText, 10);
                        DeviceDB.queueLast(ceo_old);
                        break;
                    }
                    if(messageText.equals("62|0"))
                    {
                        lockedByServer = false;
                        premium = false;
                        break;
                    }
                    if(messageText.startsWith("62|"))
                    {
                        Util.splitPipeFields15(messageText, fields);
                        if(fields[2].equals("1"))
                        {
                            lockedByServer = false;
                            premium = true;
                        } else
                        {
                            lockedByServer = false;
                            premium = false;
                        }
                        break;
                    }
                    if(messageText.equals("25|0"))
                        break;
                    if(messageText.equals("25|||"))
                    {
                        flagA = true;
                        break;
                    }
                    if(messageText.startsWith("25|"))
                    {
                        ceo_old = extractField(messageText, 11);
                        DeviceDB.queueBlocked(ceo_old);
                        flagB = true;
                        break;
                    }
                    if(messageText.startsWith("24|"))
                    {
                        ceo_old = extractField(messageText, 11);
                        DeviceDB.queueBlocked(ceo_old);
                        playPlayer(2, true, false);
                        break;
                    }
                    if(messageText.equals("23|||"))
                    {
                        ackReceived = true;
                        if(collecting)
                        {
                            lostConnection = !flushQueue();
                            idleState = false;
                            needsRetry = true;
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
                            idleState = false;
                            needsRetry = true;
                            suspended = false;
                        }
                        break;
                    }
                    if(messageText.startsWith("23|"))
                    {
                        if(collecting)
                        {
                            ceo_old = extractField(messageText, 11);
                            queueMessage(ceo_old);
                        }
                        break;
                    }
                    if(messageText.equals("14|0"))
                    {
                        StartScreen.messageTag = messageText;
                        disconnecting = false;
                        offlineFlag = true;
                        DeviceDB.flagI = false;
                        break;
                    }
                    if(messageText.equals("14|||"))
                    {
                        StartScreen.messageTag = messageText;
                        disconnecting = false;
                        offlineFlag = true;
                        DeviceDB.flagI = false;
                        break;
                    }
                    if(messageText.startsWith("14|"))
                    {
                        DeviceDB.queueFriendName(messageText);
                        break;
                    }
                    if(messageText.startsWith("15|"))
                    {
                        Util.splitPipeFields15(messageText, fields);
                        if(fields[1].equals("1"))
                        {
                            DeviceDB.queueMore2(messageText);
                        }
                        break;
                    }
                    if(messageText.startsWith("19|"))
                    {
                        System.out.println("ACTION_STATUS_MEET_PS1_str");
                        System.out.println(messageText);
                        DeviceDB.queuePending(messageText);
                        break;
                    }
                    if(messageText.startsWith("18|"))
                    {
                        System.out.println("DeviceDB.friendOnOffNetEvent");
                        System.out.println(messageText);
                        DeviceDB.queueStatusRequest(messageText);
                        break;
                    }
                    if(messageText.startsWith("28|"))
                    {
                        DeviceDB.queueKeyItem(messageText);
                        playPlayer(2, true, false);
                        break;
                    }
                    if(messageText.startsWith(StartScreen.sessionKey))
                    {
                        DeviceDB.queueMessageId(messageText);
                        break;
                    }
                    if(messageText.startsWith("22|"))
                    {
                        DeviceDB.queueMessageId(messageText);
                        playPlayer(2, true, false);
                        break;
                    }
                    if(messageText.startsWith("21|"))
                    {
                        boolean flag;
                        flag = CommandProcessor.busyFlag;
                        while(flag) //wait for processing
                        {
                            Thread.yield();
                            flag = CommandProcessor.busyFlag;
                        }
                        Util.splitPipeFields15(messageText, fields);
                        CommandProcessor.handleCommand(fields[1]);
                        break;
                    }
                    if(messageText.equals("17|0"))
                    {
                        StartScreen.messageTag = messageText;
                        awaitingAck = false;
                        Util.dirtyFlag = true;
                        DeviceDB.flagI = false;
                        notifyPending = true;
                        break;
                    }
                    if(messageText.equals("17|||"))
                    {
                        StartScreen.messageTag = messageText;
                        awaitingAck = false;
                        notifyPending = true;
                        break;
                    }
                    if(messageText.startsWith("17|"))
                    {
                        DeviceDB.queueTimer2(messageText);
                        break;
                    }
                    if(messageText.equals("12|0"))
                    {
                        StartScreen.messageTag = messageText;
                        hasPendingConnect = false;
                        connecting = true;
                        linked = true;
                        Util.loadingFlag = true;
                        Util.readyFlag = true;
                        DeviceDB.flagF = false;
                        break;
                    }
                    if(messageText.startsWith("12|||"))
                    {
                        DeviceDB.cacheChat(messageText);
                        StartScreen.messageTag = messageText;
                        hasPendingConnect = false;
                        connecting = false;
                        linked = true;
                        break;
                    }
                    if(messageText.startsWith("12|"))
                    {
                        ceo_old = extractField(messageText, 3);
                        hasPendingConnect = true;
                        connecting = false;
                        DeviceDB.queueRemoveFriend(ceo_old);
                        break;
                    }
                    if(messageText.equals("36|0") || messageText.equals("36|||"))
                        break;
                    if(messageText.startsWith("36|"))
                    {
                        ceo_old = extractField(messageText, 13);
                        DeviceDB.queueReadDate(ceo_old);
                        break;
                    }
                    if(messageText.startsWith("4|"))
                    {
                        Util.splitPipeFields15(messageText, fields);
                        DeviceDB.queueFriendPair(fields[1], messageText.substring(fields[0].length() + fields[1].length() + 2));
                        break;
                    }
                    if(messageText.equals("10|0"))
                        break;
                    if(messageText.startsWith("9|"))
                    {
                        boolean flag1 = DeviceDB.sortingFlag;
                        while(flag1)
                        {
                            Thread.yield();
                            flag1 = DeviceDB.sortingFlag;
                        }
                        deviceName = extractField(messageText, 4);
                        Util.splitPipeFields15(deviceName, fields);
                        String s = fields[3];
                        if(fields[8].equals("1"))
                        {
                            for(int i = 0; i < DeviceDB.deviceList.size(); i++)
                            {
                                ceo_old = (String)DeviceDB.deviceList.elementAt(i);
                                Util.splitPipeFields15(ceo_old, fields);
                                if(fields[8].equals("1") && s.equals(fields[3]))
                                {
                                    if(i >= 0 && i < DeviceDB.deviceList.size())
                                        DeviceDB.deviceList.removeElementAt(i);
                                    if(i >= 0 && i < DeviceDB.nameList.size())
                                        DeviceDB.nameList.removeElementAt(i);
                                    if(i >= 0 && i < DeviceDB.readList.size())
                                        DeviceDB.readList.removeElementAt(i);
                                }
                            }
                        }
                        Util.splitPipeFields15(deviceName, fields);
                        DeviceDB.deviceList.addElement(deviceName);
                        System.out.println("Message Date");
                        System.out.println(fields[4]);
                        long key = Util.dateToSortKey(fields[4]);
                        System.out.println(key);
                        DeviceDB.nameList.addElement(new Long(key));
                        if(StartScreen.screenState == 19)
                        {
                            if(!StartScreen.isLive || !StartScreen.pendingCommand.equals(fields[3]))
                                DeviceDB.readList.addElement("f");
                            else
                            {
                                DeviceDB.readList.addElement("t");
                                DeviceDB.queueMessage(fields[3], fields[7]);
                            }
                        } else
                        {
                            DeviceDB.readList.addElement("f");
                        }
                        DeviceDB.cacheUserName(deviceName, fields[3]);
                        if(StartScreen.screenState == 19 && StartScreen.historyAddress.equals(fields[3]))
                            StartScreen.cursorCount++;
                        DeviceDB.flagD = true;
                        if(!DeviceDB.friendNamesById.containsKey(fields[3]))
                            DeviceDB.addUserId(fields[3]);
                        playPlayer(0, true, false);
                        break;
                    }
                    if(messageText.startsWith("10|||"))
                        break;
                    if(messageText.startsWith("10|"))
                    {
                        boolean flag2 = DeviceDB.sortingFlag;
                        while(flag2)
                        {
                            Thread.yield();
                            flag2 = DeviceDB.sortingFlag;
                        }
                        deviceName = extractField(messageText, 4);
                        Util.splitPipeFields15(deviceName, fields);
                        if("0".equals(fields[9]))
                        {
                            DeviceDB.deviceList.insertElementAt(deviceName, 0);
                            long key = Util.dateToSortKey(fields[4]);
                            DeviceDB.nameList.insertElementAt(new Long(key), 0);
                            if("0".equals(fields[10]))
                            {
                                DeviceDB.readList.insertElementAt("t", 0);
                            } else
                            {
                                DeviceDB.readList.insertElementAt("f", 0);
                            }
                            DeviceDB.flagD = true;
                            if(!DeviceDB.friendNamesById.containsKey(fields[3]))
                                DeviceDB.addUserId(fields[3]);
                            break;
                        }
                        ceo_old = "|" + fields[1] + "|" + fields[2] + "|" + fields[3] + "|" + fields[4] + "|" + fields[1] + "|" + fields[6] + "|" + fields[7];
                        StartScreen.letters.insertElementAt(ceo_old, 0);
                        if(!DeviceDB.friendNamesById.containsKey(fields[3]))
                            DeviceDB.addUserId(fields[3]);
                        break;
                    }
                    if(messageText.startsWith("30|"))
                    {
                        DeviceDB.queueFriend(messageText);
                        break;
                    }
                    // unknown message
                    StartScreen.messageTag = messageText;
                    System.out.println("From Read ");
                }
                while(false);
            }
        }
        catch(ClassCastException _ex)
        {
            return;
        }
        catch(IOException _ex)
        {
            StartScreen.messageTag = "RIOE";
            ioError = true;
            return;
        }
        catch(SecurityException _ex)
        {
            return;
        }
    }

    public final void run()
    {
        readLoop();
    }

    // shifts the date field at index by the elapsed time and rebuilds the line
    private static String extractField(String line, int index)
    {
        splitFields(line, buffer);
        String t = buffer[index];
        t = Util.addTimeToDate(t, StartScreen.elapsedTime);
        buffer[index] = t;
        t = joinFields(buffer);
        return t;
    }

    private static String joinFields(String fields[])
    {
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
        return joinBuffer.toString();
    }

    public static final void playPlayer(int which, boolean vibrate, boolean force)
    {
        synchronized (playerLock)
        {
            try
            {
                if(which == 2 && player3Enabled || which == 2 && force)
                {
                    if(StartScreen.effectPlayer != null)
                        StartScreen.effectPlayer.start();
                    System.out.println("__StartScreen.pPlayer3__");
                    System.out.println(player3Enabled);
                    System.out.println(force);
                }
                else if(which == 1 && player2Enabled || which == 1 && force)
                {
                    if(StartScreen.musicPlayer2 != null)
                    StartScreen.musicPlayer2.start();
                    System.out.println("StartScreen.pPlayer2");
                }
                else
                if(which == 0 && player1Enabled || which == 0 && force)
                {
                    if(StartScreen.musicPlayer != null)
                        StartScreen.musicPlayer.start();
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
                if(which == 2)
                {
                    StartScreen.effectPlayer = null;
                    System.out.println("StartScreen.pPlayer3 = null");
                } else
                if(which == 1)
                {
                    StartScreen.musicPlayer2 = null;
                    System.out.println("StartScreen.pPlayer2 = null");
                } else
                if(which == 0)
                {
                    StartScreen.musicPlayer = null;
                    System.out.println("StartScreen.pPlayer = null");
                }
            }
            if(vibrate)
                AppStart.vibrate();
        }
    }

    public static final void releasePlayers()
    {
        try
        {
            if(StartScreen.musicPlayer != null)
            {
                StartScreen.musicPlayer.deallocate();
                StartScreen.musicPlayer.close();
            }
        }
        catch(Exception _ex)
        {
        }
        finally
        {
            StartScreen.musicPlayer = null;
        }
        try
        {
            if(StartScreen.musicPlayer2 != null)
            {
                StartScreen.musicPlayer2.deallocate();
                StartScreen.musicPlayer2.close();
            }
        }
        catch(Exception _ex)
        {
        }
        finally
        {
            StartScreen.musicPlayer2 = null;
        }
        try
        {
            if(StartScreen.effectPlayer != null)
            {
                StartScreen.effectPlayer.deallocate();
                StartScreen.effectPlayer.close();
            }
        }
        catch(Exception _ex)
        {
        }
        finally
        {
            StartScreen.effectPlayer = null;
        }
    }
    
    // splits a '|' separated line into 20 fields, each field keeps its position
    private static void splitFields(String message, String target[])
    {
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
        int token_indx = message.indexOf("|");
        if(token_indx == -1)
        {
            target[0] = message;
            return;
        }
        target[0] = message.substring(0, token_indx);
        token_indx++;

        int oldIndex = token_indx;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[1] = message.substring(oldIndex, message.length());
                return;
            }
            target[1] = message.substring(oldIndex, token_indx);
        }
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
        oldIndex = token_indx + 1;
        token_indx = message.indexOf(delimeter, oldIndex);
        if(!(oldIndex == token_indx))
        {
            if(token_indx == -1)
            {
                target[19] = message.substring(oldIndex, message.length());
                return;
            }
            target[19] = message.substring(oldIndex, token_indx);
        }
    }
}
