import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu {
	public final int handleInput() {
		int action = -1;
		switch (GameCanvas.lastKeyCode) {
		case 4:
			moveUp();
			break;
		case Canvas.DOWN:
			moveDown();
			break;
		}
		switch (GameCanvas.keyCode) {
		case 1:
		case 10:
			// A submenu item returns its separator value as the action instead of moving.
			if (hasSubmenu(cursor)) return separators[cursor];
			else if (getUpTarget(cursor)>=0) { 
				cursor = getUpTarget(cursor); 
				buildVisibleList();
				// After jumping, the cursor advances to the last item of the new group.
				while (isVisible(cursor) && !isEndOfGroup(cursor)) {
					cursor++;
				}
			}
			GameCanvas.keyCode = 0;
			break;
		case 3:
			if (getDownTarget(cursor)>=0) { 
				cursor = getDownTarget(cursor); 
				buildVisibleList();
				while (isVisible(cursor) && !isEndOfGroup(cursor)) {
					cursor++;
				}
			} else {
				// no link below: report 99 to the caller
				return 99;
			}
			GameCanvas.keyCode = 0;
			break;
		}
		return action;
	}

	public final void paint(Graphics g) {
		int f = cursor, l;
		while (!isSkippable(f)) f--;
		l = f;

		int xx = (GameCanvas.screenWidth - GameCanvas.images[1].getWidth()) >> 1;
		int yy = (GameCanvas.screenHeight*3)/4;

		// Wraps the cursor within the visible group by visibleCount; e.g. l=3 and count 4 moves 2
		// to 6.
		while (isVisible(cursor)) {
			cursor--;
			if (cursor<l) cursor+=visibleCount;
		}

		g.drawImage(GameCanvas.images[1], xx, yy, Graphics.LEFT|Graphics.TOP);
		// Each clip shows half of image 2 beside image 1, giving left and right caps.
		g.setClip(xx -1 -(GameCanvas.images[2].getWidth() >> 1), yy, GameCanvas.images[2].getWidth() >> 1, GameCanvas.images[2].getHeight());
		g.drawImage(GameCanvas.images[2], xx - 1 - (GameCanvas.images[2].getWidth() >> 1), yy, Graphics.LEFT|Graphics.TOP);
		g.setClip(xx +1 + GameCanvas.images[1].getWidth(), yy, GameCanvas.images[2].getWidth() >> 1, GameCanvas.images[2].getHeight());
		g.drawImage(GameCanvas.images[2], xx + 1 + GameCanvas.images[1].getWidth() - (GameCanvas.images[2].getWidth() >> 1), yy, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0, 0, 0);
		Font f1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int x = (GameCanvas.images[1].getWidth() - f1.stringWidth(labels[cursor]))>>1;
		g.setFont(f1);
		g.drawString(labels[cursor], xx + x, yy + 1, Graphics.LEFT|Graphics.TOP);
		g.setFont(Font.getDefaultFont());
	}

	public final void handleDirectionKey() {
		switch (GameCanvas.keyCode) {
		case 4:
			moveUp();
			break;
		case Canvas.DOWN:
			moveDown();
			break;
		}
	}

	public final void onEnter() {}

	public final void onPause() {}

	public final void onExit() {}

	/**
	 * Moves to the previous item, wrapping to the group's last item when the group start is
	 * reached; the cursor stays put when no move is possible.
	 */
	public final void moveUp() {
		int s = -itemHeight;
		int i = cursor;
		if (!isSkippable(cursor)) {
			cursor--;
			while (isVisible(cursor)) {
				if (isSkippable(cursor)) {
					cursor = i;
					cursor = visibleIndices[visibleCount-1];
					while (isVisible(cursor)) {
						if (isSkippable(cursor)) {
							cursor = i;
							break;
						}
						cursor--;
					}
					break;
				}
				cursor--;
			}
		} else {
			cursor = visibleIndices[visibleCount-1];
			while (isVisible(cursor)) {
				if (isSkippable(cursor)) {
					cursor = i;
					break;
				}
				cursor--;
			}
		}
	}

	/**
	 * Moves to the next item, wrapping to the group's first item at the end of the group.
	 */
	public final void moveDown() {int s = itemHeight;
		int i = cursor;
		if (!isEndOfGroup(cursor)) {
			cursor++;
			while (isVisible(cursor)) {
				if (isEndOfGroup(cursor)) {
					cursor = visibleIndices[0];
					while (isVisible(cursor)) {
						if (isEndOfGroup(cursor)) {
							cursor = i;
							break;
						}
						cursor++;
					}
					break;
				}
				cursor++;
			}
		} else {
			cursor = visibleIndices[0];
			while (isVisible(cursor)) {
				if (isEndOfGroup(cursor)) {
					cursor = i;
					break;
				}
				cursor++;
			}
		}

	}

	public String[] labels;
	public int[] flags;
	public int[] separators;
	public int[] links;
	public int cursor = 0;
	public int itemHeight;

	public final int getUpTarget(int index) {
		// Links hold two entries per item, up then down, stored one-based so that 0 means none and
		// yields -1.
		return links[(index<<1)+0]-1;
	}

	public final int getDownTarget(int index) {
		return links[(index<<1)+1]-1;
	}

	public int[] visibleIndices;
	public int visibleCount;
	/**
	 * Fills visibleIndices from the cursor to the end of its group; holds at most 10 entries, and
	 * visibleCount ends one above the number filled.
	 */
	public final void buildVisibleList() {
		visibleCount = 1;
		int i= 0;
		int index = cursor;
		while (!isEndOfGroup(index)) {
			visibleIndices[i++] = index;
			visibleCount++;
			index++;
		}
		visibleIndices[i++] = index;
	}

	public final boolean hasSubmenu(int index) {
		return (flags[index]&0x08)!=0;
	}
	
	public final boolean isVisible(int index) {
		return (flags[index]&0x04)!=0;
	}

	public final void setVisible(int index) {
		// Flag bits: 0x02 group start, 0x04 visible, 0x08 submenu, 0x10 group end.
		if (!isVisible(index)) flags[index] |= 0x04;
	}
	
	public final void setHidden(int index) {
		if (isVisible(index)) flags[index] ^= 0x04;
	}

	public final boolean isSkippable(int index) {
		return (flags[index]&0x02)!=0;
	}

	public final boolean isEndOfGroup(int index) {
		return (flags[index]&0x10)!=0;
	}

	public ScrollMenu (GameCanvas parent, int menuRes) {
		ResourceArchive res = new ResourceArchive(menuRes, 0);
		// The menu file gives the item count, then one flags line per item, separators, and two
		// link lines per item.
		int itemsCount = Integer.parseInt(new String(res.readCrLfLine()));
		labels = new String[itemsCount];
		flags = new int[itemsCount];
		separators = new int [itemsCount];
		links = new int [itemsCount<<1];
		for (int i=0; i<itemsCount; i++) flags[i] = 0;
		for (int i=0; i<itemsCount; i++) {
			byte[] str = res.readCrLfLine();
			// flags are written as a sum of values separated by '+'
			int k = 0;
			for (int j=0; j<str.length; j++) {
				if (str[j] == '+') {
					String ws = new String(str, k, j-k);
					k = j + 1;
					flags[i] += Integer.parseInt(ws);
					ws = null;
				}
			}
			String ws = new String(str, k, str.length-k);
			flags[i] += Integer.parseInt(ws);
			ws = null;str = null;
		}
		for (int i=0; i<itemsCount; i++) {
			String str = new String(res.readCrLfLine());
			separators[i] = Integer.valueOf(str);
			str = null;
		}
		for (int i=0; i<itemsCount<<1; i++) {
			String str = new String(res.readCrLfLine());
			links[i] = Integer.valueOf(str);
			str = null;
		}
		visibleIndices = new int[10];
		buildVisibleList();
		res.reset();

		int lineHeight = GameCanvas.lineHeight;
		itemHeight = GameCanvas.charWidth;

		// Labels come from the next resource id.
		res = new ResourceArchive(menuRes+1, 0);

		// a 0xFFFE byte order mark marks UTF-16 labels
		if ((char)( ((char)(res.readByte()&0xff)<<8)+((char)(res.readByte()&0xff)) ) == 0xfffe) {
			itemHeight = 12;
			for (int i=0; i<itemsCount; i++) {
				labels[i] = new String (res.readUtf16Line());
			}
		} else {
			// Without the mark, the two bytes read belong to the first label and are read again.
			res.rewind();
			for (int i=0; i<itemsCount; i++) {
				labels[i] = new String (res.readCrLfLine());
			}
		}
	}

}
