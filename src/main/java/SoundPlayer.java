/*
 * Holds one source name and flag byte per sound id and plays them as MIDI through a single Player,
 * so starting one sound stops any other. register must run before play, since play loads the
 * resource bytes through the owner it stores.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {
	Object[] sources;

	byte[] flags;

	int currentIndex = -1;

	Player player;

	GameCanvas owner;

	byte mask;

	public SoundPlayer(byte mask, byte count) {
		this.mask = mask;
		this.sources = new Object[count];
		this.flags = new byte[count];
	}

	public final boolean isCurrent(byte id) {
		if(id == (byte) this.currentIndex) {
			return true;
		}
		return false;
	}

	public final void register(byte id, String source, byte flag, GameCanvas owner) {
		this.owner = owner;
		try {
			this.flags[id] = flag;
			this.sources[id] = source;
		} catch(Exception ex) {}
	}

	public final void play(byte id, int loopCount) {
		try {
			// A sound plays only if every bit of its flag is also set in mask.
			if((this.mask & this.flags[id]) != this.flags[id]) {
				return;
			}
			if(id == -1) {
				return;
			}
			// Ids above 1 all play slot 1.
			if(id > 1) {
				id = 1;
			}
			if(id == this.currentIndex && this.player != null) {
				this.player.stop();
				this.player.setLoopCount(loopCount);
				this.player.start();
				return;
			}
			// stopAll runs before currentIndex is set, because stopping resets it to -1.
			stopAll();
			this.currentIndex = id;
			this.owner.openResource(2 + id);
			String resourceName = (String) this.sources[id];
			byte[] buf = this.owner.readResource(resourceName);
			int bufLen = this.owner.resourceLength(resourceName);
			this.player = Manager.createPlayer(new ByteArrayInputStream(buf, 0, bufLen), "audio/midi");
			this.player.setLoopCount(loopCount);
			this.player.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void stopAll() {
		// Only the first stop call finds a player; the rest return at once.
		for(byte i = 0; i < this.sources.length; i = (byte) (i + 1)) {
			stop(i);
		}
		this.currentIndex = -1;
	}

	public final void stop(byte id) {
		if(id == -1) {
			return;
		}
		try {
			if(this.player == null) {
				return;
			}
			this.player.stop();
			this.player.deallocate();
			this.player.close();
			this.player = null;
			this.currentIndex = -1;
		} catch(Exception ex) {}
	}
}
