/*
 * StandInServer: a plain stand-in for the program's own server, which cannot be had. It is not
 * that server: it keeps its state in memory only (accounts and the Bluetooth address of each
 * account's phone, profiles, photos, messages, friends, meetings, statuses) and answers each
 * request the program sends from what the programs connected to it have sent.
 *
 * Start: java stubs/StandInServer.java [port]     (Java 11+; port 8092 when none is given)
 * Tests start it in-process: StandInServer.start(0) returns the free port it took.
 *
 * Wire format (gaps/net.md 2.3, 2.4). Request: opcode byte, int32 length, payload (UTF-8 text
 * with '|' fields; 61 and 62 binary). Text reply: UTF-8 bytes, then 00 00; every reply starts
 * with its request's opcode. Picture reply: '=', int32 N, int32 user id, int32 version, byte
 * kind, N image bytes. Dates are Date.toString(). A connection stays open; it is bound to the
 * account that logged in or registered on it, and pushes go to that account's connections.
 *
 * Request -> reply ("me" = the connection's account; P = profile line, see device()):
 *  1  nick|password|bt               -> 1|id|nick|age|gender, or 1|0 for a wrong pair
 *  2  nick|password|phone|firstName|lastName|birthDay|birthMonth|birthYear|city|seeks|ageRange|bt
 *                                    -> 2|id|nick|age|gender, or 2|0|reason if the nick is taken.
 *     The form has no own-gender field: the gender is the opposite of whom the user seeks
 *     ("Девушку" -> m, "Парня" -> f). Login and registration tie bt to the account; a login
 *     ends the account's session on another phone with 13|0|text pushed there.
 *  4  myId|bt|btName|btType          -> 4|bt|P, and records a meeting of me with that phone;
 *                                       pushes 21|my bt to the account of that phone. When that
 *                                       phone's account changes, the connections that asked get
 *                                       4|bt|P again
 *  5  msgId                          -> deletes my message with that id (no reply)
 *  6  myId|status                    -> pushes 19|id|status to me and my friends
 * 10  (inbox)                        -> 10|gender|nick|fromId|date|toId|text|msgId|request|0|read
 *                                       per message to me, 10|toGender|toNick|toId|date|fromId|
 *                                       text|msgId|request|1| per message of mine, newest first;
 *                                       10||| (10|0 when none)
 * 12  myId|age|bt|text               -> keeps my text on the device bt, then answers what was
 *                                       written there, between me and its discoverer D (the
 *                                       device itself when D is me), my new text among it:
 *                                       12|D or bt|text|date per text of mine, 12|myId|text|date
 *                                       per text of D, oldest first, then 12|||D|nick|status|
 *                                       gender|age (12||| for the device); 12|0 when none
 * 14  toId|text                      -> 14|toGender|toNick|toId|date|myId|text|msgId|0 14|||
 *                                       (14|0 for no such user); pushes 9|line to toId
 * 15  myId|otherId|1[|note]          -> friend request, sent to other as 9|...|note|msgId|1;
 *                                       when other asked me first, both get 35|...|1
 *     myId|otherId|0                 -> block: 35|other...|0 to me
 * 16  myId|otherId                   -> removes both ways; 34|myId to other if I was its friend
 * 17  userId (empty = me)            -> 17|1or0|id|nick|gender|age|status|2or1|photoVersion per
 *                                       friend ("2": my own list, with the blocked ones), 17|||
 *                                       (17|0 when none)
 * 20  text (keep-alive)              -> 20|text
 * 23  otherId                        -> 23|1|text|fromId|fromNick|toId|msgId|read|gender|||date
 *                                       per message between us, oldest first; 23||| (23|0); the
 *                                       messages from other to me are read from then on
 * 25  (feed)                         -> 25|4|: status|id|nick||||gender|||date per status of my
 *                                       friends, newest first; 25||| (25|0)
 * 26  (empty: DeviceSender sends none) -> my profile line (see profileLine), then 26|||
 * 27  (recent)                       -> 27|id|nick|gender|age|status|photoVersion|city|count|bt|
 *                                       date per account whose phone I met, newest first;
 *                                       27|||<connection number> (27|0 when none)
 * 30  userId|1 or userId|0           -> 30|count|1 (friends) or 30|count|0 (blocked); for my own
 *                                       friends, then 18|id| в сети / не в сети per friend whose
 *                                       state this connection was not told yet
 * 31  the op 2 fields without bt     -> saves my profile (a nick another account has is kept
 *                                       as it was): 31|<my profile line>, its date now
 * 33  fromId|msgId|0                 -> marks the message read (no reply)
 * 32  toId|signature                 -> a gift: paid: a message "<gift label>: signature" to toId
 *                                       (9| push), 32|1; unpaid: 32|0, nothing is given
 * 37  bt (empty = all)               -> paid: 37|id|nick|gender|age|bt|date per meeting of my phone
 *                                       with bt, oldest first (id..age empty for a phone with no
 *                                       account), 37|||; unpaid: 37|0
 *     (every account is unpaid unless a test calls setPaid)
 * 36  (past sightings)              -> 36|bt|P|date|btType|btName| per phone my phone met, its
 *                                       last meeting, oldest first; 36||| (36|0 when none)
 * 38  nick|phone                     -> 38|1|password, or 38|0 when no account matches
 * 39  (tariffs)                      -> 39|1..4 lines from TARIFFS
 * 61  byte kind, int32 userId        -> picture frame (kind 3 photo, else avatar) or
 *                                       61|kind|id|0 when there is no photo
 * 62  int32 part, int32 parts, int32 checksum, bytes -> 62|part|1, or 62|part|0 on a bad sum;
 *                                       the last part makes the photo (version + 1)
 * Pushes: 9 message, 13|0 session ended, 18|id| в сети / не в сети to friends when it changes
 * (the text follows the nick), 19 status, 21 phone nearby, 34, 35.
 * P (op 4): meetings|photoVersion|online 1/0|id|nick|gender|age|firstName|city|status|relation
 * ("1" friend, "0" blocked, "" none); a phone with no account: meetings|||discovererId||||||| ,
 * the id of the account that met it first, empty when that is me.
 * Opcode 8 (session end) carries nothing this stand-in keeps: no reply.
 */

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class StandInServer {

    /** Server settings: the "39|" tariff lines (kind|prefix|label or number|price) */
    static final String[] TARIFFS = {
        "39|1||Подарок|30 руб.",
        "39|2|PAY|4444|Баланс пополняется по SMS",
        "39|3|SMS|4445|10 руб.",
        "39|4|MEET|4446|15 руб.",
    };

    static class Account {
        int id;
        String nick, password, phone, firstName, lastName, city, seeks, ageRange, gender, bt;
        int day, month, year;
        String status = "";
        boolean paid = false;
        byte[] photo, avatar;
        int photoVersion = 0;
        /** when the profile was last saved */
        String saved = new Date().toString();
        /** other id -> "1" friend, "0" blocked */
        Map<Integer, String> friends = new HashMap<Integer, String>();
    }

    static class Message {
        int id;
        Account from, to;
        String date, text;
        boolean read, request;
    }

    /** who met the phone at bt (its name and kind as op 4 gave them), when */
    static class Meeting {
        Account who;
        String bt, name, kind, date;
    }

    /** what an account wrote on a device (op 12), when */
    static class Written {
        Account who;
        String text, date;
    }

    /** who set the status text, when */
    static class StatusEvent {
        Account who;
        String text, date;
    }

    static final Object LOCK = new Object();
    static final List<Account> accounts = new ArrayList<Account>();
    static final List<Message> messages = new ArrayList<Message>();
    static final List<Meeting> meetings = new ArrayList<Meeting>();
    static final List<StatusEvent> statuses = new ArrayList<StatusEvent>();
    /** bt -> what was written on that device, oldest first */
    static final Map<String, List<Written>> walls = new HashMap<String, List<Written>>();
    /** requester id -> ids it asked for friendship */
    static final Map<Integer, List<Integer>> requests = new HashMap<Integer, List<Integer>>();
    static final List<Conn> conns = new ArrayList<Conn>();
    static int nextUserId = 2;  // id 1 is the client's own-contact slot (SyncThread.moveOwnContactLast)
    static int nextMessageId = 1;
    static int nextConn = 1;

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("StandInServer listening on port " + port);
        Thread.currentThread().join();
    }

    /** Listens on port (0: a free one) and returns the port taken */
    public static int start(int port) throws IOException {
        final ServerSocket ss = new ServerSocket(port);
        Thread t = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Conn c = new Conn(ss.accept());
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** Billing stand-in: a test sets an account paid; nothing else does */
    public static void setPaid(int userId, boolean paid) {
        synchronized (LOCK) {
            Account a = byId(userId);
            if (a != null) {
                a.paid = paid;
            }
        }
    }

    static class Conn extends Thread {
        final Socket socket;
        final OutputStream out;
        final int number;
        Account account;
        /** the phone this connection logged in from */
        String bt = "";
        /** the phones this connection asked about (op 4) */
        java.util.Set<String> asked = new java.util.HashSet<String>();
        /** the online state (18|) this connection was told last, by account id */
        Map<Integer, String> told = new HashMap<Integer, String>();
        ByteArrayOutputStream upload = new ByteArrayOutputStream();

        Conn(Socket s) throws IOException {
            socket = s;
            out = s.getOutputStream();
            synchronized (LOCK) {
                number = nextConn++;
                conns.add(this);
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int op;
                while ((op = in.read()) >= 0) {
                    byte[] p = new byte[in.readInt()];
                    in.readFully(p);
                    synchronized (LOCK) {
                        handle(this, op, p);
                    }
                }
            } catch (IOException e) {
            }
            // The client closed or reset the socket: closing this end too is no clean close
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (LOCK) {
                conns.remove(this);
                if (account != null && !online(account)) {
                    presenceToFriends(account);
                }
            }
        }

        synchronized void send(String text) {
            try {
                out.write(text.getBytes("UTF-8"));
                out.write(0);
                out.write(0);
                out.flush();
            } catch (IOException e) {
            }
        }

        synchronized void sendPicture(int userId, int version, int kind, byte[] image) {
            try {
                DataOutputStream d = new DataOutputStream(out);
                d.write('=');
                d.writeInt(image.length);
                d.writeInt(userId);
                d.writeInt(version);
                d.write(kind);
                d.write(image);
                d.flush();
            } catch (IOException e) {
            }
        }
    }

    static void handle(Conn c, int op, byte[] payload) throws IOException {
        String text = new String(payload, "UTF-8");
        String[] f = (text + "|||||||||||||").split("\\|", -1);
        Account me = c.account;
        if (op == 1) {
            Account a = byNick(f[0]);
            if (a == null || !a.password.equals(f[1])) {
                c.send("1|0");
                return;
            }
            bind(c, a, f[2]);
            c.send("1|" + a.id + "|" + a.nick + "|" + age(a) + "|" + a.gender);
        } else if (op == 2) {
            if (byNick(f[0]) != null) {
                c.send("2|0|Пользователь с ником " + f[0] + " уже зарегистрирован");
                return;
            }
            Account a = new Account();
            a.id = nextUserId++;
            a.nick = f[0];
            setProfile(a, f);
            accounts.add(a);
            bind(c, a, f[11]);
            c.send("2|" + a.id + "|" + a.nick + "|" + age(a) + "|" + a.gender);
        } else if (op == 38) {
            Account a = byNick(f[0]);
            c.send(a != null && a.phone.equals(f[1]) ? "38|1|" + a.password : "38|0");
        } else if (op == 39) {
            for (int i = 0; i < TARIFFS.length; i++) {
                c.send(TARIFFS[i]);
            }
        } else if (op == 20) {
            c.send("20|" + text);
        } else if (me == null) {
            // every other request needs a logged-in account
        } else if (op == 4) {
            device(c, me, f[1], f[2], f[3]);
        } else if (op == 5) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if ((m.to == me || m.from == me) && String.valueOf(m.id).equals(f[0])) {
                    messages.remove(i);
                }
            }
        } else if (op == 6) {
            me.status = f[1];
            StatusEvent s = new StatusEvent();
            s.who = me;
            s.text = f[1];
            s.date = new Date().toString();
            statuses.add(s);
            toAccount(me, "19|" + me.id + "|" + me.status);
            toFriends(me, "19|" + me.id + "|" + me.status);
        } else if (op == 10) {
            int n = 0;
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if (m.to == me) {
                    c.send("10" + messageLine(m) + "|0|" + (m.read ? "0" : "1"));
                    n++;
                } else if (m.from == me) {
                    c.send("10" + sentLine(m) + "|1|");
                    n++;
                }
            }
            c.send(n > 0 ? "10|||" : "10|0");
        } else if (op == 14) {
            Account to = byId(number(f[0]));
            if (to != null) {
                Message m = message(me, to, f[1], false);
                c.send("14" + sentLine(m));
                toAccount(to, "9" + messageLine(m));
            }
            c.send(to != null ? "14|||" : "14|0");
        } else if (op == 15) {
            Account other = byId(number(f[1]));
            if (other == null) {
                return;
            }
            if (f[2].equals("0")) {
                me.friends.put(other.id, "0");
                toAccount(me, "35" + friendLine(other) + "|0");
            } else if ("1".equals(other.friends.get(me.id)) || asked(other, me)) {
                me.friends.put(other.id, "1");
                other.friends.put(me.id, "1");
                asks(other).remove((Integer) me.id);
                asks(me).remove((Integer) other.id);
                toAccount(me, "35" + friendLine(other) + "|1");
                toAccount(other, "35" + friendLine(me) + "|1");
            } else if (!asked(me, other)) {
                asks(me).add(other.id);
                Message m = message(me, other, f[3], true);
                toAccount(other, "9" + messageLine(m));
            }
        } else if (op == 16) {
            Account other = byId(number(f[1]));
            if (other != null) {
                me.friends.remove(other.id);
                asks(me).remove((Integer) other.id);
                asks(other).remove((Integer) me.id);
                if (other.friends.remove(me.id) != null) {
                    toAccount(other, "34|" + me.id);
                }
            }
        } else if (op == 17) {
            Account a = f[0].length() == 0 ? me : byId(number(f[0]));
            int n = 0;
            if (a != null) {
                for (Map.Entry<Integer, String> e : a.friends.entrySet()) {
                    if (a == me || e.getValue().equals("1")) {
                        Account b = byId(e.getKey());
                        c.send("17|" + e.getValue() + "|" + b.id + "|" + b.nick + "|" + b.gender + "|" + age(b) + "|"
                                + b.status + "|" + (a == me ? "2" : "1") + "|" + b.photoVersion);
                        n++;
                    }
                }
            }
            c.send(n > 0 ? "17|||" : "17|0");
        } else if (op == 23) {
            int n = 0;
            for (int i = 0; i < messages.size(); i++) {
                Message m = messages.get(i);
                if (!m.request && (m.from == me && m.to.id == number(f[0]) || m.to == me && m.from.id == number(f[0]))) {
                    c.send("23|1|" + m.text + "|" + m.from.id + "|" + m.from.nick + "|" + m.to.id + "|" + m.id + "|"
                            + (m.read ? "1" : "0") + "|" + m.from.gender + "|||" + m.date);
                    n++;
                    if (m.to == me) {
                        m.read = true;
                    }
                }
            }
            c.send(n > 0 ? "23|||" : "23|0");
        } else if (op == 25) {
            int n = 0;
            for (int i = statuses.size() - 1; i >= 0; i--) {
                StatusEvent s = statuses.get(i);
                if ("1".equals(me.friends.get(s.who.id))) {
                    c.send("25" + feedLine(s));
                    n++;
                }
            }
            c.send(n > 0 ? "25|||" : "25|0");
        } else if (op == 26) {
            c.send("26" + profileLine(me));
            c.send("26|||");
        } else if (op == 27) {
            List<Account> seen = new ArrayList<Account>();
            for (int i = meetings.size() - 1; i >= 0; i--) {
                Meeting m = meetings.get(i);
                Account b = byBt(m.bt);
                if (m.who == me && b != null && b != me && !seen.contains(b)) {
                    seen.add(b);
                    c.send("27|" + b.id + "|" + b.nick + "|" + b.gender + "|" + age(b) + "|" + b.status + "|"
                            + b.photoVersion + "|" + b.city + "|" + meetingCount(me, m.bt) + "|" + m.bt + "|" + m.date);
                }
            }
            c.send(seen.size() > 0 ? "27|||" + c.number : "27|0");
        } else if (op == 36) {
            // my last meeting with each phone, oldest first
            List<String> seen = new ArrayList<String>();
            List<String> lines = new ArrayList<String>();
            for (int i = meetings.size() - 1; i >= 0; i--) {
                Meeting m = meetings.get(i);
                if (m.who == me && !seen.contains(m.bt)) {
                    seen.add(m.bt);
                    lines.add(0, "36|" + m.bt + deviceLine(me, m.bt).substring(2 + m.bt.length()) + "|" + m.date + "|"
                            + m.kind + "|" + m.name + "|");
                }
            }
            for (int i = 0; i < lines.size(); i++) {
                c.send(lines.get(i));
            }
            c.send(lines.size() > 0 ? "36|||" : "36|0");
        } else if (op == 12) {
            // my text is kept on the device; then what was written there, between me and the
            // account that met it first (the device itself when that is me)
            List<Written> wall = walls.get(f[2]);
            if (wall == null) {
                wall = new ArrayList<Written>();
                walls.put(f[2], wall);
            }
            if (f[3].length() > 0) {
                Written w = new Written();
                w.who = me;
                w.text = f[3];
                w.date = new Date().toString();
                wall.add(w);
            }
            Account party = discoverer(f[2]);
            if (party == null) {
                party = me;
            }
            int n = 0;
            for (int i = 0; i < wall.size(); i++) {
                Written w = wall.get(i);
                if (w.who == me) {
                    c.send("12|" + (party == me ? f[2] : String.valueOf(party.id)) + "|" + w.text + "|" + w.date);
                    n++;
                } else if (w.who == party) {
                    c.send("12|" + me.id + "|" + w.text + "|" + w.date);
                    n++;
                }
            }
            c.send(n == 0 ? "12|0" : party == me ? "12|||" : "12|||" + party.id + "|" + party.nick + "|" + party.status
                    + "|" + party.gender + "|" + age(party));
        } else if (op == 30) {
            Account a = byId(number(f[0]));
            int n = 0;
            if (a != null) {
                for (String rel : a.friends.values()) {
                    if (rel.equals(f[1])) {
                        n++;
                    }
                }
            }
            c.send("30|" + n + "|" + f[1]);
            if (a == me && f[1].equals("1")) {
                for (Map.Entry<Integer, String> e : me.friends.entrySet()) {
                    if (e.getValue().equals("1")) {
                        tell(c, byId(e.getKey()));
                    }
                }
            }
        } else if (op == 31) {
            Account other = byNick(f[0]);
            if (other == null || other == me) {
                me.nick = f[0];
            }
            setProfile(me, f);
            me.saved = new Date().toString();
            c.send("31" + profileLine(me));
        } else if (op == 33) {
            for (int i = 0; i < messages.size(); i++) {
                Message m = messages.get(i);
                if (m.to == me && String.valueOf(m.id).equals(f[1])) {
                    m.read = true;
                }
            }
        } else if (op == 37) {
            if (!me.paid) {
                c.send("37|0");
                return;
            }
            for (int i = 0; i < meetings.size(); i++) {
                Meeting m = meetings.get(i);
                Account b = byBt(m.bt);
                if (m.who == me && (f[0].length() == 0 || m.bt.equals(f[0]))) {
                    c.send("37|" + (b == null ? "|||" : b.id + "|" + b.nick + "|" + b.gender + "|" + age(b)) + "|" + m.bt
                            + "|" + m.date);
                }
            }
            c.send("37|||");
        } else if (op == 32) {
            // a gift, paid from the account: a paid account's gift reaches the other as a message
            Account to = byId(number(f[0]));
            if (me.paid && to != null) {
                Message m = message(me, to, TARIFFS[0].split("\\|")[3] + ": " + f[1], false);
                toAccount(to, "9" + messageLine(m));
            }
            c.send("32|" + (me.paid ? "1" : "0"));
        } else if (op == 61) {
            int kind = payload[0];
            int userId = ((payload[1] & 255) << 24) | ((payload[2] & 255) << 16) | ((payload[3] & 255) << 8) | (payload[4] & 255);
            Account a = byId(userId);
            if (a == null || a.photo == null) {
                c.send("61|" + kind + "|" + userId + "|0");
            } else {
                c.sendPicture(userId, a.photoVersion, kind, kind == 3 ? a.photo : a.avatar);
            }
        } else if (op == 62) {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(payload));
            int part = d.readInt();
            int parts = d.readInt();
            int sum = d.readInt();
            long s = 0;
            for (int i = 12; i < payload.length; i++) {
                s += payload[i] * (i - 11);
            }
            if ((int) (s % 2147483647L) != sum) {
                c.send("62|" + part + "|0");
                return;
            }
            if (part == 1) {
                c.upload.reset();
            }
            c.upload.write(payload, 12, payload.length - 12);
            if (part == parts) {
                me.photo = c.upload.toByteArray();
                me.avatar = avatar(me.photo);
                me.photoVersion++;
            }
            c.send("62|" + part + "|1");
        }
    }

    /** "4|bt|P": the phone's owner as a profile line, or a plain phone; records the meeting */
    static void device(Conn c, Account me, String bt, String name, String kind) {
        Meeting m = new Meeting();
        m.who = me;
        m.bt = bt;
        m.name = name;
        m.kind = kind;
        m.date = new Date().toString();
        meetings.add(m);
        c.asked.add(bt);
        Account b = byBt(bt);
        if (b != null && b != me && me.bt != null) {
            // the owner's phone learns of mine through the network
            toAccount(b, "21|" + me.bt);
        }
        c.send(deviceLine(me, bt));
    }

    /** The "4|" answer about the phone bt for the account me */
    static String deviceLine(Account me, String bt) {
        int count = meetingCount(me, bt);
        Account b = byBt(bt);
        if (b == null) {
            // the account that met this phone first is its discoverer, named unless it is me
            Account first = discoverer(bt);
            return "4|" + bt + "|" + count + "|||" + (first == null || first == me ? "" : String.valueOf(first.id))
                    + "|||||||";
        }
        String rel = me.friends.get(b.id);
        return "4|" + bt + "|" + count + "|" + b.photoVersion + "|" + (online(b) ? "1" : "0") + "|" + b.id + "|" + b.nick
                + "|" + b.gender + "|" + age(b) + "|" + b.firstName + "|" + b.city + "|" + b.status + "|"
                + (rel == null ? "" : rel);
    }

    /** The account that met the phone at bt first, or null */
    static Account discoverer(String bt) {
        for (int i = 0; i < meetings.size(); i++) {
            if (meetings.get(i).bt.equals(bt)) {
                return meetings.get(i).who;
            }
        }
        return null;
    }

    static void bind(Conn c, Account a, String bt) {
        boolean wasOnline = online(a);
        // the account's session on another phone ends: that program shows the text and exits
        for (int i = 0; i < conns.size(); i++) {
            Conn k = conns.get(i);
            if (k != c && k.account == a && !k.bt.equals(bt)) {
                k.send("13|0|Выполнен вход в сеть с другого телефона");
                k.account = null;
            }
        }
        c.account = a;
        c.bt = bt;
        if (bt.length() > 0) {
            // one phone, one account: the address moves to the account last logged in with it
            for (int i = 0; i < accounts.size(); i++) {
                if (bt.equals(accounts.get(i).bt)) {
                    accounts.get(i).bt = null;
                }
            }
            a.bt = bt;
            // the connections that asked about this phone (op 4) learn whose it is now
            for (int i = 0; i < conns.size(); i++) {
                Conn k = conns.get(i);
                if (k.account != null && k.account != a && k.asked.contains(bt)) {
                    k.send(deviceLine(k.account, bt));
                }
            }
        }
        if (!wasOnline) {
            presenceToFriends(a);
        }
    }

    static Message message(Account from, Account to, String text, boolean request) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.from = from;
        m.to = to;
        m.text = text;
        m.request = request;
        m.date = new Date().toString();
        messages.add(m);
        return m;
    }

    /** "|gender|nick|fromId|date|toId|text|msgId|request" (9, 10, 14 lines; date at field 4) */
    static String messageLine(Message m) {
        return "|" + m.from.gender + "|" + m.from.nick + "|" + m.from.id + "|" + m.date + "|" + m.to.id + "|" + m.text + "|"
                + m.id + "|" + (m.request ? "1" : "0");
    }

    /** "|4|: status|id|nick||||gender|||date" (25 lines; date at field 11; the text follows the nick) */
    static String feedLine(StatusEvent s) {
        return "|4|: " + s.text + "|" + s.who.id + "|" + s.who.nick + "||||" + s.who.gender + "|||" + s.date;
    }

    /** A message of mine as its sender sees it: "|gender|nick|toId|date|fromId|text|msgId|request", the addressee first */
    static String sentLine(Message m) {
        return "|" + m.to.gender + "|" + m.to.nick + "|" + m.to.id + "|" + m.date + "|" + m.from.id + "|" + m.text + "|"
                + m.id + "|" + (m.request ? "1" : "0");
    }

    /** The online text of the 18 pushes, after the nick */
    static String presence(Account a) {
        return online(a) ? " в сети" : " не в сети";
    }

    /** 18|id|online text of the friend to the connection, unless that is what it was told last */
    static void tell(Conn k, Account friend) {
        String p = presence(friend);
        if (!p.equals(k.told.put(friend.id, p))) {
            k.send("18|" + friend.id + "|" + p);
        }
    }

    /** The online state of a to the connections of the accounts that have a as a friend */
    static void presenceToFriends(Account a) {
        for (int i = 0; i < conns.size(); i++) {
            Conn k = conns.get(i);
            if (k.account != null && "1".equals(k.account.friends.get(a.id))) {
                tell(k, a);
            }
        }
    }

    /** The fields of the registration (op 2) and of my profile (op 31) after the nick */
    static void setProfile(Account a, String[] f) {
        a.password = f[1];
        a.phone = f[2];
        a.firstName = f[3];
        a.lastName = f[4];
        a.day = number(f[5]);
        a.month = number(f[6]);
        a.year = number(f[7]);
        a.city = f[8];
        a.seeks = f[9];
        a.ageRange = f[10];
        a.gender = f[9].equals("Парня") ? "f" : "m";
    }

    /**
     * "|id|nick|photoVersion|gender|firstName|lastName|phone|city|day|month|year|seeks|date|ageRange"
     * (26, 31; 15 fields, the date the profile was saved at 13; photoVersion empty with no photo)
     */
    static String profileLine(Account a) {
        return "|" + a.id + "|" + a.nick + "|" + (a.photo != null ? String.valueOf(a.photoVersion) : "") + "|" + a.gender
                + "|" + a.firstName + "|" + a.lastName + "|" + a.phone + "|" + a.city + "|" + part(a.day) + "|"
                + part(a.month) + "|" + part(a.year) + "|" + a.seeks + "|" + a.saved + "|" + a.ageRange;
    }

    /** A date part, empty when not given */
    static String part(int n) {
        return n == 0 ? "" : String.valueOf(n);
    }

    /** "|id|nick|gender|age|status" (35 lines, the list status follows) */
    static String friendLine(Account a) {
        return "|" + a.id + "|" + a.nick + "|" + a.gender + "|" + age(a) + "|" + a.status;
    }

    static List<Integer> asks(Account a) {
        List<Integer> l = requests.get(a.id);
        if (l == null) {
            l = new ArrayList<Integer>();
            requests.put(a.id, l);
        }
        return l;
    }

    static boolean asked(Account from, Account to) {
        return asks(from).contains(to.id);
    }

    static void toAccount(Account a, String text) {
        for (int i = 0; i < conns.size(); i++) {
            if (conns.get(i).account == a) {
                conns.get(i).send(text);
            }
        }
    }

    /** To the connections of the accounts that have a as a friend */
    static void toFriends(Account a, String text) {
        for (int i = 0; i < accounts.size(); i++) {
            if ("1".equals(accounts.get(i).friends.get(a.id))) {
                toAccount(accounts.get(i), text);
            }
        }
    }

    static boolean online(Account a) {
        for (int i = 0; i < conns.size(); i++) {
            if (conns.get(i).account == a) {
                return true;
            }
        }
        return false;
    }

    static int meetingCount(Account who, String bt) {
        int n = 0;
        for (int i = 0; i < meetings.size(); i++) {
            if (meetings.get(i).who == who && meetings.get(i).bt.equals(bt)) {
                n++;
            }
        }
        return n;
    }

    static int age(Account a) {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - a.year;
        int month = now.get(Calendar.MONTH) + 1;
        if (month < a.month || month == a.month && now.get(Calendar.DAY_OF_MONTH) < a.day) {
            age--;
        }
        return age;
    }

    /** The 40x40 avatar of a photo as PNG; the photo itself when it does not decode */
    static byte[] avatar(byte[] photo) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(photo));
            if (src == null) {
                return photo;
            }
            BufferedImage dst = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            dst.getGraphics().drawImage(src.getScaledInstance(40, 40, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(dst, "png", png);
            return png.toByteArray();
        } catch (IOException e) {
            return photo;
        }
    }

    static Account byId(int id) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).id == id) {
                return accounts.get(i);
            }
        }
        return null;
    }

    static Account byNick(String nick) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).nick.equals(nick)) {
                return accounts.get(i);
            }
        }
        return null;
    }

    /** The account whose phone has this address */
    static Account byBt(String bt) {
        for (int i = 0; i < accounts.size(); i++) {
            if (bt.equals(accounts.get(i).bt)) {
                return accounts.get(i);
            }
        }
        return null;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
