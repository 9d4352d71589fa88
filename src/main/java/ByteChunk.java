/** A downloaded picture for RecordWorker to store: its user id, its version and its bytes.
*/
public final class ByteChunk {
	/** User id of the picture */
	public int userId;
	/** Version of the picture */
	public int imageVersion;
	/** Byte buffer */
	public byte[] data;
	/** Initialize empty chunk */
	public ByteChunk() { 
	}
	/** Initialize chunk from a user id, a picture version and the picture's bytes */
	public ByteChunk(int p_userId, int p_imageVersion, byte[] p_data) {
		userId = p_userId;
		imageVersion = p_imageVersion;
		data = p_data;
	}
}
