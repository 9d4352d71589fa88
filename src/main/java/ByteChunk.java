/** Sequence of bytes: offset in buffer, number of valid bytes and the buffer itself.
*/
public final class ByteChunk {
	/** Offset in bytebuffer */
	public int offset;
	/** Number of valid bytes in buffer */
	public int length;
	/** Byte buffer */
	public byte[] data;
	/** Initialize empty chunk */
	public ByteChunk() { 
	}
	/** Initialize chunk from existing buffer */
	public ByteChunk(int p_offset, int p_length, byte[] p_data) {
		offset = p_offset;
		length = p_length;
		data = p_data;
	}
}
