import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: the glyphs are frames of a Sprite, and the .fff file lists their characters in
 * frame order as one UTF string. A second image is the same sheet in another colour.
 */
final class FontSheet {
	byte flags;
	Sprite glyphs;
	String chars;

	FontSheet(byte flags) {
		this.flags = flags;
	}

	/** Reads from the package that is open, package 1 for the fonts. */
	final void load(String png, String fss, String fff, GameCanvas host) throws Exception {
		this.glyphs = host.loadTileSet(png, fss);
		// The n-th character of chars belongs to glyph frame n.
		this.chars = new DataInputStream(new ByteArrayInputStream(host.readResource(fff))).readUTF();
	}

	final void addImage(Image image) {
		this.glyphs.addImage(image);
	}

	final int getHeight() {
		return this.glyphs.getHeight(0);
	}

	final int stringWidth(String text, int spacing) {
		int width = 0;
		for(int i = 0; i < text.length(); i++) {
			// indexOf gives -1 for a character with no glyph, and advance measures it with frame
			// 0.
			width += advance(this.chars.indexOf(text.charAt(i)), spacing);
		}
		return width;
	}

	/** A glyph's width and the spacing; a character with no glyph takes the first one's width. */
	private int advance(int frame, int spacing) {
		return this.glyphs.getWidth(frame < 0 ? 0 : frame) + spacing;
	}

	/**
	 * Anchors: LEFT, HCENTER or RIGHT with TOP or BOTTOM, and 2 for a vertical centre where
	 * neither TOP nor BOTTOM is given; with either of them, 2 leaves y at the top, as TextInput
	 * places its text. The caller's clip stays in force and is given back as it was.
	 */
	final void drawString(Graphics g, String text, int x, int y, int anchor, int spacing, int colorIndex) {
		if((anchor & Graphics.HCENTER) != 0) {
			// Halving puts the middle of the measured width at x.
			x -= stringWidth(text, spacing) >> 1;
		} else if((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(text, spacing);
		}
		if((anchor & Graphics.BOTTOM) != 0 && (anchor & 2) == 0) {
			y -= getHeight();
		} else if((anchor & 2) != 0 && (anchor & (Graphics.TOP | Graphics.BOTTOM)) == 0) {
			y -= getHeight() >> 1;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The glyphs are clipped to the caller's clip, given here by its corners and not by its
		// width and height.
		this.glyphs.setClip(clipX, clipY, clipX + clipW, clipY + clipH);
		for(int i = 0; i < text.length(); i++) {
			int frame = this.chars.indexOf(text.charAt(i));
			// A character with no glyph draws nothing but still takes its space, so the drawn
			// width matches stringWidth.
			if(frame >= 0) {
				this.glyphs.paintFrame(g, frame, x, y, (byte) colorIndex);
			}
			x += advance(frame, spacing);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
