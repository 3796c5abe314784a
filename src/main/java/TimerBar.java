/*
 * Draws a HUD panel inside a fixed 69 by 27 clip at (85, 9) holding a Countdown meter, a level
 * image with a label, and a line that shortens as elapsed time grows. visible shows the full
 * panel, enabled alone shows only the meter moved right, and with both false paint and tick do
 * nothing. init creates the meter and must run before paint, tick, setTrack or setVisibility.
 */
import javax.microedition.lcdui.Graphics;

public final class TimerBar {
	Countdown meter;
	int countdown;
	boolean visible;
	int elapsedWidth;
	boolean enabled;
	String label;

	public TimerBar() {
		this.countdown = 0;
		this.elapsedWidth = 0;
		this.label = "";
		this.meter = null;
		this.visible = true;
		this.enabled = true;
	}

	public final void paint(Graphics g) {
		if(!this.visible && !this.enabled) {
			return;
		}
		GameCanvas host = GameCanvas.getInstance();
		g.setClip(85, 9, 69, 27);
		host.functionTiles.setClip(0, 0, 240, 299);
		this.meter.paint(g);
		if(!this.visible && this.enabled) {
			g.setClip(0, 0, 240, 299);
			return;
		}
		g.setClip(85, 9, 69, 27);
		g.drawImage(host.hudLevelImage, 137, 13, 17);
		host.setPaintColors(g, 0, 0, 16232721);
		host.drawFormattedText(g, this.label, 137, 12, 17);
		if(this.elapsedWidth <= 67) {
			g.setColor(16777214);
			g.drawLine(86, 34, 153 - this.elapsedWidth, 34);
		}
	}

	public final void init(GameCanvas host) {
		this.meter = new Countdown();
		this.meter.setPosition(102, 22);
		this.countdown = 5500;
	}

	public final void setTrack(Actor piece) {
		if(piece == null) {
			this.meter.setActive(false);
			return;
		}
		this.meter.setActive(true);
		this.meter.setKind(piece.getKind());
	}

	public final void setVisibility(boolean showTimer, boolean showCountdown) {
		this.visible = showTimer;
		this.enabled = showCountdown;
		if(this.visible) {
			this.meter.moveTo(102, 22);
		} else {
			if(!this.enabled) {
				return;
			}
			this.meter.moveTo(119, 22);
		}
	}

	public final void setLabel(String text) {
		this.label = text;
	}

	public final void setElapsed(long value) {
		// Maps 0 to 180000 onto 0 to 67 pixels; 90000 gives 33, and above 67 paint drops the line.
		this.elapsedWidth = ((int) value * 67) / 180000;
	}

	public final void tick(int delta) {
		if(!this.visible && !this.enabled) {
			return;
		}
		this.meter.update(delta);
		if(!this.visible && this.enabled) {
			return;
		}
		this.countdown -= delta;
		// countdown wraps back to 5500 and is not read elsewhere in this class.
		if(this.countdown <= 0) {
			this.countdown = 5500;
		}
	}
}
