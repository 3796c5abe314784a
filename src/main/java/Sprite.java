/*
 * Cuts frames out of a sprite sheet image using a per-frame table of sheet origin, size and
 * optional draw offset. The constructor parses either a full binary header, whose slot mask picks
 * the columns present, or a compact form with a fixed set of columns, into table and slotIndex.
 * paint looks up a row, intersects the frame rectangle with the clip bounds, sets that as the
 * Graphics clip and draws the whole image shifted so only that frame shows. Images added with
 * addImage share the same table and are picked per call by paintFrame.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/**
	 * Slot numbers, used as bit positions in slotMask and as indexes into slotIndex.
	 */
	static int indexSlot = 0;
	static int originXSlot = 1;
	static int originYSlot = 2;
	static int widthSlot = 3;
	static int heightSlot = 4;
	static int offsetXSlot = 5;
	static int offsetYSlot = 6;

	int[][] table;

	byte frame;

	int drawX;

	int drawY;

	int clipLeft = 0;

	int clipRight = 0;

	int clipTop = 0;

	int clipBottom = 0;

	Image[] images;

	int flags;

	short frameCount;

	int drawWidth;

	int drawHeight;

	// Bit mask of the columns present in each frame row.
	int slotMask;

	int columnCount;

	/**
	 * Maps a slot number to its column in table, or -1 when the slot is absent.
	 */
	int[] slotIndex;

	public Sprite(Image source, byte[] data, boolean packed) {
		this.images = null;
		this.frameCount = 0;
		this.clipLeft = 0;
		this.clipRight = 0;
		this.clipTop = 0;
		this.clipBottom = 0;
		this.frame = 0;
		this.slotIndex = new int[32];
		if(packed) {
			loadCompact(source, new ByteArrayInputStream(data, 0, data.length));
			return;
		}
		loadFull(source, new ByteArrayInputStream(data, 0, data.length));
	}

	private void loadFull(Image source, ByteArrayInputStream data) {
		this.images = new Image[1];
		this.images[0] = source;
		this.table = null;
		System.gc();
		try {
			// The leading unsigned short is read and discarded.
			MathUtil.readUnsignedShort(data);
			this.flags = MathUtil.readUnsignedByte(data);
			this.frameCount = (short) MathUtil.readUnsignedShort(data);
			this.slotMask = MathUtil.readInt(data);
			this.columnCount = 0;
			// Columns are numbered in bit order, so a mask with bits 0, 3, 4 and 6 gives those
			// slots columns 0 to 3.
			for(int i = 0; i < 31; i++) {
				if((this.slotMask & (1 << i)) == (1 << i)) {
					this.slotIndex[i] = this.columnCount;
					this.columnCount++;
				} else {
					this.slotIndex[i] = -1;
				}
			}
			// A read failure after this allocation leaves the unread cells at zero; one before it
			// leaves table null.
			this.table = new int[this.frameCount][this.columnCount];
			for(int row = 0; row < this.frameCount; row++) {
				for(int col = 0; col < this.columnCount; col++) {
					// The index column is always a signed byte; with flag bit 0 set the other
					// values are 16 bits, else 8, and offsets are signed while origins and sizes
					// are unsigned.
					if(col == this.slotIndex[indexSlot]) {
						this.table[row][col] = MathUtil.readByte(data);
					} else if((this.flags & 1) == 1) {
						if(col == this.slotIndex[offsetXSlot] || col == this.slotIndex[offsetYSlot]) {
							this.table[row][col] = MathUtil.readShort(data);
						} else {
							this.table[row][col] = MathUtil.readUnsignedShort(data);
						}
					} else {
						if(col == this.slotIndex[offsetXSlot] || col == this.slotIndex[offsetYSlot]) {
							this.table[row][col] = MathUtil.readByte(data);
						} else {
							this.table[row][col] = MathUtil.readUnsignedByte(data);
						}
					}
				}
			}
		} catch(Exception ex) {}
		// Full sprites start clipped to x 0 to 240 and y 0 to 299.
		this.clipLeft = 0;
		this.clipTop = 0;
		this.clipRight = 240;
		this.clipBottom = 299;
	}

	private void loadCompact(Image source, ByteArrayInputStream data) {
		this.images = new Image[1];
		this.images[0] = source;
		this.table = null;
		System.gc();
		try {
			this.frameCount = (short) ((byte) data.read());
			// Mask 30 is bits 1 to 4, giving columns for origin x, origin y, width and height
			// only, each one unsigned byte; no index or offset columns exist.
			this.slotMask = 30;
			this.columnCount = 0;
			for(int i = 0; i < 31; i++) {
				if((this.slotMask & (1 << i)) == (1 << i)) {
					this.slotIndex[i] = this.columnCount;
					this.columnCount++;
				} else {
					this.slotIndex[i] = -1;
				}
			}
			this.table = new int[this.frameCount][this.columnCount];
			for(int row = 0; row < this.frameCount; row++) {
				for(int col = 0; col < this.columnCount; col++) {
					this.table[row][col] = MathUtil.readUnsignedByte(data);
				}
			}
		} catch(Exception ex) {}
	}

	/**
	 * right and bottom are edge coordinates, not sizes. A compact sprite keeps all four at 0 until
	 * this is called, and with that empty area paint returns false for every frame.
	 */
	public final void setClip(int left, int top, int right, int bottom) {
		this.clipLeft = left;
		this.clipRight = right;
		this.clipTop = top;
		this.clipBottom = bottom;
	}

	public final void addImage(Image next) {
		if(next == null) {
			return;
		}
		// Appends the image at the next image number that paintFrame can select.
		Image[] buf = new Image[this.images.length + 1];
		System.arraycopy(this.images, 0, buf, 0, this.images.length);
		buf[buf.length - 1] = next;
		this.images = new Image[buf.length];
		System.arraycopy(buf, 0, this.images, 0, buf.length);
		System.gc();
	}

	public final boolean paintFrame(Graphics g, int index, int x, int y, byte frame) {
		this.frame = frame;
		// An out-of-range image number falls back to image 0.
		if(this.frame < 0 || this.frame > this.images.length - 1) {
			this.frame = 0;
		}
		return paint(g, index, x, y);
	}

	public final boolean paint(Graphics g, int index, int x, int y) {
		if(index > this.frameCount - 1 || index < 0) {
			return false;
		}
		this.drawWidth = this.table[index][this.slotIndex[widthSlot]];
		this.drawHeight = this.table[index][this.slotIndex[heightSlot]];
		// The offset moves the frame only when both offset columns exist.
		if(this.slotIndex[offsetXSlot] > -1 && this.slotIndex[offsetYSlot] > -1) {
			x += this.table[index][this.slotIndex[offsetXSlot]];
			y += this.table[index][this.slotIndex[offsetYSlot]];
		}
		this.drawX = x;
		this.drawY = y;
		// The frame rectangle is trimmed against each clip edge; a frame at x -4 with width 16 and
		// clipLeft 0 keeps 12 pixels starting at 0.
		if(this.drawX < this.clipLeft) {
			this.drawWidth -= this.clipLeft - this.drawX;
			this.drawX = this.clipLeft;
		}
		if(this.drawY < this.clipTop) {
			this.drawHeight -= this.clipTop - this.drawY;
			this.drawY = this.clipTop;
		}
		if(this.drawX + this.drawWidth > this.clipRight) {
			this.drawWidth -= this.drawX + this.drawWidth - this.clipRight;
		}
		if(this.drawY + this.drawHeight > this.clipBottom) {
			this.drawHeight -= this.drawY + this.drawHeight - this.clipBottom;
		}
		if(this.drawWidth <= 0 || this.drawHeight <= 0) {
			return false;
		}
		g.setClip(this.drawX, this.drawY, this.drawWidth, this.drawHeight);
		// Drawing the sheet at the draw point minus the frame's sheet origin, anchored TOP and
		// LEFT, puts that frame under the clip; origin (32, 0) drawn at (100, 50) places the sheet
		// at (68, 50). The Graphics clip is left set to the frame.
		g.drawImage(this.images[this.frame], x - this.table[index][this.slotIndex[originXSlot]], y - this.table[index][this.slotIndex[originYSlot]], 0x14);
		return true;
	}

	public final int getHeight(int index) {
		return this.table[index][this.slotIndex[heightSlot]];
	}

	public final int getWidthOffset(int index, boolean lessOffset) {
		if(!lessOffset) {
			return this.table[index][this.slotIndex[widthSlot]];
		}
		// With lessOffset the width shrinks by the size of the x offset whatever its sign, so this
		// needs the offset column.
		return this.table[index][this.slotIndex[widthSlot]] - Math.abs(this.table[index][this.slotIndex[offsetXSlot]]);
	}

	public final int getWidth(int index) {
		return this.table[index][this.slotIndex[widthSlot]];
	}
}
