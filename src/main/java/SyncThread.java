/*
 * Runs a loop, about once a second, that takes data other threads left in static queues and
 * applies it to shared static lists of nearby devices, friends, sessions, contacts and blocked
 * users. It also counts down timeouts for outstanding network requests and starts DeviceSender,
 * ResponseReader and RecordWorker threads when they have work. The static queue methods mostly
 * just append, so their effect shows on the next tick, after which run calls MainCanvas.refresh if
 * anything changed. Records are pipe-separated lines split into shared scratch arrays and rebuilt
 * in shared StringBuffers, so these helpers must not overlap. Each group of parallel vectors
 * shares one index and must be changed together.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * All state is static, and run, sortSessionsByTime and sortFriendsByTime are the only instance
 * methods. A second started instance would therefore work on the same queues, counters and lists
 * as the first.
 */
public final class SyncThread extends Thread {

    /**
     * Grows by one in queueNewDevice each time registerDeviceEntry opens a session for an address
     * that was not already in sessionAddresses. Nothing in this class lowers it.
     */
    public static int newDeviceCount = 0;
    /**
     * If either this or MainCanvas.loggedIn is true, run starts ResponseReader when none exists
     * and advances the echo counter.
     */
    public static boolean connected = false;
    /**
     * Holds the last line run took from authReplyQueue, so when several wait in one tick the last
     * one wins. run sets authReplyPending to true for each line it takes; this class does not set
     * it back to false.
     */
    public static String authReply = "";
    public static boolean authReplyPending = false;
    public static boolean running = false;

    /**
     * outQueue is tested here only for being non-empty, as one of the conditions that start
     * DeviceSender; this class adds nothing to it and takes nothing from it.
     */
    public static MessageHistory authReplyQueue = new MessageHistory(1, 0);
    public static MessageHistory outQueue = new MessageHistory(1, 0);

    /**
     * Nine parallel vectors, one slot per address in deviceAddresses. registerDeviceEntry and
     * addDeviceInfo append to all nine together. deviceKeys holds the time a meeting began and
     * deviceTimes the time the device was last seen, which refreshSessionEntry sets to the current
     * time. deviceOnline holds "t" or "f", deviceLabels the latest profile line and deviceStates
     * the state field taken from that line.
     */
    public static Vector deviceAddresses = new Vector(100, 50);
    public static Vector deviceNames = new Vector(100, 50);
    public static Vector deviceIds = new Vector(100, 50);
    public static Vector deviceKeys = new Vector(100, 50);
    public static Vector deviceTimes = new Vector(100, 50);
    public static Vector deviceStates = new Vector(100, 50);
    public static Vector deviceFlags = new Vector(100, 50);
    public static Vector deviceLabels = new Vector(100, 50);
    public static Vector deviceOnline = new Vector(100, 50);

    /**
     * Nine parallel friend vectors that share an index. friendLabels holds the user id used for
     * lookups by applyFriendUpdate and handleUserStatus, and friendExtras holds the full profile
     * line whose fields those methods rebuild. sortFriendsByTime puts the newest friendTimes first
     * and swaps all nine vectors together.
     */
    public static Vector friendAddresses = new Vector(100, 50);
    public static Vector friendNames = new Vector(100, 50);
    public static Vector friendIds = new Vector(100, 50);
    public static Vector friendKeys = new Vector(100, 50);
    public static Vector friendTimes = new Vector(100, 50);
    public static Vector friendStates = new Vector(100, 50);
    public static Vector friendLabels = new Vector(100, 50);
    public static Vector friendFlags = new Vector(100, 50);
    public static Vector friendExtras = new Vector(100, 50);

    /**
     * Written by handleUserStatus with the id and status of every status line that is not about
     * the local user.
     */
    public static Hashtable userStatusMap = new Hashtable(100);

    /**
     * Eight parallel vectors for open sessions, one slot per address. sessionCounters holds a
     * countdown as a decimal string that starts or restarts at "200". sessionTimes keeps the
     * meeting start time that sortSessionsByTime orders oldest first, and refreshSessionEntry
     * removes all eight slots when a session closes.
     */
    public static Vector sessionAddresses = new Vector(100, 50);
    public static Vector sessionNames = new Vector(100, 50);
    public static Vector sessionIds = new Vector(100, 50);
    public static Vector sessionTimes = new Vector(100, 50);
    public static Vector sessionFlags = new Vector(100, 50);
    public static Vector sessionStates = new Vector(100, 50);
    public static Vector sessionOnline = new Vector(100, 50);
    public static Vector sessionCounters = new Vector(100, 50);

    /**
     * Five parallel queues that only registerDevice fills and only run drains, both while holding
     * deviceEventLock. An address appears here at most once until it is drained, because
     * registerDevice checks indexOf before adding.
     */
    private static MessageHistory deviceEventAddresses = new MessageHistory(70, 0);
    private static MessageHistory deviceEventNames = new MessageHistory(70, 0);
    private static MessageHistory deviceEventIds = new MessageHistory(70, 0);
    private static MessageHistory deviceEventTimes = new MessageHistory(70, 0);
    private static MessageHistory deviceEventExtras = new MessageHistory(70, 0);
    /**
     * Addresses reported again while their first event still waited in deviceEventAddresses. When
     * run drains this queue it restarts the address's session countdown and does not create a new
     * entry.
     */
    private static MessageHistory liteEventAddresses = new MessageHistory(70, 0);
    /**
     * Addresses whose session countdown ran out, added without duplicates by markLost or by the
     * move from pendingLostAddresses. run closes each one through refreshSessionEntry.
     */
    private static MessageHistory lostAddresses = new MessageHistory(70, 0);
    /**
     * Filled by queueDeviceLost. run moves these addresses into lostAddresses only after the
     * lostAddresses drain, so each one takes one extra tick before it is closed.
     */
    private static MessageHistory pendingLostAddresses = new MessageHistory(70, 0);
    /**
     * Addresses whose session countdown run lowers by one each tick. watchSession adds an address
     * once, and decrementSessionCounter removes it when the countdown runs out.
     */
    private static Vector activeSessions = new Vector(70, 10);

    /**
     * Parallel pair filled by queueDeviceProfile, with one profile line per address. run takes one
     * element from each queue per step and passes both to updateDeviceProfile.
     */
    public static MessageHistory deviceProfileLines;
    public static MessageHistory deviceProfileAddresses;
    /**
     * Parallel triple filled by queueNewDevice for each new session. Only newDeviceAddressQueue is
     * tested in the DeviceSender start check.
     */
    public static MessageHistory newDeviceAddressQueue;
    public static MessageHistory newDeviceNameQueue;
    public static MessageHistory newDeviceExtraQueue;
    /**
     * Parallel pair filled by queueFriendStatus when a session closes for a known device: the
     * address and that device's state string.
     */
    public static MessageHistory friendStatusQueue;
    public static MessageHistory deviceStatusQueue;
    public static MessageHistory echoQueue;
    /**
     * Parallel pair filled by queueKeyPair. messageIdQueue is tested in the DeviceSender start
     * check, while messageKeyQueue is only kept aligned with it.
     */
    public static MessageHistory messageIdQueue;
    public static MessageHistory messageKeyQueue;
    public static MessageHistory messageItemQueue;
    public static MessageHistory timerQueue;
    public static MessageHistory friendsAnswerQueue;
    /**
     * Parallel triple filled by recordKeys; keyQueue is the member of the three that the
     * DeviceSender start check tests.
     */
    public static MessageHistory keyQueue;
    public static MessageHistory addressQueue;
    public static MessageHistory keyExtraQueue;
    public static MessageHistory chatStatusQueue;
    public static MessageHistory commandQueue;
    public static MessageHistory noticeQueue;
    public static MessageHistory discardQueue;
    public static MessageHistory deleteRequestQueue;
    public static MessageHistory deleteQueue;
    /**
     * Three parallel vectors: the message line, its time as a Long, and "t" or "f" for read.
     * markMessagesRead sets the flag, and sortIncomingMessagesReadDate reorders all three
     * together.
     */
    public static Vector messages;
    public static Vector messageTimes;
    public static Vector messageRead;
    /**
     * Contact lists that share an index. Each line in contactLines has the status in field 1, the
     * user id in field 2 and the name in field 3, matching what contactIds and contactNames hold.
     * New entries go in at index 0, and the lists are cut to 100 entries.
     */
    public static Vector contactNames;
    public static Vector contactIds;
    public static Vector contactLines;
    public static MessageHistory authQueue;
    public static MessageHistory accountQueue;
    public static MessageHistory userMessageQueue;
    /**
     * Blocked users, kept in the same three-vector layout and line format as the contact lists;
     * updateContactStatus moves entries between the two sets.
     */
    public static Vector blockedNames;
    public static Vector blockedIds;
    public static Vector blockedLines;
    /**
     * Sorted copies of the contact and blocked lists. loadContactQueues and loadBlockedQueues
     * rebuild them, and readFriendsNetAnswer adds to them for answers whose field 7 is not "2".
     */
    public static MessageHistory contactNameQueue;
    public static MessageHistory contactIdQueue;
    public static MessageHistory contactLineQueue;
    public static MessageHistory blockedNameQueue;
    public static MessageHistory blockedIdQueue;
    public static MessageHistory blockedLineQueue;
    /**
     * contactStatusQueue carries status lines for updateContactStatus. contactClearQueue is only
     * counted: each entry run takes marks the contacts as changed, and its content is not read.
     */
    public static MessageHistory contactStatusQueue;
    public static MessageHistory contactClearQueue;
    public static MessageHistory userStatusQueue;
    public static MessageHistory presenceQueue;
    /**
     * Parallel pair of user id and display line. It is filled by queueMessagePair and addMessage,
     * which add the line and the user at the same moment so the two stay aligned.
     */
    public static MessageHistory messageUserQueue;
    public static MessageHistory messageLineQueue;
    /**
     * Filled by addHistoryLine with message lines stripped of their first field, with no matching
     * user queue.
     */
    public static MessageHistory historyLineQueue;
    public static MessageHistory incomingMessageQueue;
    public static MessageHistory outgoingMessageQueue;
    /**
     * receivedQueue collects lines until the friends list answer arrives or times out, and run
     * then appends them to receivedList, or drops them on a timeout. clearReceived empties both.
     */
    public static Vector receivedList;
    public static MessageHistory receivedQueue;
    /**
     * User ids whose picture is wanted, added without duplicates by addUserId. run sorts each one
     * into a local load, a stored-key load or a network fetch.
     */
    public static MessageHistory imageRequestQueue;
    /**
     * imageDownloadQueue holds ids that checkImageVersion and others want fetched again. run moves
     * its entries into imageFetchQueue, whose non-empty state starts DeviceSender.
     */
    public static MessageHistory imageDownloadQueue;
    public static MessageHistory imageFetchQueue;
    public static Vector userImagesList;
    /**
     * Keyed by user id. queueRecent, addProfile, addMessage and addDeviceInfo check containsKey
     * here before asking for a picture, so an id already present is not requested again.
     */
    public static Hashtable loadedImages;
    /**
     * User id to a stored image line whose field 2 is its version; run and checkImageVersion parse
     * that field as an integer. deleteFriend removes the entry and passes the line on to
     * pendingDeletes.
     */
    public static Hashtable storedImages;
    /**
     * User id to a bare version string. run uses it when storedImages has no line, and
     * checkProfileImageVersion compares against it; a missing entry makes Integer.parseInt throw,
     * which is handled as "download".
     */
    public static Hashtable imageVersions;
    /**
     * Keyed by user id. run does not queue a local load for an id present here, and deleteFriend
     * removes the id.
     */
    public static Hashtable imagesLoading;
    /**
     * Work lists for RecordWorker. run moves each one into the matching RecordWorker queue only
     * while no RecordWorker is running.
     */
    public static Vector pendingSaves;
    public static Vector pendingLoads;
    public static Vector pendingDeletes;
    /**
     * User id to a key line whose field 2 is a version. run compares it with the stored version
     * before loading the image through pendingImageLoads.
     */
    public static Hashtable profileImageKeys;
    public static Vector pendingUpdates;
    public static Vector pendingImageLoads;
    /**
     * Keyed by field 3 of the line given to cacheChat. handleUserStatus rewrites field 5 of the
     * stored line when that user's status changes.
     */
    public static Hashtable userLines;
    /**
     * Chat key to a MessageHistory of message lines, created on first use by cacheChatLine.
     */
    public static Hashtable chatBuffers;
    /**
     * Two maps that updateDeviceProfile fills together for each device reporting a user id, so
     * each one is the reverse of the other. applyFriendUpdate and handleUserStatus use
     * addressByUserId to decide whether the user is near by device or only known as a contact.
     */
    public static Hashtable addressByUserId;
    public static Hashtable userIdByAddress;
    /**
     * User id to status, written by several handlers. run queues a local image load only for ids
     * present here.
     */
    public static Hashtable userStatuses;
    public static MessageHistory recentRequestQueue;
    public static MessageHistory recentQueue;
    /**
     * Scratch list for run's recent drain. It is cleared before each use and keeps items only when
     * the answer did not time out.
     */
    private static Vector recentBatch;
    /**
     * Newest first and capped at 60 by queueRecent.
     */
    public static Vector recentList;
    public static MessageHistory profileRequestQueue;
    public static MessageHistory profileAnswerQueue;
    public static MessageHistory profileQueue;
    public static MessageHistory profileExtraQueue;
    public static MessageHistory profileSaveQueue;
    public static MessageHistory confirmQueue;
    public static MessageHistory sendQueue;
    public static MessageHistory newFriendQueue;
    public static MessageHistory removedFriendQueue;
    public static MessageHistory addRequestQueue;
    public static MessageHistory friendCountQueue;
    public static MessageHistory friendCountAnswerQueue;
    public static MessageHistory eventQueue;
    public static MessageHistory deviceInfoQueue;
    public static MessageHistory passwordRequestQueue;
    public static MessageHistory passwordAnswerQueue;
    /**
     * Password reminder wait. While passwordWait is true, run counts ticks, and after
     * passwordLimit is exceeded (21 ticks with the limit of 20) it shows the queued answers and
     * raises passwordTimedOut for that one tick.
     */
    public static boolean passwordTimedOut;
    public static boolean passwordWait;
    public static int passwordCounter;
    public static int passwordLimit;
    public static MessageHistory statusEventQueue;
    /**
     * setBusy resets this queue, and queueAck adds to it. setRetry lowers requestPending only if
     * at least one entry arrived.
     */
    public static MessageHistory pendingRequestQueue;
    public static boolean requestTimedOut;
    public static boolean requestPending;
    /**
     * busy is raised by setBusy and lowered by run once busyCounter passes 15, which also raises
     * requestTimedOut; clearBusy lowers it at once.
     */
    private static boolean busy;
    private static int busyCounter;
    public static MessageHistory statusQueue;
    /**
     * Reset at the start of each tick and set by the drains that change times. run sorts the
     * friend or session vectors near the end of that same tick.
     */
    private static boolean sortFriendsFlag;
    private static boolean sortSessionsFlag;
    /**
     * Decides in updateDeviceProfile whether the sound is skipped. It is set only from
     * addressTimeFlags, so an address with no flag reuses the value left by an earlier call.
     */
    public static boolean skipNotify;
    /**
     * The current ResponseReader. run starts one when logged in or connected and none exists, and
     * replaces it after every I/O failure.
     */
    public static ResponseReader netThread;
    /**
     * A request raised by other code. run turns it into exactly one tick with MainCanvas.attention
     * set.
     */
    public static boolean attentionPending;
    /**
     * echoCounter counts ticks while logged in or connected and not paused. It queues "echo" at
     * 150, and above 170 it resets to 0, closes the connection and queues another echo, so a full
     * cycle is 171 ticks.
     */
    public static boolean echoPaused;
    public static int echoCounter;
    /**
     * Counts the reconnects run makes after DeviceSender.ioFailed or ResponseReader.ioError.
     */
    public static int reconnectCounter;
    /**
     * Chat request state. chatAnswerReady and chatTimedOut are cleared each tick and are true only
     * for the tick when ResponseReader.linked arrives or chatCounter passes 15.
     */
    public static boolean chatRequestActive;
    public static boolean chatAnswerReady;
    public static boolean chatTimedOut;
    /**
     * Friends-list request state. friendsListReady and friendsListTimedOut are true only for the
     * tick when the answer arrives or friendsListCounter passes 15.
     */
    public static boolean friendsRequestActive;
    public static boolean friendsListReady;
    public static boolean friendsListTimedOut;
    /**
     * One-tick results of the recent request: ready on an answer or timeout, and timed out when
     * recentCounter passed 15.
     */
    public static boolean recentReady;
    public static boolean recentTimedOut;
    /**
     * True for the tick when ResponseReader.active arrives or queryCounter exceeds queryTimeout.
     */
    public static boolean queryReady;
    /**
     * One-tick profile request results; the timeout is profileCounter above 10.
     */
    public static boolean profileReady;
    public static boolean profileTimedOut;
    /**
     * One-tick results of the confirmation wait, which times out when confirmCounter passes 17.
     */
    public static boolean confirmDone;
    public static boolean confirmTimedOut;
    public static int friendsListCounter;
    public static int chatCounter;
    public static int profileCounter;
    public static int confirmCounter;
    public static int recentCounter;
    /**
     * true until the first complete feed is handled. That first batch is loaded in reverse with
     * images only for its first four lines; later lines are handled one at a time.
     */
    private static boolean firstRun;
    /**
     * After alertActive is raised, run counts ticks and, once alertCounter exceeds alertDuration
     * (11 ticks with 10), resets the camera and reports the upload finished.
     */
    public static int alertCounter;
    public static int alertDuration;
    public static boolean alertActive;
    public static boolean sendPending;
    /**
     * Picture data and image kept for other code; this class only gives them their starting
     * values.
     */
    public static byte[] imageData;
    public static Image image;
    /** User id whose profile picture is in image */
    public static String imageUserId;
    /**
     * One-tick signals: updateRequested becomes updateDone for one tick, and refreshRequested
     * forces a refresh. friendDeleted and contactsChanged are raised by the delete, friend and
     * contact drains of the same tick.
     */
    public static boolean updateRequested;
    public static boolean refreshRequested;
    public static boolean updateDone;
    public static boolean friendDeleted;
    public static boolean contactsChanged;
    /**
     * startupCounter counts ticks after login from 0 up to startupDelay. On tick 30 it raises
     * startupDone and steps to 31, which ends the counting. registerDevice sets it to -1, which
     * also stops it, since run counts only while it is 0 or more.
     */
    public static int startupCounter;
    public static int startupDelay;
    public static boolean startupDone;
    /**
     * contactCount and blockedCount come from parseFriendCount answers, from handleNewFriend
     * increments, or from the list sizes after updateContactStatus.
     */
    public static int contactCount;
    public static int blockedCount;
    /**
     * queryCounter counts ticks while ResponseReader.ready is set, and a query times out when it
     * exceeds queryTimeout, which is 6 ticks with a value of 5.
     */
    public static int queryCounter;
    public static int queryTimeout;
    /**
     * infoUpdated is true for the answer tick only when ResponseReader.lostConnection or suspended
     * was set. A timeout after 16 ticks leaves it false and raises infoTimedOut.
     */
    public static int infoCounter;
    public static boolean infoReady;
    public static boolean infoTimedOut;
    public static boolean infoUpdated;
    /**
     * Cleared at the start of each tick and raised when presence, user status or message lines
     * were applied, so readers see it only for that tick.
     */
    public static boolean refreshFlag;
    public static boolean confirmRequested;
    public static boolean confirmNoticed;
    public static boolean confirmReceived;
    public static String statusText;
    /**
     * fieldBuffer is a shared scratch array for TextUtils.splitPipeFields15. Each split overwrites
     * it, which is why the methods below split the input line again before reading its fields a
     * second time.
     */
    public static String[] fieldBuffer;
    public static StringBuffer lineBuffer;
    public static boolean lastStatusChanged;
    public static String lastStatus;
    /**
     * Starts at 8, but trimContactList and trimBlockedList set it to 100 before comparing, so both
     * lists are cut to 100 entries.
     */
    public static int contactLimit;
    public static Hashtable chatHistory;
    public static Hashtable cachedChatMap;
    /**
     * Guards the five device event queues and liteEventAddresses, between registerDevice on other
     * threads and the drain in run.
     */
    private static Object deviceEventLock;
    /**
     * Counters kept by registerDevice: every call, calls that queued a new event, and calls that
     * went to liteEventAddresses.
     */
    public static int deviceEventTotal;
    public static int deviceEventNew;
    public static int liteEventTotal;
    /**
     * Used by watchSession so that its contains check and its add are not split by another caller.
     */
    private static Object sessionLock;
    public static int sessionCount;
    /**
     * Address to "t" or "f", written by registerDeviceEntry when a session opens.
     * updateDeviceProfile plays the sound for "t" and skips it for "f".
     */
    private static Hashtable addressTimeFlags;
    public static int sessionCounter;
    /**
     * A second split array, used by readFriendsNetAnswer and markMessagesRead, so their fields sit
     * apart from fieldBuffer.
     */
    public static String[] spareFieldBuffer;
    /**
     * Name and id of the other party in cacheChatStatus when the status line names the signed-in
     * user; this class sets both to "" and does not change them.
     */
    public static String localUserId;
    public static String localUserName;
    /**
     * A third scratch pair, used by cacheChatStatus, addDeviceInfo and updateDeviceProfile, kept
     * apart from fieldBuffer and lineBuffer.
     */
    private static StringBuffer lineBuilder;
    private static String[] lineFields;
    /**
     * true while sortIncomingMessagesReadDate is reordering the message vectors, for other code to
     * test.
     */
    public static boolean sortingFlag;

