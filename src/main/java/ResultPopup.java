import javax.microedition.lcdui.Graphics;

/**
 * The panel shown over a solved board: solved (text 140), and outside the tutorial the score
 * (141) and the time bonus (142).
 */
final class ResultPopup {
	int score;
	int bonus;
	boolean scored;

	ResultPopup(int score, int bonus, boolean scored) {
		this.score = score;
		this.bonus = bonus;
		this.scored = scored;
	}

	final void paint(Graphics g) {
		GameCanvas host = GameCanvas.getInstance();
		// 58 leaves room for the score and bonus lines at 144 and 160; 26 holds only the title at
		// 126.
		int height = this.scored ? 58 : 26;
		g.setClip(0, 0, 240, 299);
		g.setColor(0);
		g.fillRect(40, 120, 160, height);
		g.setColor(0xF7B111);
		g.drawRect(40, 120, 160, height);
		host.setPaintColors(g, 0, 1, 0xF7B111);
		// 17 is HCENTER | TOP, so each line is centred on x 120, the middle of the 240-wide
		// screen.
		host.drawFormattedText(g, host.getText(140), 120, 126, 17);
		if(this.scored) {
			host.setPaintColors(g, 0, 0, 0xF7B111);
			host.drawFormattedText(g, host.getText(141) + " " + this.score, 120, 144, 17);
			host.drawFormattedText(g, host.getText(142) + " " + this.bonus, 120, 160, 17);
		}
	}
}
