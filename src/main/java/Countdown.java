import javax.microedition.lcdui.Graphics;

/**
 * The animated icon of a piece kind, drawn with functionTiles: frames 0-3 rotate, 4-7 flip, 8-11
 * both, 12-15 the ring of a special piece (drawn over the move), 16-19 fixed. moveTo glides to a
 * place, setPosition jumps there.
 */
final class Countdown extends Entity {
	boolean active = true;
	int kind;
	int phase;
	int timer;

	Countdown() {
		super(0, 0);
		// A move started by moveTo lasts 16384 units of timePassed, while setPosition arrives at
		// once.
		this.holdTime = 16384;
	}

	final void moveTo(int x, int y) {
		origin.x = pos.x;
		origin.y = pos.y;
		dest.x = MathUtil.toFixed(x);
		dest.y = MathUtil.toFixed(y);
	}

	final void setActive(boolean active) {
		this.active = active;
	}

	final void setKind(int kind) {
		this.kind = kind;
		this.phase = 0;
	}

	final void setType(int kind) {
		setKind(kind);
	}

	final void update(int timePassed) {
		super.update(timePassed);
		this.timer -= timePassed;
		if(this.timer <= 0) {
			// The phase picks one of the four frames in a group and wraps from 3 back to 0.
			this.phase = (this.phase + 1) & 3;
			// Any time left over past zero is dropped, so each frame shows for at least 8000
			// units.
			this.timer = 8000;
		}
	}

	final void paint(Graphics g) {
		// Only kinds 1 to 7 have an icon; any other kind draws nothing.
		if(!this.active || this.kind < 1 || this.kind > 7) {
			return;
		}
		Sprite tiles = GameCanvas.getInstance().functionTiles;
		int x = MathUtil.toInt(pos.x);
		int y = MathUtil.toInt(pos.y);
		int first = 16;
		if(this.kind == 2 || this.kind == 5) {
			first = 0;
		} else if(this.kind == 3 || this.kind == 6) {
			first = 4;
		} else if(this.kind == 1 || this.kind == 4) {
			first = 8;
		}
		tiles.paintFrame(g, first + this.phase, x, y, (byte) 0);
		// Kinds 4 to 6 are special, and their ring is drawn after the move frame so it lies on
		// top.
		if(this.kind >= 4 && this.kind <= 6) {
			tiles.paintFrame(g, 12 + this.phase, x, y, (byte) 0);
		}
	}
}
