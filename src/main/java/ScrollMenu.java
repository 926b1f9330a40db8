import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollMenu {
	public final int handleInput() {
		int action = -1;
		switch (GameCanvas.repeatKeyCode) {
		case 4:
			movePrevious();
			break;
		case 6:
			moveNext();
			break;
		}
		switch (GameCanvas.keyCode) {
		case 1:
		case 10:
			// An action item returns its action value instead of moving.
			if (isActionItem(cursor)) return actions[cursor];
			else if (getSelectTarget(cursor)>=0) { 
				cursor = getSelectTarget(cursor); 
				buildGroupList();
				// After jumping, the cursor moves past passed-over items of the new group.
				while (isPassedOver(cursor) && !isEndOfGroup(cursor)) {
					cursor++;
				}
			}
			GameCanvas.keyCode = 0;
			break;
		case 3:
			if (getBackTarget(cursor)>=0) { 
				cursor = getBackTarget(cursor); 
				buildGroupList();
				while (isPassedOver(cursor) && !isEndOfGroup(cursor)) {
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
		while (!isGroupStart(f)) f--;
		l = f;

		int xx = (GameCanvas.screenWidth - GameCanvas.images[1].getWidth()) >> 1;
		int yy = (GameCanvas.screenHeight*3)/4;

		// Wraps the cursor within the group by groupSize; e.g. l=3 and count 4 moves 2
		// to 6.
		while (isPassedOver(cursor)) {
			cursor--;
			if (cursor<l) cursor+=groupSize;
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
			movePrevious();
			break;
		case 6:
			moveNext();
			break;
		}
	}

	public final void onEnter() {}

	public final void handleKeyReleased() {}

	public final void onExit() {}

	/**
	 * Moves to the previous item, wrapping to the group's last item when the group start is
	 * reached; the cursor stays put when no move is possible.
	 */
	public final void movePrevious() {
		int i = cursor;
		if (!isGroupStart(cursor)) {
			cursor--;
			while (isPassedOver(cursor)) {
				if (isGroupStart(cursor)) {
					cursor = i;
					cursor = groupItems[groupSize-1];
					while (isPassedOver(cursor)) {
						if (isGroupStart(cursor)) {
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
			cursor = groupItems[groupSize-1];
			while (isPassedOver(cursor)) {
				if (isGroupStart(cursor)) {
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
	public final void moveNext() {
		int i = cursor;
		if (!isEndOfGroup(cursor)) {
			cursor++;
			while (isPassedOver(cursor)) {
				if (isEndOfGroup(cursor)) {
					cursor = groupItems[0];
					while (isPassedOver(cursor)) {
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
			cursor = groupItems[0];
			while (isPassedOver(cursor)) {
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
	public int[] actions;
	public int[] links;
	public int cursor = 0;
	public int itemHeight;

	public final int getSelectTarget(int index) {
		// Links hold two entries per item, select then back, stored one-based so that 0 means none
		// and yields -1.
		return links[(index<<1)+0]-1;
	}

	public final int getBackTarget(int index) {
		return links[(index<<1)+1]-1;
	}

	public int[] groupItems;
	public int groupSize;
	/**
	 * Fills groupItems from the cursor to the end of its group; holds at most 10 entries, and
	 * groupSize is the number filled.
	 */
	public final void buildGroupList() {
		groupSize = 1;
		int i= 0;
		int index = cursor;
		while (!isEndOfGroup(index)) {
			groupItems[i++] = index;
			groupSize++;
			index++;
		}
		groupItems[i++] = index;
	}

	public final boolean isActionItem(int index) {
		return (flags[index]&0x08)!=0;
	}
	
	public final boolean isPassedOver(int index) {
		return (flags[index]&0x04)!=0;
	}

	public final void setPassedOver(int index) {
		// Flag bits: 0x02 group start, 0x04 passed over, 0x08 action item, 0x10 group end.
		if (!isPassedOver(index)) flags[index] |= 0x04;
	}
	
	public final void clearPassedOver(int index) {
		if (isPassedOver(index)) flags[index] ^= 0x04;
	}

	public final boolean isGroupStart(int index) {
		return (flags[index]&0x02)!=0;
	}

	public final boolean isEndOfGroup(int index) {
		return (flags[index]&0x10)!=0;
	}

	public ScrollMenu (GameCanvas parent, int menuRes) {
		ResourceArchive res = new ResourceArchive(menuRes, 0);
		// The menu file gives the item count, then one flags line per item, actions, and two
		// link lines per item.
		int itemsCount = Integer.parseInt(new String(res.readCrLfLine()));
		labels = new String[itemsCount];
		flags = new int[itemsCount];
		actions = new int [itemsCount];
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
			actions[i] = Integer.parseInt(str);
			str = null;
		}
		for (int i=0; i<itemsCount<<1; i++) {
			String str = new String(res.readCrLfLine());
			links[i] = Integer.parseInt(str);
			str = null;
		}
		groupItems = new int[10];
		buildGroupList();
		res.reset();

		itemHeight = GameCanvas.charWidth;

		// Labels come from the next resource id.
		res = new ResourceArchive(menuRes+1, 0);

		// a 0xFFFE byte order mark marks UTF-16 labels
		if (((res.readByte()&0xff)<<8)+(res.readByte()&0xff) == 0xfffe) {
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
