import javax.microedition.lcdui.Image;

/**
 * A set of images loaded from consecutive archive entries, starting at entry {@code resourceId}.
 */
public class SpriteSheet {

	public Image[] images;

	/** First archive entry of the set; a palette swap re-reads the entries from here. */
	public int resourceId;

	/**
	 * All count slots start null.
	 */
	public SpriteSheet(int count) {
		images = new Image[count];
	}
}
