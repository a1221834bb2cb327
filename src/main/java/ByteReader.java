/**
 * A read cursor over one archive entry.
 */
public class ByteReader {

	public byte[] data;

	/**
	 * Offset of the next byte to read in data; it starts at 0 because the constructor leaves it
	 * unset.
	 */
	public int position;

	public int entryIndex;

	public ByteReader(byte[] data, int entryIndex) {
		this.data = data;
		this.entryIndex = entryIndex;
	}
}