    static {
        // Every queue, list and table is created once here. Within this class none of them is
        // assigned again; they are only appended to, drained or reset, so references held by other
        // classes stay valid.
        deviceProfileLines = new MessageHistory(70, 0);
        deviceProfileAddresses = new MessageHistory(70, 0);
        newDeviceAddressQueue = new MessageHistory(70, 0);
        newDeviceNameQueue = new MessageHistory(70, 0);
        newDeviceExtraQueue = new MessageHistory(70, 0);
        friendStatusQueue = new MessageHistory(70, 0);
        deviceStatusQueue = new MessageHistory(70, 0);
        echoQueue = new MessageHistory(70, 0);
        messageIdQueue = new MessageHistory(70, 0);
        messageKeyQueue = new MessageHistory(70, 0);
        messageItemQueue = new MessageHistory(70, 0);
        timerQueue = new MessageHistory(70, 0);
        friendsAnswerQueue = new MessageHistory(100, 0);
        keyQueue = new MessageHistory(70, 0);
        addressQueue = new MessageHistory(70, 0);
        keyExtraQueue = new MessageHistory(70, 0);
        chatStatusQueue = new MessageHistory(70, 0);
        commandQueue = new MessageHistory(10, 0);
        noticeQueue = new MessageHistory(10, 0);
        discardQueue = new MessageHistory(10, 0);
        deleteRequestQueue = new MessageHistory(10, 0);
        deleteQueue = new MessageHistory(10, 0);
        messages = new Vector(100, 50);
        messageTimes = new Vector(100, 50);
        messageRead = new Vector(100, 50);
        contactNames = new Vector(100);
        contactIds = new Vector(100);
        contactLines = new Vector(100);
        authQueue = new MessageHistory(2, 1);
        accountQueue = new MessageHistory(2, 1);
        userMessageQueue = new MessageHistory(2, 1);
        blockedNames = new Vector(100);
        blockedIds = new Vector(100);
        blockedLines = new Vector(100);
        contactNameQueue = new MessageHistory(100, 1);
        contactIdQueue = new MessageHistory(100, 1);
        contactLineQueue = new MessageHistory(100, 1);
        blockedNameQueue = new MessageHistory(100, 1);
        blockedIdQueue = new MessageHistory(100, 1);
        blockedLineQueue = new MessageHistory(100, 1);
        contactStatusQueue = new MessageHistory(20, 1);
        contactClearQueue = new MessageHistory(20, 1);
        userStatusQueue = new MessageHistory(10, 1);
        presenceQueue = new MessageHistory(10, 1);
        messageUserQueue = new MessageHistory(15, 1);
        messageLineQueue = new MessageHistory(15, 1);
        historyLineQueue = new MessageHistory(40, 1);
        incomingMessageQueue = new MessageHistory(15, 0);
        outgoingMessageQueue = new MessageHistory(5, 1);
        receivedList = new Vector(10);
        receivedQueue = new MessageHistory(10, 1);
        imageRequestQueue = new MessageHistory(30, 1);
        imageDownloadQueue = new MessageHistory(30, 1);
        imageFetchQueue = new MessageHistory(40, 1);
        userImagesList = new Vector(30, 20);
        loadedImages = new Hashtable(100);
        storedImages = new Hashtable(100);
        imageVersions = new Hashtable(100);
        imagesLoading = new Hashtable(100);
        pendingSaves = new Vector(50, 20);
        pendingLoads = new Vector(50, 20);
        pendingDeletes = new Vector(10, 10);
        profileImageKeys = new Hashtable(16);
        pendingUpdates = new Vector(3, 3);
        pendingImageLoads = new Vector(3, 3);
        userLines = new Hashtable(100);
        chatBuffers = new Hashtable(20);
        addressByUserId = new Hashtable(50);
        userIdByAddress = new Hashtable(50);
        userStatuses = new Hashtable(100);
        recentRequestQueue = new MessageHistory(3, 1);
        recentQueue = new MessageHistory(20, 1);
        recentBatch = new Vector(60);
        recentList = new Vector(60, 30);
        profileRequestQueue = new MessageHistory(3, 1);
        profileAnswerQueue = new MessageHistory(12, 1);
        profileQueue = new MessageHistory(12, 1);
        profileExtraQueue = new MessageHistory(12, 1);
        profileSaveQueue = new MessageHistory(3, 1);
        confirmQueue = new MessageHistory(3, 1);
        sendQueue = new MessageHistory(5, 1);
        newFriendQueue = new MessageHistory(20, 0);
        removedFriendQueue = new MessageHistory(20, 0);
        addRequestQueue = new MessageHistory(20, 1);
        friendCountQueue = new MessageHistory(4, 1);
        friendCountAnswerQueue = new MessageHistory(4, 1);
        eventQueue = new MessageHistory(4, 1);
        deviceInfoQueue = new MessageHistory(20, 1);
        passwordRequestQueue = new MessageHistory(2, 1);
        passwordAnswerQueue = new MessageHistory(1, 1);
        passwordTimedOut = false;
        passwordWait = false;
        passwordCounter = 0;
        passwordLimit = 20;
        statusEventQueue = new MessageHistory(4, 1);
        pendingRequestQueue = new MessageHistory(20, 1);
        requestTimedOut = false;
        requestPending = false;
        busy = false;
        busyCounter = 0;
        statusQueue = new MessageHistory(4, 1);
        sortFriendsFlag = false;
        sortSessionsFlag = false;
        skipNotify = false;
        netThread = null;
        attentionPending = false;
        echoPaused = false;
        echoCounter = 0;
        reconnectCounter = 0;
        chatRequestActive = false;
        chatAnswerReady = false;
        chatTimedOut = false;
        friendsRequestActive = false;
        friendsListReady = false;
        friendsListTimedOut = false;
        recentReady = false;
        recentTimedOut = false;
        queryReady = false;
        profileReady = false;
        profileTimedOut = false;
        confirmDone = false;
        confirmTimedOut = false;
        friendsListCounter = 0;
        chatCounter = 0;
        profileCounter = 0;
        confirmCounter = 0;
        recentCounter = 0;
        firstRun = true;
        alertCounter = 0;
        alertDuration = 10;
        alertActive = false;
        sendPending = false;
        imageData = null;
        image = null;
        imageUserId = "";
        updateRequested = false;
        refreshRequested = false;
        updateDone = false;
        friendDeleted = false;
        contactsChanged = false;
        startupCounter = 0;
        startupDelay = 30;
        startupDone = false;
        contactCount = 0;
        blockedCount = 0;
        queryCounter = 0;
        queryTimeout = 5;
        infoCounter = 0;
        infoReady = false;
        infoTimedOut = false;
        infoUpdated = false;
        refreshFlag = false;
        confirmRequested = false;
        confirmNoticed = false;
        confirmReceived = false;
        statusText = "";
        // Fifteen slots cover the highest index any method reads, lineFields[14] in addDeviceInfo.
        fieldBuffer = new String[15];
        lineBuffer = new StringBuffer(50);
        lastStatusChanged = false;
        lastStatus = "";
        contactLimit = 8;
        chatHistory = new Hashtable(20);
        cachedChatMap = new Hashtable(20);
        deviceEventLock = new Object();
        deviceEventTotal = 0;
        deviceEventNew = 0;
        liteEventTotal = 0;
        sessionLock = new Object();
        sessionCount = 0;
        addressTimeFlags = new Hashtable(50);
        sessionCounter = 0;
        spareFieldBuffer = new String[15];
        localUserId = "";
        localUserName = "";
        lineBuilder = new StringBuffer(70);
        lineFields = new String[15];
        sortingFlag = false;
    }

    /**
     * Reports the flag raised by setBusy. run lowers it after more than 15 ticks, and clearBusy
     * lowers it at once.
     */
    public static final boolean isBusy() {
        return busy;
    }

    public static final void clearBusy() {
        busy = false;
    }

