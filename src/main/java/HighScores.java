/*
 * Keeps a leaderboard of name and score pairs in descending score order, capped at capacity
 * entries, and draws it as a clipped table. addScore grows the two parallel arrays by one slot
 * while below capacity and shifts lower entries down to make room; at capacity the lowest entry
 * falls off the end. read and write move count followed by the name and score pairs through a
 * DataStream in the same order, and fillDefaults seeds an empty table through addScore. setBounds
 * and setColumnOffsets must run before paint, which reads the box, three column offsets and the
 * scroll position.
 */
import javax.microedition.lcdui.Graphics;

public final class HighScores {
	static String leaderDots = ". . . . . . . . . . . . . . . . . . . . . . . . . . . ";

	GameCanvas host;

	int backColor;

	int left;

	int top;

	int width;

	int height;

	int capacity;

	String[] names;

	int[] scores;

	String title;

	/**
	 * Index of the first entry drawn; paint needs scroll plus the visible row count to stay within
	 * the entries.
	 */
	int scroll;

	int count;

	/**
	 * Entry 0 is an absolute x for the rank column, entry 1 is added to left for names, and entry
	 * 2 is added to the right edge for scores.
	 */
	int[] columnOffsets;

	int rowY;

	int visibleCount;

	int index;

	boolean numbered;

	/**
	 * Copies of the arrays from before growth, kept so a rejected score can restore them.
	 */
	String[] oldNames;

	int[] oldScores;

	int yOffset;

	public HighScores(GameCanvas host, int capacity, int reserved, byte numbered) {
		this.backColor = 16232721;
		this.host = host;
		this.capacity = capacity;
		// Any value except -1 turns on the rank column.
		this.numbered = numbered == -1 ? false : true;
	}

