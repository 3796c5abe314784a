/**
 * Something that moves: update carries pos from origin to dest over holdTime, all in 16.16.
 * Setting pos back to origin starts the move again.
 */
class Entity {
	static final class Point {
		int x, y;
	}

	Point pos = new Point();
	Point origin = new Point();
	Point dest = new Point();
	int holdTime;
	boolean finished;

	Entity(int x, int y) {
		setPosition(x, y);
	}

	/** Puts it at a place, with no move left to make. */
	final void setPosition(int x, int y) {
		pos.x = origin.x = dest.x = MathUtil.toFixed(x);
		pos.y = origin.y = dest.y = MathUtil.toFixed(y);
	}

	void update(int timePassed) {
		pos.x = step(pos.x, origin.x, dest.x, timePassed);
		pos.y = step(pos.y, origin.y, dest.y, timePassed);
		finished = pos.x == dest.x && pos.y == dest.y;
	}

	private int step(int at, int from, int to, int timePassed) {
		// A holdTime of zero or less makes every move arrive in one update.
		if(holdTime <= 0) {
			return to;
		}
		// The long keeps the product from overflowing. Example: 10 px (655360) with holdTime 16384
		// and timePassed 1638 gives 65520, about 1 px.
		int next = at + (int) ((long) (to - from) * timePassed / holdTime);
		// Clamping stops an overshoot at dest in either direction.
		return to >= from ? Math.min(next, to) : Math.max(next, to);
	}
}
