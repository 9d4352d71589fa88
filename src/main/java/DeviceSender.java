/*
 * Turns pending requests from SyncThread's static queues into length-prefixed frames and writes
 * them to MainCanvas.socketOutput, adding the bytes sent to MainCanvas.bytesSent. run calls
 * sendQueuedMessages, which visits the queues in a fixed order, takes at most one item per queue
 * on each pass, and repeats while a pass did some work and the static running flag stays set. An
 * image in SyncThread.imageData is uploaded inside the pass in 7168-byte parts, and each part
 * waits for ResponseReader to update waitingForPartReply and partAccepted. Several queues are
 * polled in step, so producers must fill them together. The first exception ends the loop, and an
 * IOException also sets ioFailed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Drains the SyncThread outbound queues onto MainCanvas.socketOutput, one framed message per queued
 * item. Every frame is a one-byte opcode, a four-byte big-endian payload length, then the payload.
 * For example, the payload "ab" goes out as 1 + 4 + 2 = 7 bytes.
 */
public final class DeviceSender extends Thread {

    /**
     * These three instance fields serve as scratch for the item being framed. Every branch that
     * reads them assigns them first, so their starting text never reaches the socket.
     * bluetoothAddress is also reused to hold the echo value.
     */
    private String bluetoothAddress = "_bt_address";
    private String deviceName = "_name";
    private String deviceType = "_type";
    /**
     * Scratch array refilled by TextUtils.splitPipeFields15 for each partition list request. It is
     * static, so all instances share it.
     */
    public static String[] fields = new String[15];
    public static String statusCode = "0";

    /**
     * Shared by all instances because it is static. It is set true on entry and cleared in the
     * finally block, and clearing it from outside stops the loop only when the next pass begins,
     * so the current pass, including an image upload, still finishes.
     */
    public static boolean running = false;
    /**
     * Only ever set to true in this class, when a write fails. This class never clears it.
     */
    public static boolean ioFailed = false;

    /**
     * Returns at once, with running false, when MainCanvas.idParam equals "id". Otherwise it loops
     * until a full pass finds nothing to send, or until running is cleared from outside. Each pass
     * sends at most one item per queue, so a long queue is drained across several passes,
     * interleaved with the other queues.
     */
    public final void sendQueuedMessages() {
        // In this case nothing is sent and the queues are left as they are.
        if (MainCanvas.idParam.equals("id")) {
            running = false;
        } else {
            // Set before the loop starts, because the while condition reads running. The finally
            // block below resets it on every way out of the try.
            running = true;
            boolean workDone = true;
            try {
                // workDone records whether this pass sent or consumed anything. Once a pass finds every
                // checked queue empty, the loop stops.
                while(workDone && running) {
                    // Each branch that finds work sets this back to true, so the loop stops only
                    // after a full pass in which every checked branch stayed idle.
                    workDone = false;

                    // Only the address queue is checked. The name and type queues are polled
                    // blindly, so if either is shorter, poll returns null and the concatenation
                    // below inserts the text "null" into the message.
                    if( !SyncThread.newDeviceAddressQueue.isEmpty() ) {
                        workDone = true;
                        bluetoothAddress = (String)SyncThread.newDeviceAddressQueue.poll();
                        deviceName = (String)SyncThread.newDeviceNameQueue.poll();
                        deviceType = (String)SyncThread.newDeviceExtraQueue.poll();

                        // Four pipe-separated fields, for example "7|AA|x|y" for user 7, address
                        // AA, name x and type y.
                        String compiledMessage = MainCanvas.userId+"|"+bluetoothAddress+"|"+deviceName+"|"+deviceType;
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);
                        // DataOutputStream.write(int) writes only the low eight bits, so the
                        // opcode must stay within 0 to 255. For the 8-byte payload "7|AA|x|y" the
                        // frame is 1 + 4 + 8 = 13 bytes.
                        caOut.write(4);
                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        // The counter is increased before the socket write. A write that then
                        // throws has still been counted.
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();

                    }

                    // The polled value is sent as the whole payload under opcode 20, with no user
                    // id added.
                    if( !SyncThread.echoQueue.isEmpty() ) {
                        workDone = true;
                        bluetoothAddress = (String)SyncThread.echoQueue.poll();

                        byte[] buffer = bluetoothAddress.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);
                        caOut.write(20);
                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                        // Consumes a pending buzz without sending anything. It still sets workDone, which
                        // forces one more pass.
                        System.out.println(bluetoothAddress);
                    }

                    // MainCanvas.age is placed between the two polled values, giving
                    // address|age|status under opcode 8.
                    if( !SyncThread.friendStatusQueue.isEmpty() ) {
                        workDone = true;
                        bluetoothAddress = (String)SyncThread.friendStatusQueue.poll();
                        // Paired with friendStatusQueue, so both queues must be filled
                        // together.
                        String deviceStatus = (String)SyncThread.deviceStatusQueue.poll();

                        String compiledMessage = bluetoothAddress + "|" + String.valueOf(MainCanvas.age) + "|" +
                                deviceStatus;
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);
                        caOut.write(8);
                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                    }

                    // The string is sent unchanged under opcode 10, so the producer must build the
                    // complete payload.
                    if( !SyncThread.messageItemQueue.isEmpty() ) {
                        workDone = true;
                        String compiledMessage = (String)SyncThread.messageItemQueue.poll();
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);

                        caOut.write(10);

                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                    }

