/*
 * A background thread drains five shared static queues of record-store work. It writes avatar and
 * profile image bytes into named stores, reads stores back into decoded images, and deletes
 * stores. Each pass takes at most one item from each queue in the order save, load, update, image
 * load, delete, with a 30 ms wait between stages. Results are published through maps and flags
 * held by SyncThread. The loop stops once a full pass finds every queue empty or running is
 * cleared.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class RecordWorker extends Thread {
	/**
	 * Set true when run starts and false when it exits; clearing it from outside stops the loop
	 * only after the current pass finishes.
	 */
	public static boolean running = false;

	/**
	 * Each queue is used as a stack: a stage reads lastElement and then removes it, so the most
	 * recently added item is handled first. Save and update queues hold ByteChunk entries; the
	 * load, image-load and delete queues hold store names.
	 */
	public static Vector saveQueue = new Vector(50, 20);
	public static Vector loadQueue = new Vector(50, 20);
	public static Vector deleteQueue = new Vector(10, 10);
	public static Vector updateQueue = new Vector(5, 5);
	public static Vector imageLoadQueue = new Vector(5, 5);

	/**
	 * Scratch array refilled by each split; only slot 1 is read afterwards.
	 */
	private static String[] loadBuffer = new String[15];

	public final void run() {
		try {
			RecordWorker.running = true;

			// Keep cycling as long as at least one queue had work in the last pass.
			boolean workDone = true;

			while (workDone && RecordWorker.running) {
				workDone = false;
				RecordStoreHandle rs = null;

				try {
					if (!saveQueue.isEmpty()) {
						workDone = true;

						ByteChunk entry = (ByteChunk) saveQueue.lastElement();
						saveQueue.removeElementAt(saveQueue.size() - 1);

						// Passing the bytes through the stream yields a fresh copy in data; an
						// IOException from write is caught by the outer handler, which skips the
						// rest of this pass.
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						dos.write(entry.data, 0, entry.data.length);

						byte[] data = bos.toByteArray();

						// The userId field supplies the user key and the imageVersion field becomes
						// the third name segment. For example, userId 42 and imageVersion 7 give
						// "_uav|42|7".
						String userId = String.valueOf(entry.userId);
						String rmsName = (new StringBuffer()).append("_uav|")
								.append(userId).append("|").append(
										String.valueOf(entry.imageVersion)).toString();
						// Stays true unless opening or writing throws RecordStoreException, and
						// only a true value updates the map.
						boolean success = true;

						try {
							rs = new RecordStoreHandle();
							rs.setStoreName(rmsName);
							rs.open();
							rs.writeRecord(data);
						} catch (RecordStoreException rse) {
							success = false;
						} finally {
							// Setting rs to null after a clean close keeps the outer finally from
							// closing the same handle again.
							if (rs != null) {
								try {
									rs.close();
									rs = null;
								} catch (RecordStoreException rse) {
								}
							}

							// Example: if the map holds "42" -> "_uav|42|6" and "_uav|42|7" was
							// just written, store _uav|42|6 is deleted and the entry is replaced;
							// with an equal name the entry is simply put again.
							if (success) {
								String oldName = (String) SyncThread.storedImages
										.get(userId);

								if ((oldName != null)
										&& !oldName.equals(rmsName)) {
									RecordStoreHandle.deleteStore(oldName);
									SyncThread.storedImages.remove(userId);
								}

								SyncThread.storedImages.put(userId, rmsName);
							}
						}
					}

					// The timed wait pauses between stages; an interrupt only cuts the pause
					// short.
					try {
						synchronized (this) {
							this.wait(30L);
						}
					} catch (InterruptedException ie) {
					}

					if (!loadQueue.isEmpty()) {
						workDone = true;

						String rmsName = (String) loadQueue.lastElement();
						System.out.println("rms_name__to_load");
						System.out.println(rmsName);
						loadQueue.removeElementAt(loadQueue.size() - 1);

						try {
							rs = new RecordStoreHandle();
							rs.setStoreName(rmsName);
							rs.open();

							byte[] data = rs.readBytes();
							// The name is split on its separators, and slot 1 holds the key
							// segment used by the maps and the requests below.
							TextUtils.splitPipeFields15(rmsName, loadBuffer);

							// A null read, a null image or an IllegalArgumentException from
							// decoding all fall back to queueImageDownload for the key; on success
							// the image is stored, the key marked in imagesLoading, and a refresh
							// requested.
							if (data != null) {
								try {
									Image image = null;

									if ((image = Image.createImage(data, 0,
											data.length)) != null) {
										SyncThread.loadedImages.put(
												loadBuffer[1], image);
										SyncThread.imagesLoading.put(
												loadBuffer[1], TextUtils.lock);
										SyncThread.refreshRequested = true;
									} else {
										SyncThread.queueImageDownload(loadBuffer[1]);
									}
								} catch (IllegalArgumentException iae) {
									SyncThread.queueImageDownload(loadBuffer[1]);
								}
							} else {
								SyncThread.queueImageDownload(loadBuffer[1]);
							}
						} catch (RecordStoreException rse) {
						} finally {
							if (rs != null) {
								try {
									rs.close();
									rs = null;
								} catch (RecordStoreException rse) {
								}
							}
						}
					}

					try {
						synchronized (this) {
							this.wait(30L);
						}
					} catch (InterruptedException ie) {
					}

					if (!updateQueue.isEmpty()) {
						workDone = true;

						ByteChunk entry = (ByteChunk) updateQueue.lastElement();
						updateQueue.removeElementAt(updateQueue.size() - 1);

						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						dos.write(entry.data, 0, entry.data.length);

						byte[] data = bos.toByteArray();
						String userId = String.valueOf(entry.userId);
						// Same as the save stage except for the "_upp|" prefix and the
						// profileImageKeys map.
						String rmsName = (new StringBuffer()).append("_upp|")
								.append(userId).append("|").append(
										String.valueOf(entry.imageVersion)).toString();
						boolean success = true;

						try {
							rs = new RecordStoreHandle();
							rs.setStoreName(rmsName);
							rs.open();
							rs.writeRecord(data);
						} catch (RecordStoreException rse) {
							success = false;
						} finally {
							if (rs != null) {
								try {
									rs.close();
									rs = null;
								} catch (RecordStoreException rse) {
								}
							}

							if (success) {
								String oldName = (String) SyncThread.profileImageKeys
										.get(userId);

								// As for avatars, the old store is deleted only when its name
								// differs from the one just written.
								if ((oldName != null) && !oldName.equals(rmsName)) {
									RecordStoreHandle.deleteStore(oldName);
								}
								// Removing the current key first means it is never the evicted
								// entry. Example: with 16 other users stored, one is evicted,
								// leaving 15, and the put brings the map back to 16.
								SyncThread.profileImageKeys.remove(userId);

								// With 16 or more entries, the first enumerated entry is dropped
								// together with its store.
								if (SyncThread.profileImageKeys.size() >= 16) {
									Enumeration keys = SyncThread.profileImageKeys
											.keys();
									oldName = (String) SyncThread.profileImageKeys
											.remove(keys.nextElement());
									RecordStoreHandle.deleteStore(oldName);
								}

								SyncThread.profileImageKeys.put(userId,
										rmsName);
							}
						}
					}

					try {
						synchronized (this) {
							this.wait(30L);
						}
					} catch (InterruptedException ie) {
					}

					if (!imageLoadQueue.isEmpty()) {
						workDone = true;

						String rmsName = (String) imageLoadQueue.lastElement();
						System.out.println("rms_name__to_load");
						System.out.println(rmsName);
						imageLoadQueue.removeElementAt(imageLoadQueue.size() - 1);

						try {
							rs = new RecordStoreHandle();
							rs.setStoreName(rmsName);
							rs.open();

							byte[] data = rs.readBytes();

							if (data != null) {
								// An undecodable image throws IllegalArgumentException, which
								// drops only this item.
								SyncThread.image = Image.createImage(
										data, 0, data.length);
								// The name is split only after a successful decode, so imageUserId
								// and updateRequested are set only together with a valid image.
								TextUtils.splitPipeFields15(rmsName, loadBuffer);
								SyncThread.imageUserId = loadBuffer[1];
								SyncThread.updateRequested = true;
							}
						} catch (IllegalArgumentException iae) {
						} catch (RecordStoreException rse) {
						} finally {
							if (rs != null) {
								try {
									rs.close();
									rs = null;
								} catch (RecordStoreException rse) {
								}
							}
						}
					}

					try {
						synchronized (this) {
							this.wait(30L);
						}
					} catch (InterruptedException ie) {
					}

					if (!deleteQueue.isEmpty()) {
						workDone = true;

						String rmsName = (String) deleteQueue.lastElement();
						deleteQueue.removeElementAt(deleteQueue.size() - 1);
						// Deletion works by name alone, so no handle is opened for this stage.
						RecordStoreHandle.deleteStore(rmsName);
					}
				} catch (IOException ioe) {
				} catch (NumberFormatException nfe) {
				} finally {
					// rs is still non-null here only if a stage's own close threw, and this
					// retries the close.
					if (rs != null) {
						try {
							rs.close();
						} catch (RecordStoreException rse) {
						}
					}
				}
			}
		} finally {
			// Runs even when an unchecked exception escapes, so running reads false once the
			// thread has ended.
			RecordWorker.running = false;
		}
	}
}
