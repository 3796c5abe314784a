/**
 * One entry of GameCanvas.eventQueue: a type (16 repaint, 32 tick, 48 key pressed, 64 key
 * released, 80 quit) and its data.
 */
final class GameEvent {
	int type;
	/**
	 * This may be null; GameDriver queues its quit events with none.
	 */
	Object data;

	GameEvent(int type, Object data) {
		this.type = type;
		this.data = data;
	}
}