                    // Same raw framing as the message item branch, under opcode 25.
                    if( !SyncThread.authQueue.isEmpty() ) {
                        workDone = true;
                        String compiledMessage =  (String)SyncThread.authQueue.poll();
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);

                        caOut.write(25);

                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();

                    }

                    // The item is removed and thrown away without sending a frame. It still counts
                    // as work, so the loop makes one more pass.
                    if( !SyncThread.outQueue.isEmpty() ) {
                        workDone = true;
                        SyncThread.outQueue.poll();
                    }

                    // No request is known for this queue: it is only emptied, so that SyncThread
                    // does not start a sender on every tick for it.
                    if( !SyncThread.accountQueue.isEmpty() ) {
                        workDone = true;
                        SyncThread.accountQueue.poll();
                    }

                    if( !SyncThread.messageIdQueue.isEmpty() ) {
                        workDone = true;
                        // The value taken from messageIdQueue is only a trigger; the payload
                        // comes from messageKeyQueue. The two queues must stay the same
                        // length.
                        SyncThread.messageIdQueue.poll();
                        String messageKey = (String)SyncThread.messageKeyQueue.poll();
                        System.out.println(messageKey);
                        byte[] buffer = messageKey.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);
                        // Opcode 5 frame whose payload is the message key alone.
                        caOut.write(5);
                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                    }

                if( !SyncThread.keyQueue.isEmpty() ) {
                        workDone = true;
                        // The three friend request queues are polled together and must stay
                        // aligned. MainCanvas.age is inserted as the second field.
                        String userId = (String)SyncThread.keyQueue.poll();
                        String target = (String)SyncThread.addressQueue.poll();
                        String text = (String)SyncThread.keyExtraQueue.poll();

                        // For user "5", age 30, target "9" and text "hi", the payload is
                        // "5|30|9|hi", sent under opcode 12.
                        String compiledMessage = userId + "|" + String.valueOf(MainCanvas.age) + "|" +
                                target + "|" + text;
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);

                        caOut.write(12);

                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                    }

                    // The user id is put in front of the polled status, giving userId|status under
                    // opcode 6. The two println calls only log it.
                    if( !SyncThread.commandQueue.isEmpty() ) {
                        workDone = true;
                        String status = (String)SyncThread.commandQueue.poll();
                        String params = MainCanvas.userId + "|"+ status;
                        byte[] buffer = params.getBytes("UTF-8");

                        System.out.println("StartScreen.ACTION_SET_STATUS");
                        System.out.println(params);

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);

                        caOut.write(6);

                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                    }

                    // Built the same way as the command branch, userId|value, but sent under
                    // opcode 15.
                    if( !SyncThread.noticeQueue.isEmpty() ) {
                        workDone = true;
                        String status = (String)SyncThread.noticeQueue.poll();
                        String params = MainCanvas.userId + "|"+ status;
                        byte[] buffer = params.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);

                        caOut.write( 15 );

                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();

                    }

                    // Sends userId|friendId under opcode 16.
                    if( !SyncThread.deleteRequestQueue.isEmpty() ) {
                        workDone = true;
                        String friendId = (String)SyncThread.deleteRequestQueue.poll();
                        String params = MainCanvas.userId + "|"+ friendId;
                        byte[] buffer = params.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);

                        caOut.write( 16 );

                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                    }

                    // The polled id is the whole payload, sent under opcode 17 with no user id
                    // added.
                    if( !SyncThread.timerQueue.isEmpty() ) {
                        workDone = true;
                        String userId = (String)SyncThread.timerQueue.poll();
                        byte[] buffer = userId.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);
                        caOut.write(17);
                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                    }

                    // Raw payload under opcode 14. The producer supplies the full text.
                    if( !SyncThread.outgoingMessageQueue.isEmpty() ) {
                        workDone = true;
                        String compiledMessage = (String)SyncThread.outgoingMessageQueue.poll();
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);
                        caOut.write(14);
                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();


                    }

                    // Chunked image upload. It runs only when sendPending is set and imageData is not
                    // null, and it blocks this thread until the whole image is acknowledged or the
                    // upload is abandoned. No other queue is serviced during that time.
                    if( SyncThread.sendPending && SyncThread.imageData != null ) {
                        // The maximum number of image bytes per part. A part's frame adds 17
                        // header bytes on top of this.
                        int mMaxImagePartSize = 7168;

                        workDone = true;
                        int failedIterations = 0;
                        int fullPartsLength = 0;
                        // The alert state is cleared both before and after the upload, so no alert
                        // left over from earlier is active while the upload runs.
                        SyncThread.alertCounter = 0;
                        SyncThread.alertActive = false;
                        // Works on a local reference, so a new array assigned to imageData during
                        // the upload does not change the chunks being sent.
                        byte[] currentImageData = SyncThread.imageData;

                        int partitions;
                        int partEnd;
                        int partOffset;
                        boolean lastPart;
                        long crc;
                        boolean isFail = false;

                        partOffset = 0;
                        // The number of parts is the length rounded up to whole parts. For 20000
                        // bytes, 20000 / 7168 = 2 and 2 * 7168 = 14336 < 20000, so there are 3
                        // parts. For 14336 bytes the product is equal, so there are 2. For an
                        // empty array it is 0, the loop never runs, and cleanup treats the upload
                        // as a success.
                        partitions = currentImageData.length / mMaxImagePartSize;
                        if ((fullPartsLength = mMaxImagePartSize * partitions) < currentImageData.length) {
                            partitions++;
                        }
                        // The first part covers the bytes from 0 up to 7168.
                        partEnd = mMaxImagePartSize;
                        crc = 0;
                        System.out.println("Image Parts:");
                        System.out.println(partitions);
                        System.out.println(currentImageData.length);
                        int partNumber = 1;
                        while(partNumber <= partitions) {
                            lastPart = false;
                            // The checksum is rebuilt from scratch on every attempt. Since
                            // partOffset and partEnd are unchanged on a retry, it comes out the
                            // same each time.
                            long crcSum = 0;
                            int crcCount = 0;
                            // partOffset and partEnd only move forward after an acknowledged
                            // part, so a failed part is resent with the same bytes and the same
                            // checksum.
                            for(int i = partOffset; i < partEnd; i++) {
                                if ( i >= (currentImageData.length) ) {
                                    lastPart = true;
                                    break;
                                }
                                // Java bytes are signed, so each byte counts as -128 to 127,
                                // weighted by its position within the part starting from 1. For
                                // the bytes {1, 2, 3} the sum is 1*1 + 2*2 + 3*3 = 14, and the
                                // byte 0xFF at position 2 adds -2.
                                crcSum = crcSum + currentImageData[i] * (crcCount+1);
                                crcCount++;
                            }

                            // The division is done on longs, so the modulus is 2147483647. Java's
                            // % keeps the sign of the sum, so the result lies strictly between
                            // -2147483647 and 2147483647 and fits in an int unchanged. A negative
                            // sum therefore gives a negative checksum.
                            crc = crcSum % (4294967295L / 2);
                            int crcfull = (int)crc;

                            int length = mMaxImagePartSize;
                            // Only the part that hits the end of the array is shorter than 7168.
                            // When the length is an exact multiple of 7168, no part sets
                            // lastPart, and the loop ends because partNumber passes partitions.
                            if (lastPart) {
                                // In the 20000-byte example, part 3 starts at 14336 and runs past
                                // the end of the array, so its length is 20000 - 14336 = 5664.
                                length = currentImageData.length - partOffset;
                            }
                            System.out.println("CRC");
                            System.out.println(crcfull);

                            ByteArrayOutputStream cArrOut = new ByteArrayOutputStream();
                            DataOutputStream cOut = new DataOutputStream(cArrOut);

                            // Part frame: opcode 62, a length that covers the three ints plus the
                            // image bytes, then part number, part count, checksum and data. A full
                            // part takes 1 + 4 + 12 + 7168 = 7185 bytes on the socket.
                            cOut.write( 62 );
                            // 12 extra bytes: part number, part count and checksum
                            cOut.writeInt(length + 12);
                            cOut.writeInt(partNumber);

                            cOut.writeInt(partitions);
                            cOut.writeInt(crcfull);
                            cOut.write(currentImageData, partOffset, length);
                            byte[] packet = cArrOut.toByteArray();
                            // Unlike the other branches, this adds only the image bytes and not
                            // the 17 header bytes.
                            MainCanvas.bytesSent += length;
                            MainCanvas.socketOutput.write(packet);
                            MainCanvas.socketOutput.flush();

                            long timeoutTimer = 0;
                            // The timeout counts loop iterations, not milliseconds. Each iteration
                            // waits up to 40 ms, so one part can wait about 3000 * 40 ms = 120
                            // seconds before it is treated as not acknowledged.
                            long timeout = 3000;
                            // Both flags are reset before waiting, so a reply left over from an
                            // earlier part cannot count as an acknowledgment for this one.
                            // ResponseReader is expected to clear waitingForPartReply when a reply
                            // arrives.
                            ResponseReader.waitingForPartReply = true;
                            ResponseReader.partAccepted = false;
                            while(ResponseReader.waitingForPartReply) {
                                // The wait uses this thread object as its monitor. An interrupt is
                                // ignored and only shortens that one wait.
                                try { synchronized (this) { this.wait(40); } } catch (InterruptedException ex) {}

                                timeoutTimer++;

                                if( timeoutTimer > timeout) {
                                    break;
                                }
                            }

                            //We received the corresponding CRC
                            if( ResponseReader.partAccepted ) {
                                failedIterations = 0;
                                // The offset is computed from the part number that was just
                                // acknowledged. After part 1 it becomes 7168 and the end 14336.
                                // After part 2 in the 20000-byte example it becomes 14336, and the
                                // next part then finds the end of the array.
                                partOffset = mMaxImagePartSize * partNumber;
                                partEnd = partOffset + mMaxImagePartSize;
                                partNumber++;
                            } else {
                                // A timeout and a rejected part both count as failures.
                                failedIterations++;
                            }
                            // The counter starts at 0 and goes back to 0 on each acknowledgment,
                            // so one part is sent up to four times. The fourth failure in a row
                            // makes the count 4, which abandons the whole image.
                            if( failedIterations > 3 ) {
                                isFail = true;
                                break;
                            }
                            // After the short final part has been acknowledged, the loop ends
                            // here. If it was not acknowledged, it is sent again like any other
                            // part.
                            if( lastPart && ResponseReader.partAccepted ) {
                                break;
                            }
                        }
                        // Cleanup runs whether the upload succeeded or failed. It clears sendPending
                        // and imageData so the same image is not uploaded again on the next pass.
                        PhotoPickerScreen.notifyUploadFinished();
                        // These calls run after both a completed and an abandoned upload.
                        CameraCapture.reset();
                        SyncThread.alertCounter = 0;
                        SyncThread.alertActive = false;
                        SyncThread.sendPending = false;
                        SyncThread.imageData = null;
                        if( !isFail ) {
                            // A download of the user's image is queued only when every part was
                            // acknowledged, or when the image was empty.
                            SyncThread.queueImageDownload(MainCanvas.userId);
                        }
                    }


                    // The polled id is sent as the whole payload under opcode 27.
                    if( !SyncThread.recentRequestQueue.isEmpty() ) {
                        workDone = true;
                        String userId = (String)SyncThread.recentRequestQueue.poll();
                        byte[] buffer = userId.getBytes("UTF-8");
                        try {

                            ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                            DataOutputStream caOut = new DataOutputStream(caArrOut);
                            caOut.write(27);
                            caOut.writeInt(buffer.length);
                            caOut.write(buffer, 0, buffer.length);
                            byte[] packet = caArrOut.toByteArray();
                            MainCanvas.bytesSent += packet.length;
                            MainCanvas.socketOutput.write(packet);
                            MainCanvas.socketOutput.flush();
                        } catch (NumberFormatException ex) {}
                    }

                    // The polled value is discarded. The frame is opcode 26 with a zero length and
                    // no payload, 5 bytes in all.
                    if( !SyncThread.profileRequestQueue.isEmpty() ) {
                        workDone = true;
                        SyncThread.profileRequestQueue.poll();

                        try {
                            ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                            DataOutputStream caOut = new DataOutputStream(caArrOut);
                            caOut.write(26);
                            caOut.writeInt(0);
                            byte[] packet = caArrOut.toByteArray();
                            MainCanvas.bytesSent += packet.length;
                            MainCanvas.socketOutput.write(packet);
                            MainCanvas.socketOutput.flush();
                        } catch (NumberFormatException ex) {}
                    }

                    // Raw payload under opcode 31.
                    if( !SyncThread.profileSaveQueue.isEmpty() ) {
                        workDone = true;
                        String compiledMessage = (String)SyncThread.profileSaveQueue.poll();
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);
                        caOut.write(31);
                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                    }

                    // Raw payload under opcode 32.
                    if( !SyncThread.sendQueue.isEmpty() ) {
                        workDone = true;
                        String compiledMessage = (String)SyncThread.sendQueue.poll();
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                        ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                        DataOutputStream caOut = new DataOutputStream(caArrOut);
                        caOut.write(32);
                        caOut.writeInt(buffer.length);
                        caOut.write(buffer, 0, buffer.length);
                        byte[] packet = caArrOut.toByteArray();
                        MainCanvas.bytesSent += packet.length;
                        MainCanvas.socketOutput.write(packet);
                        MainCanvas.socketOutput.flush();
                    }

                    if( !SyncThread.imageFetchQueue.isEmpty() ) {
                        workDone = true;
                        String request = (String)SyncThread.imageFetchQueue.poll();
                        // fields is static and reused, so this overwrites whatever the previous
                        // request left in it. Only fields[0] and fields[1] are read below.
                        TextUtils.splitPipeFields15(request,fields);
                        String idText = fields[0];
                        // Only "1", "2" or "3" in the second field changes the kind. Any other
                        // text, such as "7", leaves it at 1.
                        int imageKind = 1;
                        if( fields[1].equals("1")) {
                            imageKind = 1;
                        } else if( fields[1].equals("2")) {
                            imageKind = 2;
                        } else if( fields[1].equals("3")) {
                            imageKind = 3;
                        }


                        try {
                            // If the first field is not a decimal int, parseInt throws, the catch
                            // below skips the send, and the request is lost because it has already
                            // been polled.
                            int userID = Integer.parseInt(idText);

                            ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                            DataOutputStream caOut = new DataOutputStream(caArrOut);

                            caOut.write(61);
                            // The payload is a fixed 5 bytes: one kind byte and a four-byte id.
                            // For the id 42 and kind 3, the frame is 61, 0,0,0,5, 3, 0,0,0,42,
                            // which is 10 bytes.
                            caOut.writeInt(5);
                            caOut.writeByte(imageKind);
                            caOut.writeInt(userID);

                            byte[] packet = caArrOut.toByteArray();

                            MainCanvas.bytesSent += packet.length;
                            MainCanvas.socketOutput.write(packet);
                            MainCanvas.socketOutput.flush();

                        } catch (NumberFormatException ex) {}
                    }

                    // Raw payload under opcode 33.
                    if( !SyncThread.addRequestQueue.isEmpty() ) {
                        workDone = true;
                        String compiledMessage = (String)SyncThread.addRequestQueue.poll();
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                            ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                            DataOutputStream caOut = new DataOutputStream(caArrOut);
                            caOut.write(33);
                            caOut.writeInt(buffer.length);
                            caOut.write(buffer, 0, buffer.length);
                            byte[] packet = caArrOut.toByteArray();
                            MainCanvas.bytesSent += packet.length;
                            MainCanvas.socketOutput.write(packet);
                            MainCanvas.socketOutput.flush();
                    }

                    // Raw payload under opcode 30.
                    if( !SyncThread.friendCountQueue.isEmpty() ) {
                        workDone = true;
                        String compiledMessage = (String)SyncThread.friendCountQueue.poll();
                        byte[] buffer = compiledMessage.getBytes("UTF-8");

                            ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                            DataOutputStream caOut = new DataOutputStream(caArrOut);
                            caOut.write(30);
                            caOut.writeInt(buffer.length);
                            caOut.write(buffer, 0, buffer.length);
                            byte[] packet = caArrOut.toByteArray();
                            MainCanvas.bytesSent += packet.length;
                            MainCanvas.socketOutput.write(packet);
                            MainCanvas.socketOutput.flush();
                    }

                    if( !SyncThread.eventQueue.isEmpty() ) {
                        workDone = true;
                        // The polled id is logged and then sent as the whole payload under opcode
                        // 36.
                        String userId = (String)SyncThread.eventQueue.poll();
                        System.out.println("_-_-_-_-");
                        System.out.println(userId);
                        byte[] buffer = userId.getBytes("UTF-8");
                            ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                            DataOutputStream caOut = new DataOutputStream(caArrOut);
                            caOut.write(36);
                            caOut.writeInt(buffer.length);
                            caOut.write(buffer, 0, buffer.length);
                            byte[] packet = caArrOut.toByteArray();
                            MainCanvas.bytesSent += packet.length;
                            MainCanvas.socketOutput.write(packet);
                            MainCanvas.socketOutput.flush();
                    }

                    if( !SyncThread.statusEventQueue.isEmpty() ) {
                        workDone = true;
                        // setBusy is called before the request is polled and sent.
                        SyncThread.setBusy();
                        String request_data = (String)SyncThread.statusEventQueue.poll();
                        System.out.println("(String)DeviceDB.getDeviceMeetingsFromNet.poll()");
                        System.out.println(request_data);
                        byte[] buffer = request_data.getBytes("UTF-8");
                            ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
                            DataOutputStream caOut = new DataOutputStream(caArrOut);
                            // Raw payload under opcode 37.
                            caOut.write(37);
                            caOut.writeInt(buffer.length);
                            caOut.write(buffer, 0, buffer.length);
                            byte[] packet = caArrOut.toByteArray();
                            MainCanvas.bytesSent += packet.length;
                            MainCanvas.socketOutput.write(packet);
                            MainCanvas.socketOutput.flush();
                    }

                    if( !SyncThread.passwordRequestQueue.isEmpty() ) {
                        // Resets the password wait state before the request goes out. This branch
                        // leaves workDone unchanged, so a key request alone does not cause another pass.
                        SyncThread.passwordWait = true;
                        SyncThread.passwordCounter = 0;
                        String nickAndPhone = (String)SyncThread.passwordRequestQueue.poll();
                        // Sent through sendMessage, so an IOException here ends the loop like a
                        // failure in any other branch.
                        sendMessage(nickAndPhone, 38);
                    }

                    // Raw payload under opcode 39 through sendMessage.
                    if( !SyncThread.statusQueue.isEmpty() ) {
                        workDone = true;
                        String key_request = (String)SyncThread.statusQueue.poll();
                        sendMessage(key_request, 39);

                    }

                    // Raw payload under opcode 23 through sendMessage.
                    if( !SyncThread.userMessageQueue.isEmpty() ) {
                        workDone = true;
                        String param = (String)SyncThread.userMessageQueue.poll();
                        sendMessage(param, 23);
                    }

                }
            } catch (ClassCastException ex) {
                // A polled item that is not a String fails at its cast after it has been removed
                // from its queue. The loop stops, and the remaining queues wait for the next call.
                System.out.println("ClassCastException Not an HTTP URL");

            } catch (IOException ex) {
                // Whatever item was being sent is already off its queue and is not put back. Other
                // exception types, for example a NullPointerException, are not caught here and
                // leave through the finally block.
                MainCanvas.messageTag = "SIOE";
                System.out.println("IOException 1");

                ioFailed = true;
            } catch (SecurityException e) {
                System.out.println("SecurityException");
            } finally {
                // This runs after a normal end, a caught exception or an uncaught one, so running
                // is false whenever this method returns.
                running = false;
            }
        }
    }

    /**
     * Uses the same framing as the inline branches: one opcode byte, a four-byte big-endian length
     * of the UTF-8 bytes, then those bytes. Failures are passed to the caller, which inside the
     * loop is the outer catch.
     */
    public final void sendMessage(String mParam, int mOpCode) throws IOException,
            SecurityException {
    		byte[] buffer = mParam.getBytes("UTF-8");
    		ByteArrayOutputStream caArrOut = new ByteArrayOutputStream();
    		DataOutputStream caOut = new DataOutputStream(caArrOut);
    		caOut.write(mOpCode);
    		caOut.writeInt(buffer.length);
    		caOut.write(buffer, 0, buffer.length);
    		byte[] packet = caArrOut.toByteArray();
    		// The whole frame is counted before the write, as in the inline branches.
    		MainCanvas.bytesSent += packet.length;
    		MainCanvas.socketOutput.write(packet);
    		MainCanvas.socketOutput.flush();
    	}

    /**
     * Makes one call to sendQueuedMessages, so the thread ends once the queues are idle for a full
     * pass or the loop stops on an error.
     */
    public final void run() {
        sendQueuedMessages();
    }
}