    /**
     * One pass of this loop is one tick. The wait at the end is about 1000 ms, so every counter
     * below counts roughly seconds. A tick drains the inbound queues, advances each request
     * timeout, starts worker threads when they have work, and calls MainCanvas.refresh once if
     * anything changed.
     */
    public final void run() {
        // The exit flag is checked once per tick, so the loop can take up to one more wait of
        // about a second to notice it.
        while (!AppStart.ProgramExit) {
            // Collects whether any step of this tick changed shown data. One MainCanvas.refresh at
            // the end covers all the steps.
            boolean changed = false;

            refreshFlag = false;

            // With startupDelay 30, ticks 0 to 29 only count up. Tick 30 raises startupDone and
            // moves the counter to 31, after which the range test fails and counting stops.
            if (MainCanvas.loggedIn && startupCounter >= 0 && startupCounter <= startupDelay) {
                if (startupCounter == startupDelay) {
                    startupDone = true;
                    changed = true;
                    startupCounter++;
                } else {
                    startupCounter++;
                }
            }

            // Both flags start false each tick. They are raised by the drains below and acted on
            // near the end of the same tick, after all the time changes are in.
            sortFriendsFlag = false;
            sortSessionsFlag = false;

            // Each event takes one element from each of the five parallel queues, so they stay
            // aligned as long as registerDevice always adds all five together: the drain takes
            // deviceEventLock, as registerDevice does.
            synchronized (deviceEventLock) {
                // Each event passes through registerDeviceEntry, which returns true in every case,
                // so every drained event forces a refresh and a session sort.
                while (!deviceEventAddresses.isEmpty()) {
                    if (registerDeviceEntry((String) deviceEventAddresses.poll(), (String) deviceEventNames.poll(),
                            (Integer) deviceEventIds.poll(), (DateValue) deviceEventTimes.poll(),
                            (String) deviceEventExtras.poll())) {
                        changed = true;
                        sortSessionsFlag = true;
                    }
                }

                // Repeat sightings only restart the session countdown of an existing session
                // entry; an address with no session is ignored.
                while (!liteEventAddresses.isEmpty()) {
                    String address = (String) liteEventAddresses.poll();
                    resetSessionCounter(address);
                }
            }

            // Lets other code force one refresh without changing any data.
            if (refreshRequested) {
                refreshRequested = false;
                changed = true;
            }

            // applyFriendUpdate queues a display line and returns true only when the user is found
            // among the friends or contacts.
            while (!presenceQueue.isEmpty()) {
                String line = (String) presenceQueue.poll();
                if (applyFriendUpdate(line)) {
                    changed = true;
                    refreshFlag = true;
                }
            }

            // Scratch list of request lines that need a network fetch. It is cleared before this
            // tick fills it and forwarded to imageFetchQueue afterward.
            userImagesList.removeAllElements();

            while (!imageRequestQueue.isEmpty()) {
                System.out.println("userImagesFromRMS.addElement 1");
                String userLine = (String) imageRequestQueue.poll();
                System.out.println(userLine);
                // Each request line is split so that field 0 is the user id and field 1 chooses
                // how the picture is found.
                TextUtils.splitPipeFields15(userLine, fieldBuffer);

                // Field 1 chooses the path. Empty or "1" tries a stored image through
                // storedImages; "3" checks versions against profileImageKeys; any other value goes
                // straight to the network fetch.
                if (fieldBuffer[1].length() != 0 && !fieldBuffer[1].equals("1")) {
                    // Without a key in profileImageKeys the line is fetched over the network,
                    // skipping the version check.
                    if (fieldBuffer[1].equals("3")) {
                        String imgKey = (String) profileImageKeys.get(fieldBuffer[0]);
                        if (imgKey != null) {
                            // imageVersionOk turns false when no version is known or a version
                            // fails to parse. Example: a stored version of 4 against a key version
                            // of 3 gives 4 > 3, so the line goes to the network; 3 against 3 keeps
                            // it true, and the key is loaded through pendingImageLoads.
                            boolean imageVersionOk = true;
                            try {
                                String stored = (String) storedImages.get(fieldBuffer[0]);
                                if (stored == null) {
                                    stored = (String) imageVersions.get(fieldBuffer[0]);
                                    // The bare version from imageVersions is placed into
                                    // fieldBuffer[2] so the parse below reads the same slot
                                    // whether or not a stored line was found.
                                    fieldBuffer[2] = stored;
                                } else {
                                    TextUtils.splitPipeFields15(stored, fieldBuffer);
                                }

                                if (stored != null) {
                                    int currVersion = Integer.parseInt(fieldBuffer[2]);
                                    // The key line is split into the same buffer, which overwrites
                                    // the stored fields; currVersion was already read out, so the
                                    // comparison still has both numbers.
                                    TextUtils.splitPipeFields15(imgKey, fieldBuffer);
                                    if (currVersion > Integer.parseInt(fieldBuffer[2])) {
                                        imageVersionOk = false;
                                    }
                                } else {
                                    imageVersionOk = false;
                                }
                            } catch (NumberFormatException e) {
                                imageVersionOk = false;
                            }

                            if (!pendingImageLoads.contains(imgKey) && imageVersionOk) {
                                pendingImageLoads.addElement(imgKey);
                                System.out.println("userProfileImagesFromRMS.addElement");
                                System.out.println(fieldBuffer[0]);
                                continue;
                            }

                            // When the versions match but the key is already waiting in
                            // pendingImageLoads, the line is dropped for this tick, because a load
                            // for it is already queued.
                            if (!imageVersionOk) {
                                userImagesList.addElement(userLine);
                            }
                            continue;
                        }
                        userImagesList.addElement(userLine);
                        continue;
                    }
                    System.out.println("userImagesFromRMS.addElement 4");
                    userImagesList.addElement(userLine);
                    continue;
                }

                System.out.println("userImagesFromRMS.addElement 2");
                // For a stored image, the stored line is queued for RecordWorker loading only if
                // it is not already queued, no load is in progress and the user has a known
                // status. In every other case the line is dropped for this tick, not fetched.
                Object storedLine = storedImages.get(fieldBuffer[0]);
                if (storedLine != null) {
                    if (!pendingLoads.contains(storedLine) && !imagesLoading.containsKey(fieldBuffer[0])
                            && userStatuses.containsKey(fieldBuffer[0])) {
                        pendingLoads.addElement(storedLine);
                        System.out.println("userImagesFromRMS.addElement 3");
                        System.out.println(fieldBuffer[0]);
                    }
                    continue;
                }
                userImagesList.addElement(userLine);
            }

            // Lines sorted out above as needing the network are sent on here, after the drain, so
            // that imageFetchQueue gets the whole batch in one run.
            for (int i = 0; i < userImagesList.size(); ++i) {
                String userLine = (String) userImagesList.elementAt(i);
                imageFetchQueue.add(userLine);
            }

            userImagesList.removeAllElements();

            // Explicit download requests skip the sorting above and go straight to the fetch
            // queue.
            while (!imageDownloadQueue.isEmpty()) {
                imageFetchQueue.add(imageDownloadQueue.poll());
            }

            // DeviceSender starts only when neither side reports an I/O failure, at least one
            // outbound queue holds work or sendPending is set, and no sender is already running.
            // After a failure, the reconnect at the end of the tick clears the flags, so sending
            // resumes on the next tick.
            if (!DeviceSender.ioFailed && !ResponseReader.ioError
                    && (!keyQueue.isEmpty() || !newDeviceAddressQueue.isEmpty() || !friendStatusQueue.isEmpty()
                    || !messageIdQueue.isEmpty() || !echoQueue.isEmpty() || !commandQueue.isEmpty()
                    || !noticeQueue.isEmpty() || !deleteRequestQueue.isEmpty() || !timerQueue.isEmpty()
                    || !outgoingMessageQueue.isEmpty() || sendPending || !imageFetchQueue.isEmpty()
                    || !recentRequestQueue.isEmpty() || !profileRequestQueue.isEmpty() || !messageItemQueue.isEmpty()
                    || !authQueue.isEmpty() || !accountQueue.isEmpty() || !profileSaveQueue.isEmpty()
                    || !sendQueue.isEmpty() || !outQueue.isEmpty() || !addRequestQueue.isEmpty()
                    || !friendCountQueue.isEmpty() || !eventQueue.isEmpty() || !statusEventQueue.isEmpty()
                    || !passwordRequestQueue.isEmpty() || !statusQueue.isEmpty() || !userMessageQueue.isEmpty())
                    && !DeviceSender.running) {
                // The running flag is set before start so that the next tick cannot start a second
                // sender while this one is starting up.
                DeviceSender.running = true;
                new DeviceSender().start();
            }

            // A password timeout is reported for exactly one tick.
            passwordTimedOut = false;

            // passwordCounter grows once per tick while waiting. With passwordLimit 20 it reaches
            // 21 on the 21st tick, which ends the wait.
            if (passwordWait) {
                passwordCounter++;

                System.out.println("GetRemaindPasswordCounter");
                System.out.println(passwordCounter);

                if (passwordCounter > passwordLimit) {
                    passwordWait = false;
                    passwordCounter = 0;
                    passwordTimedOut = true;
                    changed = true;

                    MainCanvas.showPasswordReminder("");

                    // Answers queued by queuePasswordAnswer are shown only here, after the
                    // timeout. Each one is shown after an empty reminder, so the last one shown
                    // wins.
                    while (!passwordAnswerQueue.isEmpty()) {
                        String nextPassword = (String) passwordAnswerQueue.poll();
                        MainCanvas.showPasswordReminder(nextPassword);
                        changed = true;
                    }
                }
            }

            // The alert lasts alertDuration + 1 ticks: with 10, alertCounter reaches 11 and the
            // camera is reset.
            if (alertActive) {
                alertCounter++;
                if (alertCounter > alertDuration) {
                    alertCounter = 0;
                    alertActive = false;

                    CameraCapture.reset();
                    PhotoPickerScreen.notifyUploadFinished();
                }
            }

            // Both profile queues are filled together by queueDeviceProfile, so one poll from each
            // gives an address and its line. Any device info queued in this tick is applied only
            // after the profiles below.
            while (!deviceProfileAddresses.isEmpty()) {
                if (updateDeviceProfile((String) deviceProfileAddresses.poll(), (String) deviceProfileLines.poll())) {
                    changed = true;
                }
            }

            // addDeviceInfo returns true in every case, so any device info line forces a refresh.
            while (!deviceInfoQueue.isEmpty()) {
                String deviceEvent = (String) deviceInfoQueue.poll();
                if (addDeviceInfo(deviceEvent)) {
                    changed = true;
                }
            }

            // Each address in activeSessions has its countdown lowered by one tick. An expired
            // address is removed from activeSessions and added to lostAddresses, which the drain
            // just below closes in this same tick.
            for (int i = 0; i < activeSessions.size(); ++i) {
                String address = (String) activeSessions.elementAt(i);
                decrementSessionCounter(address);
            }

            // Expired sessions are closed here. Addresses parked in pendingLostAddresses are
            // moved into lostAddresses only after this drain, so they are handled on the next
            // tick rather than in this one.
            while (!lostAddresses.isEmpty()) {
                String address = (String) lostAddresses.poll();
                if (refreshSessionEntry(address)) {
                    changed = true;
                }
            }

            // The move skips addresses already in lostAddresses, so an address reported lost twice
            // is closed once.
            while (!pendingLostAddresses.isEmpty()) {
                Object address = pendingLostAddresses.poll();
                if (-1 == lostAddresses.indexOf(address)) {
                    lostAddresses.add(address);
                }
            }

            // chatCounter counts ticks while a connect is outstanding. It is set to zero when
            // ResponseReader.linked arrives or after a timeout.
            if (ResponseReader.hasPendingConnect) {
                chatCounter++;
            }

            // chatAnswerReady must be false here so that chatStatusQueue is drained only on the
            // tick the answer or timeout arrives.
            chatAnswerReady = false;

            if (ResponseReader.linked) {
                ResponseReader.connecting = false;
                ResponseReader.linked = false;
                changed = true;
                chatAnswerReady = true;
                chatRequestActive = false;
                chatCounter = 0;
            }

            chatTimedOut = false;

            // The chat request times out on the 16th tick. The ResponseReader flags are cleared so
            // a later request starts fresh.
            if (chatCounter > 15) {
                ResponseReader.connecting = false;
                ResponseReader.linked = false;
                ResponseReader.hasPendingConnect = false;
                chatCounter = 0;
                chatAnswerReady = true;
                chatTimedOut = true;
                chatRequestActive = false;
                changed = true;
            }

            // Status lines that waited for the chat answer are cached only when the answer
            // arrived. On a timeout they are taken off and dropped.
            if (chatAnswerReady) {
                while (!chatStatusQueue.isEmpty()) {
                    String line = (String) chatStatusQueue.poll();
                    if (!chatTimedOut) {
                        cacheChatStatus(line);
                    }
                }
            }

            // Each friends answer line goes through readFriendsNetAnswer. The answer flag is
            // consumed here so the same batch is not handled twice.
            if (ResponseReader.friendsAnswered) {
                ResponseReader.friendsAnswered = false;
                changed = true;
                friendsListReady = true;
                friendsListCounter = 0;

                while (!friendsAnswerQueue.isEmpty()) {
                    String line = (String) friendsAnswerQueue.poll();
                    readFriendsNetAnswer(line);
                    friendsRequestActive = false;
                    changed = true;
                }
            }

            // lastStatusChanged keeps only the result for the last status line of the tick;
            // handleUserStatus returns true only for the local user or the user in the open chat.
            while (!userStatusQueue.isEmpty()) {
                String line = (String) userStatusQueue.poll();
                lastStatusChanged = handleUserStatus(line);
                refreshFlag = true;
                changed = true;
            }

            // contactsChanged is true only for the tick in which contact clear, contact status or
            // friend add/remove lines were applied.
            contactsChanged = false;

            // Clear lines are counted, not read: each one only marks the contacts as changed.
            while (!contactClearQueue.isEmpty()) {
                contactClearQueue.poll();

                changed = true;
                contactsChanged = true;
            }

            while (!contactStatusQueue.isEmpty()) {
                String line = (String) contactStatusQueue.poll();
                updateContactStatus(line);

                changed = true;
                contactsChanged = true;
            }

            friendDeleted = false;

            // deleteQueue receives the same line as deleteRequestQueue through queueDelete: the
            // request goes to the network while the local entry is removed here.
            while (!deleteQueue.isEmpty()) {
                String friendId = (String) deleteQueue.poll();
                deleteFriend(friendId);

                friendDeleted = true;
                changed = true;
            }

            // handleNewFriend puts each new friend at the front of the contact or blocked lists,
            // according to the status field.
            while (!newFriendQueue.isEmpty()) {
                String line = (String) newFriendQueue.poll();
                handleNewFriend(line);

                contactsChanged = true;
                changed = true;
            }

            while (!removedFriendQueue.isEmpty()) {
                String friendId = (String) removedFriendQueue.poll();

                deleteFriend(friendId);
                contactsChanged = true;
                friendDeleted = true;
                changed = true;
            }

            // Lines queued by queueDiscard are taken off and dropped without being read.
            while (!discardQueue.isEmpty()) {
                discardQueue.poll();
            }

            // friendsListCounter counts ticks while the friends list request is outstanding. More
            // than 15 ticks ends it as a timeout below.
            if (ResponseReader.friendsListPending) {
                friendsListCounter++;
            }

            friendsListReady = false;

            if (ResponseReader.friendsListAnswered) {
                ResponseReader.friendsListAnswered = false;
                changed = true;
                friendsListReady = true;
                friendsListCounter = 0;
            }

            friendsListTimedOut = false;

            // On the timeout, the request flags are cleared and friendsListReady is raised, so the
            // received lines below are dropped instead of kept.
            if (friendsListCounter > 15) {
                ResponseReader.friendsListAnswered = false;
                ResponseReader.friendsListPending = false;
                friendsListCounter = 0;
                friendsListReady = true;
                friendsListTimedOut = true;
                friendsRequestActive = false;
                changed = true;
            }

            if (friendsListReady) {
                // receivedQueue is emptied only on a ready tick. Lines go to receivedList unless
                // the request timed out.
                while (!receivedQueue.isEmpty()) {
                    String line = (String) receivedQueue.poll();
                    if (!friendsListTimedOut) {
                        addReceived(line);
                    }
                }
            }

            // The recent request follows the same pattern: count while pending, reset on an
            // answer, time out after more than 15 ticks.
            if (ResponseReader.recentRequestPending) {
                recentCounter++;
            }

            recentReady = false;

            if (ResponseReader.recentAnswered) {
                ResponseReader.blocked = false;
                ResponseReader.recentAnswered = false;
                changed = true;
                recentReady = true;
                recentCounter = 0;
            }

            recentTimedOut = false;

            if (recentCounter > 15) {
                ResponseReader.blocked = false;
                ResponseReader.recentAnswered = false;
                ResponseReader.recentRequestPending = false;
                recentCounter = 0;
                recentReady = true;
                recentTimedOut = true;
                changed = true;
            }

            // The batch is collected first and then passed to queueRecent from last to first.
            // queueRecent inserts at index 0, so the batch keeps its arrival order at the front of
            // recentList. Example: A, B, C inserted as C, B, A leaves A, B, C ahead of older
            // entries.
            if (recentReady && !recentQueue.isEmpty()) {
                recentBatch.removeAllElements();

                while (!recentQueue.isEmpty()) {
                    Object item = recentQueue.poll();
                    if (!recentTimedOut) {
                        recentBatch.addElement(item);
                    }
                }

                // last is -1 when the request timed out and nothing was kept, so the loop below
                // does nothing.
                int last = recentBatch.size() - 1;

                for (int i = last; i >= 0; --i) {
                    String line = (String) recentBatch.elementAt(i);
                    queueRecent(line);
                }
            }

            // Query timeout: with queryTimeout 5, queryCounter reaches 6 on the sixth tick, which
            // ends the wait with queryReady raised.
            if (ResponseReader.ready) {
                queryCounter++;
            }

            queryReady = false;

            if (ResponseReader.active) {
                ResponseReader.busy = false;
                ResponseReader.active = false;
                changed = true;
                queryReady = true;
                queryCounter = 0;
            }

            if (queryCounter > queryTimeout) {
                ResponseReader.busy = false;
                ResponseReader.active = false;
                ResponseReader.ready = false;
                queryCounter = 0;
                queryReady = true;
                changed = true;
            }

            // If enabled stays false for more than 10 ticks, it is forced back to true. This
            // keeps a lost acknowledgement from blocking sends for good.
            if (!ResponseReader.enabled) {
                ResponseReader.retryCount++;
                if (ResponseReader.retryCount > 10) {
                    ResponseReader.retryCount = 0;
                    ResponseReader.enabled = true;
                }
            } else {
                ResponseReader.retryCount = 0;
            }

            // Info request: count while pending, clear on an answer, time out after more than 15
            // ticks.
            if (ResponseReader.infoPending) {
                infoCounter++;
            }

            infoReady = false;
            infoUpdated = false;

            if (ResponseReader.infoAnswered) {
                // infoUpdated marks an answer that came while ResponseReader reported a lost
                // connection or suspension. It is computed before suspended is cleared on the next
                // line.
                if (ResponseReader.lostConnection || ResponseReader.suspended) {
                    infoUpdated = true;
                }

                ResponseReader.suspended = false;
                ResponseReader.infoAnswered = false;
                changed = true;
                infoReady = true;
                infoCounter = 0;
            }

            infoTimedOut = false;

            if (infoCounter > 15) {
                ResponseReader.suspended = false;
                ResponseReader.infoAnswered = false;
                ResponseReader.infoPending = false;
                infoCounter = 0;
                infoUpdated = false;
                infoReady = true;
                infoTimedOut = true;
                changed = true;
            }

            // Same watchdog as for enabled: more than 10 ticks without an ack restores
            // ackReceived.
            if (!ResponseReader.ackReceived) {
                ResponseReader.ackCounter++;
                if (ResponseReader.ackCounter > 10) {
                    ResponseReader.ackCounter = 0;
                    ResponseReader.ackReceived = true;
                }
            } else {
                ResponseReader.ackCounter = 0;
            }

            // The profile request times out sooner than the others: profileCounter above 10 means
            // 11 ticks.
            if (ResponseReader.profileRequestPending) {
                profileCounter++;
            }

            profileReady = false;

            if (ResponseReader.profileAnswered) {
                ResponseReader.profileEmpty = false;
                ResponseReader.profileAnswered = false;
                changed = true;
                profileReady = true;
                profileCounter = 0;
            }

            profileTimedOut = false;

            if (profileCounter > 10) {
                ResponseReader.profileEmpty = false;
                ResponseReader.profileAnswered = false;
                ResponseReader.profileRequestPending = false;
                profileCounter = 0;
                profileReady = true;
                profileTimedOut = true;
                changed = true;
            }

            // profileQueue and profileExtraQueue are reset first, so they hold only the newest
            // answer batch and do not mix old and new profiles.
            if (profileReady && !profileAnswerQueue.isEmpty()) {
                profileQueue.reset();
                profileExtraQueue.reset();

                while (!profileAnswerQueue.isEmpty()) {
                    String line = (String) profileAnswerQueue.poll();
                    addProfile(line);
                }
            }

            // While a feed is being received but not complete, incoming lines wait in their queue.
            // When no feed is active, each line is applied at once with its image.
            if (ResponseReader.feedReceived) {
                if (firstRun && ResponseReader.feedComplete) {
                    firstRun = false;
                    // The first complete feed is copied out first, so it can be walked backwards.
                    Vector lines = new Vector(incomingMessageQueue.count);

                    while (!incomingMessageQueue.isEmpty()) {
                        lines.addElement((String) incomingMessageQueue.poll());
                        changed = true;
                    }

                    int count = lines.size();
                    System.out.println(count);

                    // Lines are applied from last to first, and only indices 0 to 3 ask for
                    // pictures. Example: with 10 lines, indices 9 down to 4 are added without
                    // images, then 3 down to 0 with images.
                    for (int i = count - 1; i >= 0; --i) {
                        String line = (String) lines.elementAt(i);
                        boolean loadImage = false;
                        if (i <= 3) {
                            loadImage = true;
                        }
                        addMessage(line, loadImage);
                    }
                } else if (ResponseReader.feedComplete) {
                    while (!incomingMessageQueue.isEmpty()) {
                        String line = (String) incomingMessageQueue.poll();
                        addMessage(line, true);
                        refreshFlag = true;
                        changed = true;
                    }
                }
            } else {
                while (!incomingMessageQueue.isEmpty()) {
                    String line = (String) incomingMessageQueue.poll();
                    addMessage(line, true);
                    refreshFlag = true;
                    changed = true;
                }
            }

            // parseFriendCount updates contactCount or blockedCount according to field 2 of each
            // answer.
            while (!friendCountAnswerQueue.isEmpty()) {
                String line = (String) friendCountAnswerQueue.poll();
                parseFriendCount(line);
                changed = true;
            }

            // busy lasts 16 ticks at most. setRetry or setPending set busyCounter to 15, so the
            // next tick's increment to 16 ends it at once with requestTimedOut.
            if (busy) {
                busyCounter++;
                if (busyCounter > 15) {
                    busy = false;
                    requestTimedOut = true;
                    busyCounter = 0;
                    changed = true;
                }
            }

            // Each reply overwrites authReply and raises authReplyPending again, so readers see
            // only the last reply of the tick.
            while (!authReplyQueue.isEmpty()) {
                String address = (String) authReplyQueue.poll();
                setAuthReply(address);
                authReplyPending = true;
            }

            // ResponseReader is created once, while logged in or connected; after an I/O failure
            // the reconnect code below replaces it.
            if (MainCanvas.loggedIn || connected) {
                if (netThread == null) {
                    netThread = new ResponseReader();
                    netThread.start();
                }

                if (!echoPaused) {
                    echoCounter++;
                }

                // A keep-alive "echo" is queued when echoCounter reaches 150. If the counter
                // passes 170, the connection is closed and another echo is queued.
                if (echoCounter == 150) {
                    queueEcho("echo");
                }

                if (echoCounter > 170) {
                    echoCounter = 0;
                    MainCanvas.closeConnection();
                    queueEcho("echo");
                }
            }

            // The sorts run after every drain that can set the flags, so one sort per tick covers
            // all the time changes.
            if (sortFriendsFlag) {
                sortFriendsByTime();
            }

            if (sortSessionsFlag) {
                sortSessionsByTime();
            }

            // MainCanvas.attention stays true for exactly one tick per request.
            if (attentionPending) {
                attentionPending = false;
                MainCanvas.attention = true;
                changed = true;
            } else {
                MainCanvas.attention = false;
            }

            // updateDone is true only on the tick in which an update request was taken.
            updateDone = false;

            if (updateRequested) {
                updateRequested = false;
                changed = true;
                updateDone = true;
            }

            // Work is handed to RecordWorker only while none is running, so each worker owns its
            // queues until it finishes. Work that arrives meanwhile waits in the pending vectors.
            if (!RecordWorker.running) {
                boolean workQueued = false;

                Object obj;
                // Each pending vector is emptied from its last element, so the worker queues get
                // items in reverse order. Example: pendingSaves [a, b, c] gives saveQueue c, b, a.
                while (!pendingSaves.isEmpty()) {
                    workQueued = true;
                    int last = pendingSaves.size() - 1;
                    obj = pendingSaves.lastElement();
                    pendingSaves.removeElementAt(last);
                    RecordWorker.saveQueue.addElement(obj);
                }

                while (!pendingLoads.isEmpty()) {
                    workQueued = true;
                    int last = pendingLoads.size() - 1;
                    obj = pendingLoads.lastElement();
                    pendingLoads.removeElementAt(last);
                    RecordWorker.loadQueue.addElement(obj);
                }

                while (!pendingUpdates.isEmpty()) {
                    workQueued = true;
                    int last = pendingUpdates.size() - 1;
                    obj = pendingUpdates.lastElement();
                    pendingUpdates.removeElementAt(last);
                    RecordWorker.updateQueue.addElement(obj);
                }

                while (!pendingImageLoads.isEmpty()) {
                    workQueued = true;
                    int last = pendingImageLoads.size() - 1;
                    obj = pendingImageLoads.lastElement();
                    pendingImageLoads.removeElementAt(last);
                    RecordWorker.imageLoadQueue.addElement(obj);
                }

                while (!pendingDeletes.isEmpty()) {
                    workQueued = true;
                    int last = pendingDeletes.size() - 1;
                    obj = pendingDeletes.lastElement();
                    pendingDeletes.removeElementAt(last);
                    RecordWorker.deleteQueue.addElement(obj);
                }

                // running is set before start, as with DeviceSender, so the next tick does not
                // start a second worker.
                if (workQueued) {
                    RecordWorker.running = true;
                    new RecordWorker().start();
                }
            }

            // Confirmation wait: confirmCounter counts while ResponseReader.confirmPending is set,
            // and more than 17 ticks ends it as a timeout.
            if (ResponseReader.confirmPending) {
                confirmCounter++;
            }

            confirmDone = false;
            confirmTimedOut = false;

            // confirmReceived is raised by queueConfirm, so a confirmation that arrives on another
            // thread is reported here on the next tick.
            if (confirmReceived) {
                confirmReceived = false;
                confirmCounter = 0;
                ResponseReader.confirmPending = false;
                confirmDone = true;
                confirmTimedOut = false;
                changed = true;
            }

            confirmNoticed = false;

            // Turns a confirmation request into a one-tick confirmNoticed signal.
            if (confirmRequested) {
                confirmRequested = false;
                confirmNoticed = true;
                changed = true;
            }

            if (confirmCounter > 17) {
                confirmCounter = 0;
                ResponseReader.confirmPending = false;
                confirmDone = true;
                confirmTimedOut = true;
                changed = true;
            }

            // The own contact (id "1") is moved to the end of the contact lists before the
            // refresh.
            if (changed) {
                moveOwnContactLast();
                MainCanvas.refresh(true);
            }

            try {
                // A tick normally waits 1000 ms. After an I/O failure, the reconnect time is
                // subtracted, with 10 ms the least wait. Example: a reconnect taking 300 ms leaves
                // 700 ms; one taking 995 ms leaves 10.
                long timeLeft = 1000L;
                if (DeviceSender.ioFailed || ResponseReader.ioError) {
                    long timeStart = System.currentTimeMillis();
                    MainCanvas.closeConnection();

                    // Object.wait may only be called while holding the object's monitor, hence the
                    // synchronized block. Without it the call throws IllegalMonitorStateException.
                    synchronized (this) {
                        wait(10L);
                    }

                    MainCanvas.openConnection(true);

                    ++reconnectCounter;

                    // Elapsed time covers the close, the 10 ms pause and the reopen.
                    long timeDiff = System.currentTimeMillis() - timeStart;

                    timeLeft -= timeDiff;
                    if (timeLeft < 10L) {
                        timeLeft = 10L;
                    }

                    // The failure flags are cleared only after the reconnect, and a new ResponseReader
                    // replaces the old reference.
                    DeviceSender.ioFailed = false;
                    ResponseReader.ioError = false;

                    netThread = null;
                    netThread = new ResponseReader();
                    netThread.start();
                }

                synchronized (this) {
                    // The wait is the tick's pause. An interrupt only ends it early, and the empty
                    // catch lets the loop go on.
                    wait(timeLeft);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public static final void queueUserMessage(String userLine) {
        userMessageQueue.add(userLine);
    }

    public static final void queueStatus(String statusLine) {
        statusQueue.add(statusLine);
    }

    public static final void queuePasswordRequest(String keyLine) {
        passwordRequestQueue.add(keyLine);
    }

    public static final void queuePasswordAnswer(String answerLine) {
        passwordAnswerQueue.add(answerLine);
    }

    /**
     * Null or empty input is ignored. Otherwise the request is built as id|text|0 and queued
     * through queueAdd. Example: "42" and "hi" give "42|hi|0".
     */
    public static final void queueMessage(String userId, String text) {
        if (userId != null && text != null && userId.length() > 0 && text.length() > 0) {
            queueAdd(new StringBuffer().append(userId).append("|").append(text).append("|").append("0").toString());
        }
    }

    /**
     * Starts a new request wait: acks from an earlier request are discarded, and the busy timeout
     * restarts from zero.
     */
    public static final void setBusy() {
        pendingRequestQueue.reset();

        requestTimedOut = false;
        requestPending = true;
        busyCounter = 0;
        busy = true;
    }

    public static final void queueEvent(String line) {
        statusEventQueue.add(line);
    }

    /**
     * Collects acknowledgement lines for the current request, which setRetry checks for.
     */
    public static final void queueAck(String line) {
        pendingRequestQueue.add(line);
    }

    /**
     * busyCounter set to 15 makes run's next increment pass 15 and end the busy state.
     * requestPending is lowered only if an ack was queued.
     */
    public static final void setRetry() {
        busyCounter = 15;

        if (!pendingRequestQueue.isEmpty()) {
            requestPending = false;
        }
    }

    /**
     * Cuts the busy wait short in the same way as setRetry but leaves requestPending unchanged.
     */
    public static final void setPending() {
        busyCounter = 15;
    }

    /**
     * This queue feeds imageFetchQueue, which sends to the network. A user id already waiting is
     * not added again.
     */
    public static final void queueImageDownload(String userId) {
        if (-1 == imageDownloadQueue.indexOf(userId)) {
            imageDownloadQueue.add(userId);
        }
    }

    /**
     * Both count queues are plain hand-offs: requests go out through DeviceSender, and answers
     * come back to run, which parses them.
     */
    public static final void queueFriendCountRequest(String line) {
        friendCountQueue.add(line);
    }

    public static final void queueFriendCountAnswer(String line) {
        friendCountAnswerQueue.add(line);
    }

    /**
     * Field 1 is the number and field 2 chooses the counter: "1" sets contactCount, "0" sets
     * blockedCount. A number that does not parse leaves the old count. Example: "x|12|1" sets
     * contactCount to 12.
     */
    public static final void parseFriendCount(String countLine) {
        TextUtils.splitPipeFields15(countLine, fieldBuffer);
        if (fieldBuffer[2].equals("1")) {
            try {
                contactCount = Integer.parseInt(fieldBuffer[1]);
            } catch (NumberFormatException e) {
            }
        } else if (fieldBuffer[2].equals("0")) {
            try {
                blockedCount = Integer.parseInt(fieldBuffer[1]);
            } catch (NumberFormatException e) {
            }
        }
    }

    public static final void queueAdd(String line) {
        addRequestQueue.add(line);
    }

    public static final void queueAuthReply(String line) {
        authReplyQueue.add(line);
    }

    public static final void setAuthReply(String reply) {
        authReply = reply;
    }

    /**
     * The line is stored under its field 3, so a later line with the same field 3 replaces it.
     */
    public static final void cacheChat(String pairLine) {
        TextUtils.splitPipeFields15(pairLine, fieldBuffer);
        userLines.put(fieldBuffer[3], pairLine);
    }

    /**
     * Only field 1 of the line, the friend id, is queued for deleteFriend.
     */
    public static final void queueFriendRemoval(String rcvFriendLine) {
        TextUtils.splitPipeFields15(rcvFriendLine, fieldBuffer);
        removedFriendQueue.add(fieldBuffer[1]);
    }

    public static final void queueNewFriend(String line) {
        newFriendQueue.add(line);
    }

    /**
     * Field 1 is the user id and field 6 the status. Any status is recorded and the picture
     * requested, but only "1" adds a contact entry and only "0" a blocked entry.
     */
    public static final void handleNewFriend(String userLine) {
        System.out.println("newFriendFromNet");
        System.out.println(userLine);

        TextUtils.splitPipeFields15(userLine, fieldBuffer);
        userStatuses.put(fieldBuffer[1], fieldBuffer[6]);

        queueImageDownload(fieldBuffer[1]);

        String pairLine = userLine;

        String entryLine;
        if (fieldBuffer[6].equals("1")) {
            ++contactCount;
            // queueImageDownload does not touch fieldBuffer, but the line is split again here so the fields
            // come from pairLine.
            TextUtils.splitPipeFields15(pairLine, fieldBuffer);
            // The new entry is built as status|id|name|... after a fixed first field, so that
            // contactIds and contactNames match fields 2 and 3 of contactLines.
            lineBuffer.setLength(0);
            lineBuffer.append("17|");
            lineBuffer.append("1");
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[1]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[2]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[3]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[4]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[5]);
            lineBuffer.append("|");
            lineBuffer.append("2");
            entryLine = lineBuffer.toString();

            // All three vectors get the entry at index 0 in the same step, which keeps their
            // indexes aligned and puts the newest first.
            contactNames.insertElementAt(fieldBuffer[2], 0);
            contactIds.insertElementAt(fieldBuffer[1], 0);
            contactLines.insertElementAt(entryLine, 0);

            // Cuts all three contact vectors to 100 entries, dropping the oldest at the end.
            trimContactList();
        } else if (fieldBuffer[6].equals("0")) {
            ++blockedCount;
            TextUtils.splitPipeFields15(pairLine, fieldBuffer);
            lineBuffer.setLength(0);
            lineBuffer.append("17|");
            lineBuffer.append("0");
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[1]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[2]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[3]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[4]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[5]);
            lineBuffer.append("|");
            lineBuffer.append("2");
            entryLine = lineBuffer.toString();

            blockedNames.insertElementAt(fieldBuffer[2], 0);
            blockedIds.insertElementAt(fieldBuffer[1], 0);
            blockedLines.insertElementAt(entryLine, 0);

            trimBlockedList();
        }

        friendLabels.indexOf(fieldBuffer[1]);
    }

    public static final void queueSend(String line) {
        sendQueue.add(line);
    }

    /**
     * Besides queueing the line, this raises confirmReceived, which run turns into confirmDone on
     * its next tick.
     */
    public static final void queueConfirm(String line) {
        confirmQueue.add(line);
        confirmReceived = true;
    }

    public static final void queueProfileSave(String line) {
        profileSaveQueue.add(line);
    }

    public static final void queueMessageItem(String line) {
        messageItemQueue.add(line);
    }

    public static final void queueRecentRequest(String line) {
        recentRequestQueue.add(line);
    }

    public static final void queueRecentAnswer(String line) {
        recentQueue.add(line);
    }

    /**
     * recentList holds at most 60 lines, newest first. At 60 or more, the last entry is dropped
     * before the insert. Example: 60 entries lose index 59 and stay at 60.
     */
    public static final void queueRecent(String recentLine) {
        int count = recentList.size();
        if (count >= 60) {
            recentList.removeElementAt(count - 1);
        }

        recentList.insertElementAt(recentLine, 0);

        // Field 1 is taken as the user id whose picture is requested if none is loaded yet.
        TextUtils.splitPipeFields15(recentLine, fieldBuffer);
        if (!loadedImages.containsKey(fieldBuffer[1])) {
            addUserId(fieldBuffer[1]);
        }
    }

    public static final void queueProfileRequest(String line) {
        profileRequestQueue.add(line);
    }

    public static final void queueProfileAnswer(String line) {
        profileAnswerQueue.add(line);
    }

    /**
     * A picture is requested for field 1 only when field 3 is not empty and no image is loaded for
     * that user.
     */
    public static final void addProfile(String profileLine) {
        profileQueue.add(profileLine);

        TextUtils.splitPipeFields15(profileLine, fieldBuffer);

        if (fieldBuffer[3].length() > 0 && !loadedImages.containsKey(fieldBuffer[1])) {
            addUserId(fieldBuffer[1]);
        }
    }

    /**
     * Duplicate ids are skipped, so a picture is requested at most once per drain.
     */
    public static final void addUserId(String rcvFriendId) {
        if (-1 == imageRequestQueue.indexOf(rcvFriendId)) {
            imageRequestQueue.add(rcvFriendId);
        }
    }

    public static final void queueIncomingMessage(String line) {
        incomingMessageQueue.add(line);
    }

    /**
     * The first field and its separator are dropped, and field 2 of the rest names the user.
     * Example: "9|a|b|u7" gives "a|b|u7" with user "u7". A line without "|" is ignored.
     */
    public static final void addMessage(String line, boolean loadImage) {
        int indx = line.indexOf("|");
        if (indx != -1) {
            String message = line.substring(indx + 1);
            TextUtils.splitPipeFields15(message, fieldBuffer);
            messageLineQueue.add(message);
            messageUserQueue.add(fieldBuffer[2]);
            // When loadImage is false, the line is shown but no picture is requested.
            if (loadImage && !loadedImages.containsKey(fieldBuffer[2])) {
                addUserId(fieldBuffer[2]);
            }
        }
    }

    /**
     * Same parsing as addMessage, but the rest goes only to historyLineQueue, with no user id
     * queued beside it.
     */
    public static final void addHistoryLine(String line, boolean loadImage) {
        int idx = line.indexOf("|");
        if (idx != -1) {
            String message = line.substring(idx + 1);
            TextUtils.splitPipeFields15(message, fieldBuffer);
            historyLineQueue.add(message);
            if (loadImage && !loadedImages.containsKey(fieldBuffer[2])) {
                addUserId(fieldBuffer[2]);
            }
        }
    }

    public static final void queueOutgoingMessage(String line) {
        outgoingMessageQueue.add(line);
    }

    public static final void queueReceived(String line) {
        receivedQueue.add(line);
    }

    public static final void addReceived(String line) {
        receivedList.addElement(line);
    }

    /**
     * Empties both the staging queue and the received list, so a new friends answer starts from
     * nothing.
     */
    public static final void clearReceived() {
        receivedQueue.reset();
        receivedList.removeAllElements();
    }

    public static final void queueContactClear(String line) {
        contactClearQueue.add(line);
    }

    public static final void queueContactStatus(String line) {
        contactStatusQueue.add(line);
    }

    /**
     * Field 1 is the user id and field 2 the new status. A contact getting "0" moves to the front
     * of the blocked lists, and a blocked user getting "1" moves to the front of the contacts; the
     * stored line's field 1 is set to the new status. The counts are then taken from the list
     * sizes.
     */
    public static final void updateContactStatus(String line) {
        TextUtils.splitPipeFields15(line, fieldBuffer);
        userStatuses.put(fieldBuffer[1], fieldBuffer[2]);

        int indx = contactIds.indexOf(fieldBuffer[1]);
        System.out.println(indx);

        String status;
        if (indx != -1 && (status = fieldBuffer[2]).equals("0")) {
            // Splitting the stored entry overwrites the input fields, which is why the status was
            // saved in a local first.
            TextUtils.splitPipeFields15((String) contactLines.elementAt(indx), fieldBuffer);
            fieldBuffer[1] = status;

            String newLine = joinLineFields();

            contactNames.removeElementAt(indx);
            contactIds.removeElementAt(indx);
            contactLines.removeElementAt(indx);
            blockedNames.insertElementAt(fieldBuffer[3], 0);
            blockedIds.insertElementAt(fieldBuffer[2], 0);
            blockedLines.insertElementAt(newLine, 0);
        }

        // The input line is split again because fieldBuffer now holds the moved entry. A contact
        // moved above has status "0" and so fails the "1" test below.
        TextUtils.splitPipeFields15(line, fieldBuffer);
        int blockedIndx = blockedIds.indexOf(fieldBuffer[1]);
        System.out.println(blockedIndx);

        String blockedStatus;
        if (blockedIndx != -1 && (blockedStatus = fieldBuffer[2]).equals("1")) {
            TextUtils.splitPipeFields15((String) blockedLines.elementAt(blockedIndx), fieldBuffer);
            fieldBuffer[1] = blockedStatus;

            String newLine = joinLineFields();

            blockedNames.removeElementAt(blockedIndx);
            blockedIds.removeElementAt(blockedIndx);
            blockedLines.removeElementAt(blockedIndx);
            contactNames.insertElementAt(fieldBuffer[3], 0);
            contactIds.insertElementAt(fieldBuffer[2], 0);
            contactLines.insertElementAt(newLine, 0);
        }

        contactCount = contactIds.size();
        blockedCount = blockedIds.size();
    }

    /**
     * Joins fields 0 to 7 of fieldBuffer with "|". Fields beyond 7 are dropped, so the method
     * suits only lines of eight fields. Example: a|b|c|d|e|f|g|h comes back unchanged.
     */
    private static String joinLineFields() {
        lineBuffer.setLength(0);
        lineBuffer.append(fieldBuffer[0]);
        lineBuffer.append("|");
        lineBuffer.append(fieldBuffer[1]);
        lineBuffer.append("|");
        lineBuffer.append(fieldBuffer[2]);
        lineBuffer.append("|");
        lineBuffer.append(fieldBuffer[3]);
        lineBuffer.append("|");
        lineBuffer.append(fieldBuffer[4]);
        lineBuffer.append("|");
        lineBuffer.append(fieldBuffer[5]);
        lineBuffer.append("|");
        lineBuffer.append(fieldBuffer[6]);
        lineBuffer.append("|");
        lineBuffer.append(fieldBuffer[7]);
        return lineBuffer.toString();
    }

    /**
     * Empty the display copies before loadContactQueues or loadBlockedQueues fill them again.
     */
    public static final void clearContactQueues() {
        contactNameQueue.reset();
        contactIdQueue.reset();
        contactLineQueue.reset();
    }

    public static final void clearBlockedQueues() {
        blockedNameQueue.reset();
        blockedIdQueue.reset();
        blockedLineQueue.reset();
    }

    public static final void queueUserStatus(String line) {
        userStatusQueue.add(line);
    }

    /**
     * Adds the line and the user together, so the two queues stay aligned entry for entry.
     */
    public static final void queueMessagePair(String userId, String line) {
        messageLineQueue.add(line);
        messageUserQueue.add(userId);
    }

    public static final void queuePresence(String line) {
        presenceQueue.add(line);
    }

    /**
     * Field 1 of the line is the user id and field 2 the online value copied into the display
     * line. The user is looked up in the contacts when no device address is known, otherwise first
     * among the friends and then among the contacts. Returns true when a display line was queued.
     */
    public static final boolean applyFriendUpdate(String line) {
        boolean changed = false;

        TextUtils.splitPipeFields15(line, fieldBuffer);
        // online is saved first, because the later splits overwrite fieldBuffer.
        String online = fieldBuffer[2];

        String address = (String) addressByUserId.get(fieldBuffer[1]);
        if (address == null) {
            TextUtils.splitPipeFields15(line, fieldBuffer);
            int indx = contactIds.indexOf(fieldBuffer[1]);
            if (indx != -1) {
                // Contact lines keep the id in field 2 and the name in field 3, so the display
                // line starts from field 2.
                String contactLine = (String) contactLines.elementAt(indx);
                TextUtils.splitPipeFields15(contactLine, fieldBuffer);
                lineBuffer.setLength(0);
                lineBuffer.append("5");
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[2]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[3]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[4]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[5]);
                lineBuffer.append("|");
                lineBuffer.append(online);
                lineBuffer.append("|");
                lineBuffer.append(MainCanvas.lineSuffix);

                queueImageDownload(fieldBuffer[2]);
                queueMessagePair(fieldBuffer[2], lineBuffer.toString());
                changed = true;
            }

            return changed;
        }

        // Friend lines keep the user id in field 3, one slot later than contact lines, so the
        // display line starts from field 3.
        boolean handled = false;
        TextUtils.splitPipeFields15(line, fieldBuffer);
        int indx = friendLabels.indexOf(fieldBuffer[1]);
        if (indx != -1) {
            String friendLine = (String) friendExtras.elementAt(indx);
            TextUtils.splitPipeFields15(friendLine, fieldBuffer);
            lineBuffer.setLength(0);
            lineBuffer.append("5");
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[3]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[4]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[5]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[6]);
            lineBuffer.append("|");
            lineBuffer.append(online);
            lineBuffer.append("|");
            lineBuffer.append(MainCanvas.lineSuffix);

            queueImageDownload(fieldBuffer[3]);
            queueMessagePair(fieldBuffer[3], lineBuffer.toString());
            handled = true;
            changed = true;
        }

        if (handled) {
            return changed;
        }

        TextUtils.splitPipeFields15(line, fieldBuffer);
        indx = contactIds.indexOf(fieldBuffer[1]);
        if (indx != -1) {
            String contactLine = (String) contactLines.elementAt(indx);
            TextUtils.splitPipeFields15(contactLine, fieldBuffer);
            if (!handled) {
                lineBuffer.setLength(0);
                lineBuffer.append("5");
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[2]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[3]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[4]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[5]);
                lineBuffer.append("|");
                lineBuffer.append(online);
                lineBuffer.append("|");
                lineBuffer.append(MainCanvas.lineSuffix);

                queueImageDownload(fieldBuffer[2]);
                queueMessagePair(fieldBuffer[2], lineBuffer.toString());
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Field 1 is the user id and field 2 the status. A status for the signed-in user only queues a
     * display line for that user. For others, the status is written into the cached chat line, the
     * contact line and the friend line where they exist, and a display line is queued. Returns
     * true for the signed-in user or for the user in the open chat.
     */
    public static final boolean handleUserStatus(String line) {
        boolean changed = false;

        System.out.println("userStatusChange");
        System.out.println(line);

        TextUtils.splitPipeFields15(line, fieldBuffer);
        String friendIdStr = fieldBuffer[1];
        String statusValue = fieldBuffer[2];
        if (friendIdStr.equals(MainCanvas.userId)) {
            lineBuffer.setLength(0);
            lineBuffer.append("0");
            lineBuffer.append("|");
            lineBuffer.append(MainCanvas.userId);
            lineBuffer.append("|");
            lineBuffer.append(MainCanvas.userName);
            lineBuffer.append("|");
            lineBuffer.append(MainCanvas.userGender);
            lineBuffer.append("|");
            lineBuffer.append(MainCanvas.userAgeText);
            lineBuffer.append("|");
            lineBuffer.append(statusValue);
            lineBuffer.append("|");
            lineBuffer.append(MainCanvas.lineSuffix);

            queueMessagePair(MainCanvas.userId, lineBuffer.toString());
            return true;
        }

        userStatusMap.put(friendIdStr, statusValue);
        String userLine = (String) userLines.get(friendIdStr);
        System.out.println("tmp_str1");
        System.out.println(userLine);

        if (userLine != null) {
            if (friendIdStr.equals(MainCanvas.activeChatUserId)) {
                lastStatus = statusValue;
                changed = true;
            }

            // The cached chat line keeps the status in field 5, and fields 0 to 7 are written
            // back.
            TextUtils.splitPipeFields15(userLine, fieldBuffer);
            fieldBuffer[5] = statusValue;

            lineBuffer.setLength(0);
            lineBuffer.append(fieldBuffer[0]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[1]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[2]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[3]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[4]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[5]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[6]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[7]);

            String updated = lineBuffer.toString();
            userLines.put(friendIdStr, updated);
            System.out.println("tmp_str1");
            System.out.println(updated);
        }

        // The input is split again because fieldBuffer now holds the cached chat line.
        TextUtils.splitPipeFields15(line, fieldBuffer);

        String address = (String) addressByUserId.get(fieldBuffer[1]);
        System.out.println(address);
        if (address == null) {
            TextUtils.splitPipeFields15(line, fieldBuffer);
            // Without a device address, only the contact list is updated. A contact line keeps its
            // status in field 6 and its id in field 2.
            int indx = contactIds.indexOf(fieldBuffer[1]);
            if (indx != -1) {
                String newStatus = fieldBuffer[2];
                String oldPair = (String) contactLines.elementAt(indx);
                TextUtils.splitPipeFields15(oldPair, fieldBuffer);
                fieldBuffer[6] = newStatus;
                lineBuffer.setLength(0);
                lineBuffer.append(fieldBuffer[0]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[1]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[2]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[3]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[4]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[5]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[6]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[7]);

                String newPair = lineBuffer.toString();
                contactLines.setElementAt(newPair, indx);

                lineBuffer.setLength(0);
                lineBuffer.append("0");
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[2]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[3]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[4]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[5]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[6]);
                lineBuffer.append("|");
                lineBuffer.append(MainCanvas.lineSuffix);

                queueMessagePair(fieldBuffer[2], lineBuffer.toString());
            }
            return changed;
        }

        String friendLine = null;
        boolean handled = false;
        TextUtils.splitPipeFields15(line, fieldBuffer);
        // Friend lines keep the status in field 9. The rebuilt line is stored back, and its fields
        // 3 to 6 and 9 make up the display line.
        int friendIndx = friendLabels.indexOf(fieldBuffer[1]);
        if (friendIndx != -1) {
            String newStatus = fieldBuffer[2];
            String oldLine = (String) friendExtras.elementAt(friendIndx);
            TextUtils.splitPipeFields15(oldLine, fieldBuffer);
            fieldBuffer[9] = newStatus;
            lineBuffer.setLength(0);
            lineBuffer.append(fieldBuffer[0]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[1]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[2]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[3]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[4]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[5]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[6]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[7]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[8]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[9]);

            friendLine = lineBuffer.toString();
            friendExtras.setElementAt(friendLine, friendIndx);
            lineBuffer.setLength(0);
            lineBuffer.append("0");
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[3]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[4]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[5]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[6]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[9]);
            lineBuffer.append("|");
            lineBuffer.append(MainCanvas.lineSuffix);

            queueMessagePair(fieldBuffer[3], lineBuffer.toString());
            handled = true;
        }

        TextUtils.splitPipeFields15(line, fieldBuffer);
        // The contact entry is also updated when the user is a friend, but its display line is
        // queued only if no friend line was found, so one display line is queued per status.
        int contactIndx = contactIds.indexOf(fieldBuffer[1]);
        if (contactIndx != -1) {
            String newStatus = fieldBuffer[2];
            String oldEntry = (String) contactLines.elementAt(contactIndx);
            TextUtils.splitPipeFields15(oldEntry, fieldBuffer);
            fieldBuffer[6] = newStatus;
            lineBuffer.setLength(0);
            lineBuffer.append(fieldBuffer[0]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[1]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[2]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[3]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[4]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[5]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[6]);
            lineBuffer.append("|");
            lineBuffer.append(fieldBuffer[7]);

            String newEntry = lineBuffer.toString();
            contactLines.setElementAt(newEntry, contactIndx);
            if (!handled) {
                lineBuffer.setLength(0);
                lineBuffer.append("0");
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[2]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[3]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[4]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[5]);
                lineBuffer.append("|");
                lineBuffer.append(fieldBuffer[6]);
                lineBuffer.append("|");
                lineBuffer.append(MainCanvas.lineSuffix);

                queueMessagePair(fieldBuffer[2], lineBuffer.toString());
            }
        }