	final boolean addScore(String name, int score) {
		// The first entry is stored without any comparison, whatever its score.
		if(this.count == 0) {
			this.names = new String[1];
			this.names[0] = name;
			this.scores = new int[1];
			this.scores[0] = score;
			this.count++;
			return true;
		}
		try {
			if(this.count < this.capacity) {
				this.oldScores = new int[this.count];
				// The copies take scores.length entries into arrays of count slots, so both arrays
				// must hold exactly count entries here.
				System.arraycopy(this.scores, 0, this.oldScores, 0, this.scores.length);
				this.scores = new int[this.oldScores.length + 1];
				System.arraycopy(this.oldScores, 0, this.scores, 0, this.oldScores.length);
				this.oldNames = new String[this.count];
				System.arraycopy(this.names, 0, this.oldNames, 0, this.names.length);
				this.names = new String[this.oldNames.length + 1];
				System.arraycopy(this.oldNames, 0, this.names, 0, this.oldNames.length);
			}
			int insertIndex = 0;
			// The entry goes before the first strictly lower score, so ties land after equal
			// scores; in a grown array the new last slot holds 0 and can also be chosen.
			for(; insertIndex < this.scores.length; insertIndex++) {
				if(score > this.scores[insertIndex]) {
					break;
				}
			}
			// An insert point at or past count means the score beats no held entry, so nothing is
			// added.
			if(insertIndex >= this.count) {
				// The arrays go back to the entries held.
				if(this.count < this.capacity) {
					this.scores = this.oldScores;
					this.names = this.oldNames;
				}
				return false;
			}
			// Shifting from the end downward moves each entry before its slot is overwritten; at
			// capacity the last entry is overwritten and dropped.
			for(int scan = this.scores.length - 1; scan > insertIndex; scan--) {
				this.names[scan] = this.names[scan - 1];
				this.scores[scan] = this.scores[scan - 1];
			}
			this.names[insertIndex] = name;
			this.scores[insertIndex] = score;
			// count grows by one but never past capacity.
			this.count = this.count + 1 > this.capacity ? this.capacity : this.count + 1;
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	final void paint(Graphics g) {
		this.host.setPaintColors(g, 0, 0, this.backColor);
		g.setColor(this.backColor);
		// Anchor 17 is HCENTER with TOP, so both headings centre on x 120; 20 below is TOP with
		// LEFT and 24 is TOP with RIGHT.
		this.host.drawFormattedText(g, this.host.getText(103), 120, 16, 17);
		this.host.drawFormattedText(g, this.title, 120, 78, 17);
		g.setClip(this.left, this.top, this.width, this.height);
		this.yOffset = 0;
		if(this.numbered) {
			this.host.drawFormattedText(g, "#", this.columnOffsets[0], this.top + this.yOffset, 20);
		}
		this.host.drawFormattedText(g, this.host.getText(116), this.left + this.columnOffsets[1], this.top + this.yOffset, 20);
		this.host.drawFormattedText(g, this.host.getText(117), this.left + this.width + this.columnOffsets[2], this.top + this.yOffset, 24);
		// Rows are 16 pixels tall and start under the header row.
		this.yOffset += 16;
		if(this.names == null || this.names.length == 0) {
			this.host.drawFormattedText(g, "----------", this.left + (this.width >> 1), this.top + this.yOffset + 10, 17);
			return;
		}
		// Shows as many whole rows as fit below the header, but no more than the entries; with
		// height 100, 84 pixels remain and 5 rows fit.
		this.visibleCount = (this.height - this.yOffset) / 16 > this.scores.length ? this.scores.length : (this.height - this.yOffset) / 16;
		for(this.index = 0; this.index < this.visibleCount; this.index++) {
			this.host.setPaintColors(g, 0, 0, this.backColor);
			this.rowY = 1 + (this.index * 16);
			if(this.numbered) {
				this.host.drawFormattedText(g, "" + (1 + this.index + this.scroll), this.columnOffsets[0], this.top + this.yOffset + this.rowY, 20);
			}
			// The dots are clipped to the gap between the name and the score, each widened by 5,
			// so they read as leaders.
			int nameW = 5 + this.host.textWidth(this.names[this.index + this.scroll]);
			int scoreW = 5 + this.host.textWidth(Integer.toString(this.scores[this.index + this.scroll]));
			g.setClip(this.left + nameW, this.top, this.width - nameW - scoreW, this.height);
			this.host.drawFormattedText(g, leaderDots, this.left + (this.width / 2), this.top + this.yOffset + this.rowY, 17);
			// Restores the table clip before the name and score are drawn.
			g.setClip(this.left, this.top, this.width, this.height);
			this.host.drawFormattedText(g, this.names[this.index + this.scroll], 5 + this.left + this.columnOffsets[1], this.top + this.yOffset + this.rowY, 20);
			this.host.drawFormattedText(g, Integer.toString(this.scores[this.index + this.scroll]), this.left + this.width + this.columnOffsets[2] - 5, this.top + this.yOffset + this.rowY, 24);
			this.host.setPaintColors(g, 1, 0, this.backColor);
		}
		if(this.visibleCount < this.scores.length) {
			// A scrollbar appears only when entries outnumber rows; with 8 entries and 5 rows
			// there are 4 scroll positions, the knob is 16*5/4 = 20 pixels tall and moves 20 per
			// step, and the track is 80 pixels.
			int knobH = Math.max(3, 16 * this.visibleCount / (this.scores.length - this.visibleCount + 1));
			g.fillRect(this.left + this.width - 5, this.top + this.yOffset + (knobH * this.scroll), 4, knobH);
			g.drawRect(this.left + this.width - 5, this.top + this.yOffset, 4, knobH * (this.scores.length - this.visibleCount + 1));
		}
	}

	final void read(DataStream stream) throws Exception {
		this.count = stream.readInt();
		// A zero count returns before the arrays are touched, so they keep whatever they held.
		if(this.count == 0) {
			return;
		}
		this.names = new String[this.count];
		this.scores = new int[this.count];
		for(int i = 0; i < this.count; i++) {
			this.names[i] = new String(stream.readString().trim());
			try {
				// A failed score read leaves that score at 0 and carries on with the next name.
				this.scores[i] = stream.readInt();
			} catch(Exception ex) {}
		}
	}

	final void fillDefaults() {
		// Builds a run of eight dashes for the bottom entry.
		String placeholder = "";
		for(int i = 0; i < 8; i++) {
			placeholder = new StringBuffer().append(placeholder).append("-").toString();
		}
		// The zero entry goes in first so each later, higher score inserts above it, giving NOVA
		// 2000, BLAZE 1000 and the dashes at 0 when capacity allows three.
		for(int i = 0; i < 3; i++) {
			if(i == 2) {
				addScore("NOVA", 2000);
			} else if(i == 1) {
				addScore("BLAZE", 1000);
			} else {
				addScore(placeholder, 0);
			}
		}
	}

	final void write(DataStream stream) throws Exception {
		// Writes only the first count entries, which read restores in the same order.
		stream.writeInt(this.count);
		for(int i = 0; i < this.count; i++) {
			stream.writeString(this.names[i]);
			stream.writeInt(this.scores[i]);
		}
	}

	final void setColumnOffsets(int[] values) {
		// Copies the values, so later changes to the caller's array do not move the columns.
		this.columnOffsets = new int[values.length];
		System.arraycopy(values, 0, this.columnOffsets, 0, values.length);
	}

	final void setBounds(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
}
