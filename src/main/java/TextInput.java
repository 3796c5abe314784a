/*
 * Runs a small text field fed by phone keypad codes, with multi-tap on the digit keys and a
 * scrolling, clipped one-line box. handleKey edits text and cursor and restarts a timeout, update
 * counts that timeout down to commit a pending tap and to repeat held delete or arrow keys, and
 * paint draws the box, text and blinking cursor glyph. The mode flags and focusId are static, so
 * every instance shares one input mode, and only the instance whose myId equals focusId reacts to
 * keys and updates or shows a cursor. setup clears the field and sets its length, width, fixed
 * mode and cursor glyph.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput {
  /**
   * Taken from instanceCount in construction order, so the first field gets 0, which matches the
   * initial focusId.
   */
  int myId;
  /**
   * True while the last digit tap can still be cycled by pressing the same key again.
   */
  boolean keyPending;
  int timeLeft;
  int repeatTimeout;
  byte fixedMode;
  int lastPressed;
  static int instanceCount;
  /**
   * Position in the pressed key's keyMap row of the character being typed.
   */
  int tapIndex;
  int maxLength;
  int visibleWidth;
  int padding;
  int textWidth;
  int cursor;
  /**
   * Pixel width of the text before the cursor; textWidth is the whole text, and updateMetrics
   * refreshes both.
   */
  int cursorX;
  int labelWidth;
  /**
   * Counts elapsed time for the cursor blink, wrapping at 30000.
   */
  int idleTicks;
  // Glyph drawn at the cursor position.
  String label;
  String text;
  GameCanvas host;
  // Key held for auto-repeat once the repeat timeout runs out.
  int lastKey;

  /**
   * 0 is lowercase, 1 uppercase and 2 digits, shared by all fields.
   */
  static byte inputMode;
  static boolean uppercase;
  static boolean numericMode;

  static int focusId;

  // Multi-tap characters for the keys 0 to 9.
  static final char[][] keyMap;
  static {
    uppercase = false;
    inputMode = 0;
    numericMode = false;
    instanceCount = 0;
    focusId = 0;
    keyMap = new char[][] { { ' ', '0' }, { '.', ',', '-', '1' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' }, { 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' } };
  }

  public TextInput(GameCanvas host) {
    this.myId = 0;
    this.timeLeft = 0;
    this.repeatTimeout = 50000;
    this.lastPressed = 0;
    this.tapIndex = 0;
    this.lastKey = 0;
    this.maxLength = 8;
    this.visibleWidth = 50;
    this.padding = 2;
    this.textWidth = 0;
    this.cursor = 0;
    this.cursorX = 0;
    this.labelWidth = 0;
    this.idleTicks = 0;
    this.fixedMode = -1;
    this.text = "";
    this.label = "_";
    this.host = host;
    this.myId = instanceCount;
    instanceCount = instanceCount + 1;
    this.labelWidth = this.host.textWidth(this.label);
  }

  /**
   * Removes the character before the cursor without refreshing widths, so callers run
   * updateMetrics afterwards.
   */
  private void deleteChar() {
    if (this.text.length() <= 0 || this.cursor <= 0) {
      return;
    }
    this.text = new StringBuffer().append(this.text.substring(0, this.cursor - 1)).append(this.text.substring(this.cursor, this.text.length())).toString();
    this.cursor = this.cursor - 1;
  }

  final void paint(Graphics g, int x, int y, int anchor) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int textX = this.padding;
    int cursorDrawX = this.padding;
    int rectX = x;
    int rectY = y;
    int textY = y;
    // The box is 13 pixels high: a TOP anchor puts its top at y, BOTTOM puts its bottom at y, and
    // VCENTER centres it on y.
    if ((anchor & 16) == 16) {
      textY = textY + 6;
      anchor = anchor | 2;
    } else if ((anchor & 32) == 32) {
      textY = textY - 7;
      anchor = anchor | 2;
      rectY = rectY - 13;
    } else if ((anchor & 2) == 2) {
      rectY = rectY - 6;
    }
    // With a LEFT anchor the box starts at x, and once the cursor passes the visible width the
    // text shifts left to hold it at the right edge: visibleWidth 50, labelWidth 6 and cursorX 60
    // put the text at x minus 16 and the cursor at x plus 44, each plus padding.
    if ((anchor & 4) == 4) {
      if (this.cursorX > this.visibleWidth - this.labelWidth) {
        textX = textX + (x + this.visibleWidth - this.labelWidth - this.cursorX);
        cursorDrawX = cursorDrawX + (x + this.visibleWidth - this.labelWidth);
      } else {
        textX = textX + x;
        cursorDrawX = cursorDrawX + (x + this.cursorX);
      }
    } else if ((anchor & 8) == 8) {
      textX = textX + (x + this.textWidth - this.cursorX - this.labelWidth);
      cursorDrawX = cursorDrawX + x;
      rectX = rectX - this.visibleWidth;
    } else if ((anchor & 1) == 1) {
      if (this.textWidth > this.visibleWidth - this.labelWidth) {
        // Long text scrolls so the cursor stays centred; with textWidth 80, visibleWidth 50 and
        // cursorX 80, textX is x plus 40 plus 25 minus 80 minus labelWidth.
        textX = textX + (x + (this.textWidth >> 1) + (this.visibleWidth >> 1) - this.cursorX - this.labelWidth);
        cursorDrawX = cursorDrawX + (x + ((this.visibleWidth - this.labelWidth) >> 1));
      } else {
        textX = textX + x;
        cursorDrawX = cursorDrawX + ((x - (this.textWidth >> 1) + this.cursorX) + (this.labelWidth >> 1));
      }
      rectX = rectX - (this.visibleWidth >> 1);
    }
    // The box is visibleWidth plus padding on both sides, which after setup is the container
    // width.
    g.setClip(rectX, rectY, this.visibleWidth + (this.padding << 1), 13);
    g.setColor(268435454);
    g.fillRect(rectX, rectY, this.visibleWidth + (this.padding << 1), 13);
    this.host.setPaintColors(g, 0, 0, 16232721);
    int fHeight = this.host.fonts[this.host.fontIndex].getHeight();
    // Only the focused field scrolls; others draw their text from the box's left padding.
    if (focusId == this.myId) {
      this.host.drawFormattedText(g, this.text, textX, textY - fHeight + 3, anchor);
    } else {
      this.host.drawFormattedText(g, this.text, x + this.padding, textY - fHeight + 3, anchor);
    }
    // The cursor shows for the first 12000 of each 30000 blink period.
    if (this.idleTicks < 12000 && focusId == this.myId) {
      this.host.drawFormattedText(g, this.label, cursorDrawX, textY - fHeight + 3, anchor);
    }
    // Restores the caller's clip.
    g.setClip(clipX, clipY, clipW, clipH);
  }

  final void handleKey(int keyCode) {
    if (focusId != this.myId) {
      return;
    }
    // Codes 48 to 57 are the characters '0' to '9'; 42 or -8 deletes, 35 steps the shared mode, -2
    // moves the cursor back and -5 forward within the text.
    if (keyCode == 42 || keyCode == -8) {
      deleteChar();
    } else if (keyCode == 35) {
      setInputMode((byte) (inputMode + 1));
    } else if (keyCode != -2 || this.cursor <= 0) {
      if (keyCode != -5 || this.cursor >= this.maxLength || this.cursor >= this.text.length()) {
        if ((this.fixedMode != 0 && this.fixedMode != 1) || keyCode <= 47 || keyCode >= 50) {
          if (keyCode > 47 && keyCode < 58) {
            if (this.keyPending) {
              // In digit mode each press is a new character; otherwise the same key steps through
              // its row. Mode -1 cycles the whole row including the digit, while other modes skip
              // the last entry, so key 2 gives a, b, c, a.
              if (this.lastPressed == keyCode && inputMode != 2) {
                this.tapIndex = this.tapIndex + 1;
                if (inputMode == -1) {
                  if (this.tapIndex == keyMap[keyCode - 48].length) {
                    this.tapIndex = 0;
                  }
                } else if (this.tapIndex == keyMap[keyCode - 48].length - 1) {
                  this.tapIndex = 0;
                }
                // The pending character is removed so the next one takes its place.
                if (this.text.length() <= this.maxLength) {
                  deleteChar();
                }
              } else {
                // A different key starts its row at the first character.
                this.tapIndex = 0;
              }
            }
            // A full field ignores new characters and leaves no tap pending, though a repeat tap
            // can still replace the last one it typed.
            this.keyPending = this.text.length() < this.maxLength;
            if (this.text.length() < this.maxLength) {
              char inserted;
              // Digit mode inserts the key's own character, '0' to '9'.
              if (numericMode) {
                inserted = (char) keyCode;
              } else if (uppercase && keyMap[keyCode - 48][this.tapIndex] >= 97 && keyMap[keyCode - 48][this.tapIndex] <= 122) {
                // Subtracting 32 turns a lowercase ASCII letter into its capital.
                inserted = (char) (keyMap[keyCode - 48][this.tapIndex] - 32);
              } else {
                inserted = keyMap[keyCode - 48][this.tapIndex];
              }
              this.text = new StringBuffer().append(this.text.substring(0, this.cursor)).append(inserted).append(this.text.substring(this.cursor, this.text.length())).toString();
              this.cursor = this.cursor + 1;
            }
          }
        } else {
          // Fixed modes 0 and 1 ignore the keys 0 and 1 entirely.
          return;
        }
      } else {
        this.cursor = this.cursor + 1;
      }
    } else {
      this.cursor = this.cursor - 1;
    }
    // Every key that reaches here restarts the timeout, including keys that changed nothing.
    this.timeLeft = this.repeatTimeout;
    this.lastPressed = keyCode;
    this.lastKey = keyCode;
    updateMetrics();
  }

  final void releaseKey() {
    if (focusId != this.myId) {
      return;
    }
    this.lastKey = 0;
  }

  private void clearText() {
    this.text = "";
    this.cursor = 0;
    updateMetrics();
  }

  private void updateMetrics() {
    // Widths come from the host's current font and its spacing value.
    this.cursorX = this.host.fonts[this.host.fontIndex].stringWidth(this.text.substring(0, this.cursor), this.host.fontSpacing[this.host.fontIndex][1]);
    this.textWidth = this.host.fonts[this.host.fontIndex].stringWidth(this.text, this.host.fontSpacing[this.host.fontIndex][1]);
  }

  final void moveCursorToEnd() {
    this.cursor = this.text.length();
    updateMetrics();
  }

  final void setInputMode(byte mode) {
    // The shared mode cycles through 0, 1 and 2, and a fixed mode other than -1 overrides the
    // request; mode -1 changes neither flag.
    inputMode = (byte) (mode % 3);
    if (this.fixedMode != -1) {
      inputMode = this.fixedMode;
    }
    if (inputMode == 0) {
      uppercase = false;
      numericMode = false;
    }
    if (inputMode == 1) {
      uppercase = true;
      numericMode = false;
    }
    if (inputMode == 2) {
      uppercase = false;
      numericMode = true;
    }
  }

  public final void setup(int maxLength, int containerWidth, byte inputMode, String label) {
    clearText();
    this.maxLength = maxLength;
    this.visibleWidth = containerWidth - (this.padding << 1);
    // The fixed mode reaches the shared flags only on the next setInputMode call.
    this.fixedMode = inputMode;
    this.label = label;
    this.labelWidth = this.host.textWidth(this.label);
  }

  final void update(int elapsed) {
    if (focusId != this.myId) {
      return;
    }
    this.idleTicks += elapsed;
    if (this.idleTicks >= 30000) {
      this.idleTicks = 0;
    }
    // timeLeft can drop below zero for one update and is set to 0 on the next, so with 100 left
    // and 60 per update the tap is committed on the third update, not the second.
    if (this.timeLeft > 0) {
      this.timeLeft -= elapsed;
    } else {
      this.timeLeft = 0;
    }
    // Once the timeout runs out the pending tap is committed, and a held delete or arrow key
    // repeats each update until releaseKey.
    if (this.timeLeft == 0) {
      if (this.keyPending) {
        this.keyPending = false;
        this.tapIndex = 0;
      }
      if (this.lastKey == -8 || this.lastKey == 42) {
        deleteChar();
        updateMetrics();
      }
      if (this.lastKey == -2) {
        if (this.cursor > 0) {
          this.cursor--;
          updateMetrics();
        }
      }
      if (this.lastKey == -5) {
        if (this.cursor < this.maxLength && this.cursor < this.text.length()) {
          this.cursor++;
          updateMetrics();
        }
      }
    }
  }
}