        // The device and session entries for the address receive the rebuilt friend line.
        int deviceIndx = deviceAddresses.indexOf(address);
        if (deviceIndx != -1) {
            deviceLabels.setElementAt(friendLine, deviceIndx);
        }

        int sessionIndx = sessionAddresses.indexOf(address);
        if (sessionIndx != -1) {
            sessionStates.setElementAt(friendLine, sessionIndx);
        }

        return changed;
    }

    public static final void queueNotice(String line) {
        noticeQueue.add(line);
    }

    public static final void queueDiscard(String line) {
        discardQueue.add(line);
    }

    /**
     * Cuts all three blocked vectors to 100 entries, dropping entries from the end.
     */
    private static void trimBlockedList() {
        int count = blockedIds.size();
        contactLimit = 100;

        if (count > contactLimit) {
            blockedNames.setSize(contactLimit);
            blockedIds.setSize(contactLimit);
            blockedLines.setSize(contactLimit);
        }
    }

    private static void trimContactList() {
        int count = contactIds.size();
        contactLimit = 100;

        if (count > contactLimit) {
            contactNames.setSize(contactLimit);
            contactIds.setSize(contactLimit);
            contactLines.setSize(contactLimit);
        }
    }

    /**
     * The same line goes to the network through deleteRequestQueue, and to run's local removal
     * through deleteQueue.
     */
    public static final void queueDelete(String line) {
        deleteRequestQueue.add(line);
        deleteQueue.add(line);
    }

    /**
     * Two requests: the "1" request answers with the contact count and the "0" request with the
     * blocked count, matching the field 2 test in parseFriendCount.
     */
    public static final void requestFriendCount() {
        System.out.println("getFriendsNumber");
        queueFriendCountRequest(new StringBuffer().append(MainCanvas.userId).append("|").append("1").toString());
        queueFriendCountRequest(new StringBuffer().append(MainCanvas.userId).append("|").append("0").toString());
    }

    public static final void queueImageDelete(String line) {
        pendingDeletes.addElement(line);
    }

    /**
     * Forgets the user's status, stored picture and loading mark, and passes the stored picture
     * line to RecordWorker for deletion. It then asks for new counts and removes the user from
     * whichever list holds them, keeping each list's three vectors aligned.
     */
    public static final void deleteFriend(String rcvFriendId) {
        userStatuses.remove(rcvFriendId);
        String imageLine = (String) storedImages.get(rcvFriendId);
        storedImages.remove(rcvFriendId);

        imagesLoading.remove(rcvFriendId);
        if (imageLine != null && !pendingDeletes.contains(rcvFriendId)) {
            System.out.println("userID_deleteFromFriend_InPhone");
            System.out.println(imageLine);
            pendingDeletes.addElement(imageLine);
        }

        requestFriendCount();

        int indx = contactIds.indexOf(rcvFriendId);
        if (indx != -1) {
            contactNames.removeElementAt(indx);
            contactIds.removeElementAt(indx);
            contactLines.removeElementAt(indx);
        }

        indx = blockedIds.indexOf(rcvFriendId);
        if (indx != -1) {
            blockedNames.removeElementAt(indx);
            blockedIds.removeElementAt(indx);
            blockedLines.removeElementAt(indx);
        }
    }

    public static final void queueCommand(String line) {
        commandQueue.add(line);
    }

    /**
     * Appends to the per-chat history for chatKey, creating it with MessageHistory(16, 1) on first
     * use.
     */
    public static final void cacheChatLine(String userMessage, String chatKey) {
        Object chatData = chatBuffers.get(chatKey);
        MessageHistory dataQueue;
        if (chatData != null) {
            dataQueue = (MessageHistory) chatData;
            dataQueue.add(userMessage);
            if (dataQueue.evicted != null) {
                return;
            }
        } else {
            dataQueue = new MessageHistory(16, 1);
            dataQueue.add(userMessage);
            chatBuffers.put(chatKey, dataQueue);
        }
    }

    /**
     * While the chat is open, the message goes to chatBuffers and ResponseReader.unusedCounter
     * grows. Otherwise it is kept per key in cachedChatMap.
     */
    public static final void cacheUserMessage(String userMessage, String chatKey) {
        if (MainCanvas.chatOpen) {
            cacheChatLine(userMessage, chatKey);
            ResponseReader.unusedCounter++;
        } else {
            Object cached = cachedChatMap.get(chatKey);
            MessageHistory msgQueue;
            if (cached != null) {
                msgQueue = (MessageHistory) cached;
                msgQueue.add(userMessage);
            } else {
                msgQueue = new MessageHistory(16, 1);
                msgQueue.add(userMessage);
                cachedChatMap.put(chatKey, msgQueue);
            }
        }
    }

    public static final void queueKeyPair(String messageId, String messageKey) {
        messageIdQueue.add(messageId);
        messageKeyQueue.add(messageKey);
    }

    public static final void queueEcho(String line) {
        echoQueue.add(line);
    }

    /**
     * Called from other threads; all work is done under deviceEventLock. Any call stops run's
     * startup countdown. It returns true when a new event was queued, and false when the address
     * was already waiting, in which case the address goes once into liteEventAddresses.
     */
    public static final boolean registerDevice(String address, String name, Integer id, DateValue seenAt, String extra) {
        synchronized (deviceEventLock) {
            ++deviceEventTotal;
            System.out.println("deviceInEvent_");
            System.out.println(address);
            System.out.println(name);
            System.out.println(extra);
            System.out.println("deviceInEvent_");
            startupDone = false;
            startupCounter = -1;
            int indx = deviceEventAddresses.indexOf(address);
            if (indx == -1) {
                System.out.println("inDeviceEventAddresses.indexOf(address)");
                ++deviceEventNew;
                deviceEventAddresses.add(address);
                deviceEventNames.add(name);
                deviceEventIds.add(id);
                deviceEventTimes.add(seenAt);
                deviceEventExtras.add(extra);
                return true;
            }

            indx = liteEventAddresses.indexOf(address);
            if (indx == -1) {
                System.out.println("inLiteEventDeviceEventAddresses.indexOf(address)");
                ++liteEventTotal;
                liteEventAddresses.add(address);
            }

            return false;
        }
    }

    /**
     * A device gone from the inquiry. Its session is closed on a later tick, once run has moved
     * the address into lostAddresses.
     */
    public static final void queueDeviceLost(String address) {
        pendingLostAddresses.add(address);
    }

    /**
     * Adds the address unless it is already waiting, so a session is closed once.
     */
    public static final void markLost(String rcvAddr) {
        if (-1 == lostAddresses.indexOf(rcvAddr)) {
            lostAddresses.add(rcvAddr);
        }
    }

    /**
     * The address is added once; a repeat call while it is already watched changes nothing.
     */
    public static final void watchSession(String address) {
        synchronized (sessionLock) {
            if (!activeSessions.contains(address)) {
                activeSessions.addElement(address);
            }
        }
    }

    /**
     * Adds both entries together, keeping the pair aligned for the drain in run.
     */
    public static final void queueDeviceProfile(String address, String profileLine) {
        deviceProfileAddresses.add(address);
        deviceProfileLines.add(profileLine);
    }

    /**
     * Sets the countdown back to 200 ticks. An online session expires after 200 more ticks, an
     * offline one after 110 (from 200 down to 90).
     */
    private static void resetSessionCounter(String rcvAddress) {
        int indx = sessionAddresses.indexOf(rcvAddress);
        if (indx != -1) {
            sessionCounters.setElementAt("200", indx);
        }
    }

    /**
     * An unknown address gets all nine device slots with default values, while a known one only
     * has its name updated. A session is opened if none exists for the address; otherwise its
     * countdown restarts and a changed name is copied in. Returns true in every case.
     */
    private static boolean registerDeviceEntry(String deviceAddress, String deviceName, Integer deviceId, DateValue deviceTime, String deviceExtra) {
        int indx = deviceAddresses.indexOf(deviceAddress);
        if (indx == -1) {
            deviceAddresses.addElement(deviceAddress);
            deviceNames.addElement(deviceName);
            deviceIds.addElement(deviceId);
            deviceKeys.addElement(deviceTime);
            deviceTimes.addElement(deviceTime);
            deviceStates.addElement("100");
            deviceFlags.addElement("0");
            deviceLabels.addElement("_def_meet");
            deviceOnline.addElement("f");
        } else {
            deviceNames.setElementAt(deviceName, indx);
        }

        if (indx == -1) {
            // A newly appended device sits at the end, so the search finds the new slot.
            indx = deviceAddresses.indexOf(deviceAddress);
        }

        int sessionIndx = sessionAddresses.indexOf(deviceAddress);
        if (sessionIndx == -1) {
            ++sessionCount;
            sessionAddresses.addElement(deviceAddress);
            sessionNames.addElement(deviceName);
            sessionIds.addElement(deviceId);
            // dt is the time since the device was last seen. For a device just added, both times
            // are deviceTime, so dt is 0 and the existing meeting start is kept.
            long dt = deviceTime.getMillis() - ((DateValue) deviceTimes.elementAt(indx)).getMillis();
            Object timeFlag = addressTimeFlags.get(deviceAddress);
            // a device unseen for more than 15 minutes counts as a new meeting
            if (dt > 900000L) {
                deviceKeys.setElementAt(deviceTime, indx);
                sessionTimes.addElement(deviceTime);
                // The flag becomes "t" for a new meeting or a first sighting, and "f" only for a
                // known address seen again within 15 minutes; updateDeviceProfile plays the sound
                // only for "t". Example: seen again 1,200,000 ms later gives "t"; 600,000 ms later
                // gives "f".
                if (timeFlag == null) {
                    addressTimeFlags.put(deviceAddress, "t");
                } else {
                    addressTimeFlags.put(deviceAddress, "t");
                }
            } else {
                sessionTimes.addElement(deviceKeys.elementAt(indx));
                if (timeFlag == null) {
                    addressTimeFlags.put(deviceAddress, "t");
                } else {
                    addressTimeFlags.put(deviceAddress, "f");
                }
            }

            sessionFlags.addElement("0");
            sessionStates.addElement("_def_meet");
            sessionOnline.addElement("f");
            sessionCounters.addElement("200");
            queueNewDevice(deviceAddress, deviceName, deviceExtra);
        } else {
            sessionCounters.setElementAt("200", sessionIndx);
            if (!sessionNames.elementAt(sessionIndx).equals(deviceName)) {
                sessionNames.setElementAt(deviceName, sessionIndx);
            }
        }

        return true;
    }

    /**
     * Online sessions ("t") count down to 0 and others only down to 90, so an offline device
     * expires after 110 ticks from 200. An expired address stops being watched and goes into
     * lostAddresses.
     */
    private static boolean decrementSessionCounter(String rcvAddress) {
        int sessionIndx = sessionAddresses.indexOf(rcvAddress);
        if (sessionIndx == -1) {
            return false;
        }

        boolean expired = false;
        if (((String) sessionOnline.elementAt(sessionIndx)).equals("t")) {
            // The counter is stored as a string and parsed on each tick, so a slot must hold a
            // decimal number.
            int counter = Integer.parseInt((String) sessionCounters.elementAt(sessionIndx));
            --counter;
            if (counter <= 0) {
                expired = true;
            } else {
                sessionCounters.setElementAt(String.valueOf(counter), sessionIndx);
            }
        } else {
            int counter = Integer.parseInt((String) sessionCounters.elementAt(sessionIndx));
            --counter;
            if (counter <= 90) {
                expired = true;
            } else {
                sessionCounters.setElementAt(String.valueOf(counter), sessionIndx);
            }
        }

        if (expired) {
            activeSessions.removeElement(rcvAddress);
            markLost(rcvAddress);
        }

        return false;
    }

    /**
     * Closes the session for an address. If the device is unknown, the session slots are simply
     * removed. Otherwise the device, and a friend if it is online, are marked last seen now, the
     * device state is queued with the address, and all eight session slots are removed. Returns
     * false only when there was no session.
     */
    private static boolean refreshSessionEntry(String rcvAddress) {
        int sessionIndx = sessionAddresses.indexOf(rcvAddress);
        if (sessionIndx == -1) {
            return false;
        }

        int deviceIndx = sessionAddresses.indexOf(rcvAddress);
        if (deviceIndx == -1) {
            return false;
        }

        ++sessionCounter;
        DateValue now = new DateValue(System.currentTimeMillis());

        int indx = deviceAddresses.indexOf(rcvAddress);
        if (indx == -1) {
            sessionOnline.removeElementAt(deviceIndx);
            sessionAddresses.removeElementAt(deviceIndx);
            sessionNames.removeElementAt(deviceIndx);
            sessionIds.removeElementAt(deviceIndx);
            sessionTimes.removeElementAt(deviceIndx);
            sessionFlags.removeElementAt(deviceIndx);
            sessionStates.removeElementAt(deviceIndx);
            sessionCounters.removeElementAt(deviceIndx);
            return true;
        }

        deviceTimes.setElementAt(now, indx);
        int friendIndx;
        // friendTimes changes only for devices that reported a user id, and the friends are
        // re-sorted in the same tick.
        if (deviceOnline.elementAt(indx).equals("t") && (friendIndx = friendAddresses.indexOf(rcvAddress)) >= 0) {
            friendTimes.setElementAt(now, friendIndx);
            sortFriendsFlag = true;
        }

        queueFriendStatus(rcvAddress, (String) deviceStates.elementAt(indx));
        sessionOnline.removeElementAt(deviceIndx);
        sessionAddresses.removeElementAt(deviceIndx);
        sessionNames.removeElementAt(deviceIndx);
        sessionIds.removeElementAt(deviceIndx);
        sessionTimes.removeElementAt(deviceIndx);
        sessionFlags.removeElementAt(deviceIndx);
        sessionStates.removeElementAt(deviceIndx);
        sessionCounters.removeElementAt(deviceIndx);
        return true;
    }

    /**
     * Adds to all three new-device queues at once, so the DeviceSender side can read them as
     * aligned triples.
     */
    private static void queueNewDevice(String deviceAddress, String deviceName, String deviceExtra) {
        ++newDeviceCount;
        newDeviceAddressQueue.add(deviceAddress);
        newDeviceNameQueue.add(deviceName);
        newDeviceExtraQueue.add(deviceExtra);
    }

    public static final void queueTimer(String line) {
        timerQueue.add(line);
    }

    public static final void queueFriendsAnswer(String line) {
        friendsAnswerQueue.add(line);
    }

    /**
     * Decides between a download and a local load. No stored line, a newer version or an
     * unparsable number queues a download; otherwise the id goes to addUserId. Example: version
     * "5" against stored "3" downloads again.
     */
    public static final void checkImageVersion(String rcvFriendId, boolean loadNow, String version) {
        String imageLine = (String) storedImages.get(rcvFriendId);
        if (imageLine == null) {
            queueImageDownload(rcvFriendId);
            return;
        }

        try {
            TextUtils.splitPipeFields15(imageLine, fieldBuffer);
            if (Integer.parseInt(version) > Integer.parseInt(fieldBuffer[2])) {
                queueImageDownload(rcvFriendId);
            } else {
                addUserId(rcvFriendId);
            }
        } catch (NumberFormatException e) {
            queueImageDownload(rcvFriendId);
        }
    }

    /**
     * A missing stored version makes Integer.parseInt throw NumberFormatException, which queues a
     * download. Returns true when a download was queued. Example: "4" against "4" returns false.
     */
    public static final boolean checkProfileImageVersion(String rcvFriendId, String version) {
        boolean downloadQueued = true;
        String storedVersion = (String) imageVersions.get(rcvFriendId);

        try {
            if (Integer.parseInt(version) > Integer.parseInt(storedVersion)) {
                queueImageDownload(rcvFriendId);
            } else {
                downloadQueued = false;
            }
        } catch (NumberFormatException e) {
            queueImageDownload(rcvFriendId);
        }

        return downloadQueued;
    }

    /**
     * Field 1 is the status ("1" contact, "0" blocked), field 2 the id, field 3 the name and field
     * 8 the picture version. With field 7 equal to "2" the entry goes straight into the main
     * lists; other values fill the display queues. Each case records the status and checks the
     * picture version.
     */
    public static final void readFriendsNetAnswer(String line) {
        TextUtils.splitPipeFields15(line, spareFieldBuffer);

        if (spareFieldBuffer[7].equals("2")) {
            System.out.println("readFriendsNetAnswer 2");
            System.out.println(line);
            if (spareFieldBuffer[1].equals("1")) {
                contactNames.addElement(spareFieldBuffer[3]);
                contactIds.addElement(spareFieldBuffer[2]);
                contactLines.addElement(line);
                userStatuses.put(spareFieldBuffer[2], "1");

                checkImageVersion(spareFieldBuffer[2], false, spareFieldBuffer[8]);
            } else if (spareFieldBuffer[1].equals("0")) {
                blockedNames.addElement(spareFieldBuffer[3]);
                blockedIds.addElement(spareFieldBuffer[2]);
                blockedLines.addElement(line);
                userStatuses.put(spareFieldBuffer[2], "0");

                checkImageVersion(spareFieldBuffer[2], false, spareFieldBuffer[8]);
            }
        } else if (spareFieldBuffer[1].equals("1")) {
            contactNameQueue.add(spareFieldBuffer[3]);
            contactIdQueue.add(spareFieldBuffer[2]);
            contactLineQueue.add(line);
            userStatuses.put(spareFieldBuffer[2], "1");

            checkImageVersion(spareFieldBuffer[2], false, spareFieldBuffer[8]);
        } else if (spareFieldBuffer[1].equals("0")) {
            blockedNameQueue.add(spareFieldBuffer[3]);
            blockedIdQueue.add(spareFieldBuffer[2]);
            blockedLineQueue.add(line);
            userStatuses.put(spareFieldBuffer[2], "0");

            checkImageVersion(spareFieldBuffer[2], false, spareFieldBuffer[8]);
        }
    }

    /**
     * Moves the contact with id "1" to the end, keeping the three vectors aligned. Nothing happens
     * with fewer than two contacts, when it is already last, or when it is missing.
     */
    public static final void moveOwnContactLast() {
        if (contactIds.size() <= 1) {
            return;
        }

        String lastId = (String) contactIds.lastElement();
        if (lastId.equals("1")) {
            return;
        }

        int indx = contactIds.indexOf("1");
        if (indx != -1) {
            Object nameObj = contactNames.elementAt(indx);
            Object idObj = contactIds.elementAt(indx);
            Object lineObj = contactLines.elementAt(indx);
            contactNames.removeElementAt(indx);
            contactIds.removeElementAt(indx);
            contactLines.removeElementAt(indx);
            contactNames.addElement(nameObj);
            contactIds.addElement(idObj);
            contactLines.addElement(lineObj);
        }
    }

    /**
     * Copies the whole contact list into the display queues, then sorts them by name.
     */
    public static final void loadContactQueues() {
        clearContactQueues();

        int count = contactLines.size();

        for (int i = 0; i < count; ++i) {
            contactNameQueue.add(contactNames.elementAt(i));
            contactIdQueue.add(contactIds.elementAt(i));
            contactLineQueue.add(contactLines.elementAt(i));
        }

        sortContactQueues();
    }

    /**
     * Copies the whole blocked list into its display queues, then sorts them by name.
     */
    public static final void loadBlockedQueues() {
        clearBlockedQueues();

        int count = blockedLines.size();

        for (int i = 0; i < count; ++i) {
            blockedNameQueue.add(blockedNames.elementAt(i));
            blockedIdQueue.add(blockedIds.elementAt(i));
            blockedLineQueue.add(blockedLines.elementAt(i));
        }

        sortBlockedQueues();
    }

    /**
     * Adds to all three key queues together, so they stay aligned for the sender.
     */
    public static final void recordKeys(String key, String address, String extra) {
        keyQueue.add(key);
        addressQueue.add(address);
        keyExtraQueue.add(extra);
    }

    public static final void queueChatStatus(String line) {
        chatStatusQueue.add(line);
    }

    private static void queueFriendStatus(String rcvAddr, String deviceStatus) {
        friendStatusQueue.add(rcvAddr);
        deviceStatusQueue.add(deviceStatus);
    }

    /**
     * Field 1 is the user id, field 2 the message text and field 3 copied into the cached line.
     * For a line naming the signed-in user, the cached line names localUserId and is filed under
     * it; otherwise it names the signed-in user and is filed under the line's id. The built lines
     * start with "|", so their field 0 is empty.
     */
    public static final void cacheChatStatus(String line) {
        TextUtils.splitPipeFields15(line, lineFields);
        String id;
        if ((id = lineFields[1]) != null) {
            if (id.equals(MainCanvas.userId)) {
                cacheUserMessage(new StringBuffer()
                        .append("|")
                        .append(localUserId)
                        .append("|")
                        .append(localUserName)
                        .append("|")
                        .append(lineFields[1])
                        .append("|")
                        .append(lineFields[3])
                        .append("|")
                        .append("")
                        .append("|")
                        .append(lineFields[2])
                        .toString(),
                        localUserId);
                return;
            }

            cacheUserMessage(new StringBuffer()
                    .append("|")
                    .append(MainCanvas.userId)
                    .append("|")
                    .append(MainCanvas.userName)
                    .append("|")
                    .append(MainCanvas.userId)
                    .append("|")
                    .append(lineFields[3])
                    .append("|")
                    .append("")
                    .append("|")
                    .append(lineFields[2])
                    .toString(),
                    id);
        }
    }

    public static final void queueNotification(String line) {
        eventQueue.add(line);
    }

    public static final void queueDeviceInfo(String line) {
        deviceInfoQueue.add(line);
    }

    /**
     * The first split finds the address in field 1. The second split starts after the first two
     * fields: their lengths plus two separators. Example: "ab|c|rest" gives substring(5), "rest".
     * Kinds other than "m" and "f" take time, type and name from fields 11 to 13.
     */
    private static boolean addDeviceInfo(String deviceEvent) {
        TextUtils.splitPipeFields15(deviceEvent, lineFields);
        String address = lineFields[1];
        TextUtils.splitPipeFields15(deviceEvent.substring(lineFields[0].length() + lineFields[1].length() + 2), lineFields);
        String state = lineFields[0];
        String flag = lineFields[2];
        String label = lineFields[3];
        String deviceName = lineFields[4];
        String kind = lineFields[5];
        Integer deviceId = BluetoothManager.PHONE_TYPE;
        boolean isFriend;
        DateValue seenAt;
        if (!kind.equals("m") && !kind.equals("f")) {
            isFriend = false;
            seenAt = new DateValue(lineFields[11]);
            deviceId = BluetoothManager.typeForKind(lineFields[12]);
            deviceName = lineFields[13];
        } else {
            isFriend = true;
            seenAt = new DateValue(lineFields[11]);
        }

        // The stored entry line replaces field 11 with field 14 and keeps fields 0 to 13.
        lineFields[11] = lineFields[14];
        lineBuilder.setLength(0);
        lineBuilder.append(lineFields[0]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[1]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[2]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[3]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[4]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[5]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[6]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[7]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[8]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[9]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[10]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[11]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[12]);
        lineBuilder.append("|");
        lineBuilder.append(lineFields[13]);
        String entryLine = lineBuilder.toString();

        int indx = deviceAddresses.indexOf(address);
        // A new device is added here only if it is not a friend; friends go to the friend lists
        // below, and those not already listed are added there.
        if (indx == -1 && !isFriend) {
            deviceAddresses.addElement(address);
            deviceNames.addElement(deviceName);
            deviceIds.addElement(deviceId);
            deviceKeys.addElement(seenAt);
            deviceTimes.addElement(seenAt);
            deviceFlags.addElement(flag);
            deviceLabels.addElement(entryLine);
            deviceStates.addElement(state);
            deviceOnline.addElement("f");
        }

        if (isFriend) {
            int friendIndx = friendAddresses.indexOf(address);
            if (friendIndx == -1) {
                friendAddresses.addElement(address);
                friendNames.addElement(deviceName);
                friendIds.addElement(deviceId);
                friendKeys.addElement(seenAt);
                friendTimes.addElement(seenAt);
                friendStates.addElement(state);
                friendLabels.addElement(label);
                friendFlags.addElement(flag);
                friendExtras.addElement(entryLine);
            }

            if (!loadedImages.containsKey(label)) {
                addUserId(label);
            }
        }

        return true;
    }

    /**
     * A non-empty field 4 marks the device online, links the user id in field 3 with the address
     * both ways, stores field 10 as the status when present, and copies the device into the friend
     * lists if it is missing there. The state, flag and profile line always replace the device's
     * values, and the session gets them too.
     */
    private static boolean updateDeviceProfile(String rcvAddress, String profileLine) {
        try {
            TextUtils.splitPipeFields15(profileLine, lineFields);
            String state = lineFields[0];
            int indx = deviceAddresses.indexOf(rcvAddress);
            boolean isFriend = false;
            if (lineFields[4].length() > 0) {
                deviceOnline.setElementAt("t", indx);
                addressByUserId.put(lineFields[3], rcvAddress);
                userIdByAddress.put(rcvAddress, lineFields[3]);
                if (lineFields[10].length() != 0) {
                    userStatuses.put(lineFields[3], lineFields[10]);
                }

                isFriend = true;
            }

            deviceStates.setElementAt(state, indx);
            deviceLabels.setElementAt(profileLine, indx);
            String rcvFlag = lineFields[2];
            deviceFlags.setElementAt(rcvFlag, indx);
            if (isFriend) {
                int friendIndx = friendAddresses.indexOf(rcvAddress);
                if (friendIndx == -1) {
                    friendAddresses.addElement(rcvAddress);
                    friendNames.addElement(deviceNames.elementAt(indx));
                    friendIds.addElement(deviceIds.elementAt(indx));
                    friendKeys.addElement(deviceKeys.elementAt(indx));
                    friendTimes.addElement(deviceTimes.elementAt(indx));
                    friendStates.addElement(deviceStates.elementAt(indx));
                    friendLabels.addElement(lineFields[3]);
                    friendFlags.addElement(deviceFlags.elementAt(indx));
                    friendExtras.addElement(deviceLabels.elementAt(indx));
                }

                if (!loadedImages.containsKey(lineFields[3])) {
                    addUserId(lineFields[3]);
                }
            }

            int sessionIndx = sessionAddresses.indexOf(rcvAddress);
            if (sessionIndx >= 0) {
                sessionFlags.setElementAt(rcvFlag, sessionIndx);
                sessionStates.setElementAt(profileLine, sessionIndx);
                if (lineFields[4].length() > 0) {
                    sessionOnline.setElementAt("t", sessionIndx);
                    if (!isFriend) {
                        int friendIndx = friendAddresses.indexOf(rcvAddress);
                        friendExtras.setElementAt(profileLine, friendIndx);
                    }

                    Object timeFlag = addressTimeFlags.get(rcvAddress);
                    if (timeFlag != null) {
                        if (timeFlag.equals("t")) {
                            skipNotify = false;
                        } else {
                            skipNotify = true;
                        }
                    }

                    // The sound plays once unless skipNotify is set. For an address without a
                    // flag, the value left by an earlier call decides.
                    if (!skipNotify) {
                        ResponseReader.playPlayer(1, true, false);
                        skipNotify = false;
                    }
                }
            }
        } catch (NumberFormatException e) {
        }
        return true;
    }

    /**
     * Bubble sort of the eight session vectors, oldest sessionTimes first, swapping every vector
     * at the same index. It gives up after 10000 passes, which may leave the order incomplete.
     */
    private void sortSessionsByTime() {
        boolean changed = true;
        int cycles = 0;

        while (changed) {
            ++cycles;
            if (cycles > 10000) {
                return;
            }

            changed = false;
            int last = sessionTimes.size() - 1;

            for (int i = 0; i < last; ++i) {
                long first = ((DateValue) sessionTimes.elementAt(i)).getMillis();
                long second = ((DateValue) sessionTimes.elementAt(i + 1)).getMillis();
                if (second < first) {
                    changed = true;

                    Object obj;
                    obj = sessionAddresses.elementAt(i);
                    sessionAddresses.setElementAt(sessionAddresses.elementAt(i + 1), i);
                    sessionAddresses.setElementAt(obj, i + 1);

                    obj = sessionNames.elementAt(i);
                    sessionNames.setElementAt(sessionNames.elementAt(i + 1), i);
                    sessionNames.setElementAt(obj, i + 1);

                    obj = sessionIds.elementAt(i);
                    sessionIds.setElementAt(sessionIds.elementAt(i + 1), i);
                    sessionIds.setElementAt(obj, i + 1);

                    obj = sessionTimes.elementAt(i);
                    sessionTimes.setElementAt(sessionTimes.elementAt(i + 1), i);
                    sessionTimes.setElementAt(obj, i + 1);

                    obj = sessionFlags.elementAt(i);
                    sessionFlags.setElementAt(sessionFlags.elementAt(i + 1), i);
                    sessionFlags.setElementAt(obj, i + 1);

                    obj = sessionStates.elementAt(i);
                    sessionStates.setElementAt(sessionStates.elementAt(i + 1), i);
                    sessionStates.setElementAt(obj, i + 1);

                    obj = sessionOnline.elementAt(i);
                    sessionOnline.setElementAt(sessionOnline.elementAt(i + 1), i);
                    sessionOnline.setElementAt(obj, i + 1);

                    obj = sessionCounters.elementAt(i);
                    sessionCounters.setElementAt(sessionCounters.elementAt(i + 1), i);
                    sessionCounters.setElementAt(obj, i + 1);
                }
            }
        }
    }

    /**
     * The same bubble sort over the nine friend vectors, but swapping when the next time is later,
     * so the most recent friendTimes come first.
     */
    private void sortFriendsByTime() {
        boolean changed = true;
        int cycles = 0;

        while (changed) {
            ++cycles;
            if (cycles > 10000) {
                return;
            }

            changed = false;
            int last = friendTimes.size() - 1;

            for (int i = 0; i < last; ++i) {
                long first = ((DateValue) friendTimes.elementAt(i)).getMillis();
                long second = ((DateValue) friendTimes.elementAt(i + 1)).getMillis();
                if (second > first) {
                    changed = true;

                    Object obj;
                    obj = friendNames.elementAt(i);
                    friendNames.setElementAt(friendNames.elementAt(i + 1), i);
                    friendNames.setElementAt(obj, i + 1);

                    obj = friendIds.elementAt(i);
                    friendIds.setElementAt(friendIds.elementAt(i + 1), i);
                    friendIds.setElementAt(obj, i + 1);

                    obj = friendKeys.elementAt(i);
                    friendKeys.setElementAt(friendKeys.elementAt(i + 1), i);
                    friendKeys.setElementAt(obj, i + 1);

                    obj = friendTimes.elementAt(i);
                    friendTimes.setElementAt(friendTimes.elementAt(i + 1), i);
                    friendTimes.setElementAt(obj, i + 1);

                    obj = friendAddresses.elementAt(i);
                    friendAddresses.setElementAt(friendAddresses.elementAt(i + 1), i);
                    friendAddresses.setElementAt(obj, i + 1);

                    obj = friendStates.elementAt(i);
                    friendStates.setElementAt(friendStates.elementAt(i + 1), i);
                    friendStates.setElementAt(obj, i + 1);

                    obj = friendLabels.elementAt(i);
                    friendLabels.setElementAt(friendLabels.elementAt(i + 1), i);
                    friendLabels.setElementAt(obj, i + 1);

                    obj = friendFlags.elementAt(i);
                    friendFlags.setElementAt(friendFlags.elementAt(i + 1), i);
                    friendFlags.setElementAt(obj, i + 1);

                    obj = friendExtras.elementAt(i);
                    friendExtras.setElementAt(friendExtras.elementAt(i + 1), i);
                    friendExtras.setElementAt(obj, i + 1);
                }
            }
        }
    }

    /**
     * Marks as read ("t") every message whose field 3 equals key; a null key changes nothing.
     */
    public static final void markMessagesRead(String key) {
        if (key == null) {
            return;
        }

        int count = messages.size();

        for (int i = 0; i < count; ++i) {
            String message = (String) messages.elementAt(i);
            TextUtils.splitPipeFields15(message, spareFieldBuffer);
            if (spareFieldBuffer[3].equals(key)) {
                messageRead.setElementAt("t", i);
            }
        }
    }

    /**
     * Pass one orders the messages by time, oldest first. Pass two moves read ("t") entries ahead
     * of unread ("f") entries. Bubble sort keeps equal items in place, so each group stays in time
     * order.
     */
    public static final void sortIncomingMessagesReadDate() {
        System.out.println("sortIncomingMessagesReadDate");

        sortingFlag = true;
        boolean changed = true;
        int cycles = 0;
        Object obj;

        while (changed) {
            ++cycles;
            if (cycles > 10000) {
                break;
            }

            changed = false;
            int last = messages.size() - 1;

            for (int i = 0; i < last; ++i) {
                long first = (Long) messageTimes.elementAt(i);
                long second = (Long) messageTimes.elementAt(i + 1);
                if (second < first) {
                    changed = true;

                    obj = messages.elementAt(i);
                    messages.setElementAt(messages.elementAt(i + 1), i);
                    messages.setElementAt(obj, i + 1);

                    obj = messageTimes.elementAt(i);
                    messageTimes.setElementAt(messageTimes.elementAt(i + 1), i);
                    messageTimes.setElementAt(obj, i + 1);

                    obj = messageRead.elementAt(i);
                    messageRead.setElementAt(messageRead.elementAt(i + 1), i);
                    messageRead.setElementAt(obj, i + 1);
                }
            }
        }

        changed = true;
        cycles = 0;

        while (changed) {
            ++cycles;
            if (cycles > 10000) {
                break;
            }

            changed = false;
            int last = messages.size() - 1;

            for (int i = 0; i < last; ++i) {
                String first = (String) messageRead.elementAt(i);
                String second = (String) messageRead.elementAt(i + 1);
                if (first.equals("f") && second.equals("t")) {
                    changed = true;

                    obj = messages.elementAt(i);
                    messages.setElementAt(messages.elementAt(i + 1), i);
                    messages.setElementAt(obj, i + 1);

                    obj = messageTimes.elementAt(i);
                    messageTimes.setElementAt(messageTimes.elementAt(i + 1), i);
                    messageTimes.setElementAt(obj, i + 1);

                    obj = messageRead.elementAt(i);
                    messageRead.setElementAt(messageRead.elementAt(i + 1), i);
                    messageRead.setElementAt(obj, i + 1);
                }
            }
        }

        sortingFlag = false;
    }

    /**
     * The three display queues are read into vectors and sorted by name with String.compareTo,
     * which compares char values, so uppercase sorts before lowercase. The queues are then filled
     * again in that order. Example: "Zed" sorts before "amy".
     */
    public static final void sortContactQueues() {
        if (contactNameQueue.count <= 1) {
            return;
        }

        Vector names = new Vector(contactNameQueue.count);
        Vector ids = new Vector(contactIdQueue.count);
        Vector lines = new Vector(contactLineQueue.count);
        contactNameQueue.mark();
        contactIdQueue.mark();
        contactLineQueue.mark();
        int count = contactNameQueue.count;

        for (int i = 0; i < count; ++i) {
            names.addElement(contactNameQueue.readMarked());
            ids.addElement(contactIdQueue.readMarked());
            lines.addElement(contactLineQueue.readMarked());
        }

        boolean changed = true;
        int cycles = 0;
        Object obj;

        while (changed) {
            ++cycles;
            if (cycles > 10000) {
                break;
            }

            changed = false;
            int lastIdx = names.size() - 1;

            for (int i = 0; i < lastIdx; ++i) {
                String first = (String) names.elementAt(i);
                String second = (String) names.elementAt(i + 1);
                if (first.compareTo(second) > 0) {
                    changed = true;

                    obj = names.elementAt(i);
                    names.setElementAt(names.elementAt(i + 1), i);
                    names.setElementAt(obj, i + 1);

                    obj = ids.elementAt(i);
                    ids.setElementAt(ids.elementAt(i + 1), i);
                    ids.setElementAt(obj, i + 1);

                    obj = lines.elementAt(i);
                    lines.setElementAt(lines.elementAt(i + 1), i);
                    lines.setElementAt(obj, i + 1);
                }
            }
        }

        contactNameQueue.reset();
        contactIdQueue.reset();
        contactLineQueue.reset();
        Object ownName = null;
        Object ownId = null;
        Object ownLine = null;

        // the own entry (id "1") goes to the end of the list
        for (int i = 0; i < count; ++i) {
            if (!ids.elementAt(i).equals("1")) {
                contactNameQueue.add(names.elementAt(i));
                contactIdQueue.add(ids.elementAt(i));
                contactLineQueue.add(lines.elementAt(i));
            } else {
                System.out.println("vectorID.elementAt(i).equals(SomeUtils.DV_ID)");
                ownName = names.elementAt(i);
                ownId = ids.elementAt(i);
                ownLine = lines.elementAt(i);
            }
        }

        if (ownName != null && ownId != null && ownLine != null) {
            contactNameQueue.add(ownName);
            contactIdQueue.add(ownId);
            contactLineQueue.add(ownLine);
        }
    }

    /**
     * Same name sort as sortContactQueues, but with no special place for any id.
     */
    public static final void sortBlockedQueues() {
        if (blockedNameQueue.count <= 1) {
            return;
        }

        Vector names = new Vector(blockedNameQueue.count);
        Vector ids = new Vector(blockedIdQueue.count);
        Vector lines = new Vector(blockedLineQueue.count);
        blockedNameQueue.mark();
        blockedIdQueue.mark();
        blockedLineQueue.mark();
        int count = blockedNameQueue.count;

        for (int i = 0; i < count; ++i) {
            names.addElement(blockedNameQueue.readMarked());
            ids.addElement(blockedIdQueue.readMarked());
            lines.addElement(blockedLineQueue.readMarked());
        }

        boolean changed = true;
        int cycles = 0;
        Object obj;

        while (changed) {
            ++cycles;
            if (cycles > 10000) {
                break;
            }

            changed = false;
            int lastIdx = names.size() - 1;

            for (int i = 0; i < lastIdx; ++i) {
                String first = (String) names.elementAt(i);
                String second = (String) names.elementAt(i + 1);
                if (first.compareTo(second) > 0) {
                    changed = true;

                    obj = names.elementAt(i);
                    names.setElementAt(names.elementAt(i + 1), i);
                    names.setElementAt(obj, i + 1);

                    obj = ids.elementAt(i);
                    ids.setElementAt(ids.elementAt(i + 1), i);
                    ids.setElementAt(obj, i + 1);

                    obj = lines.elementAt(i);
                    lines.setElementAt(lines.elementAt(i + 1), i);
                    lines.setElementAt(obj, i + 1);
                }
            }
        }

        blockedNameQueue.reset();
        blockedIdQueue.reset();
        blockedLineQueue.reset();

        for (int i = 0; i < count; ++i) {
            blockedNameQueue.add(names.elementAt(i));
            blockedIdQueue.add(ids.elementAt(i));
            blockedLineQueue.add(lines.elementAt(i));
        }
    }
}
