// Stand-in for the Nokia UI API class that handsets provide and no package registry serves:
// wraps a MIDP 2 Graphics so that flipped draws go through Graphics.drawRegion transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// Nokia's drawImage also rotates. Here, any rotation in manipulation is dropped.
				int flip = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
				int transform = flip == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
						: flip == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180
						: flip != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
