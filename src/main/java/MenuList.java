/*
 * Draws one level of a menu tree as a column of swaying rows and moves a selection among sibling
 * MenuItem nodes. navigate changes selected and reports what a confirm means, drawList paints
 * every sibling of selected (or only its label in mode 1), drawHeader paints the parent's label,
 * and advanceScroll grows the per-row x offsets that drawList applies. selected must be set before
 * any draw call, since each one reads its parent.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class MenuList {
	/** Drawing mode: 0 draws the whole sibling list, 1 draws only the selected label. */
	int mode;
	/** Whether the list is drawn and reacts to navigation. */
	boolean enabled;
	/** Per-row horizontal offsets in fixed point, animated by advanceScroll. */
	int[] offsets;
	/** Owning game canvas used for text and tile drawing. */
	GameCanvas game;
	/** Counter driving the row offset animation. */
	int scrollTick;
	/** Currently highlighted menu item. */
	MenuItem selected;
	MenuItem spareNode;

	public MenuList(GameCanvas owner) {
		mode = 0;
		selected = null;
		spareNode = new MenuItem();
		enabled = true;
		offsets = null;
		game = owner;
		// Eight offsets, one per visible row slot, indexed by drawList as row minus _firstRow.
		offsets = new int[8];
	}

	/**
	 * Move through sibling entries or confirm the current one.
	 * dir: 1 = move to previous sibling, 0 = next sibling, 2 = confirm selection.
	 */
	final int navigate(int dir) {
		if (!enabled) {
			return 0;
		} else if (selected == null) {
			return 0;
		} else {
			// Moving wraps: from the first sibling dir 1 goes to the last, and from the last dir 0
			// goes to the first.
			if (dir == 1) {
				MenuItem _parent = selected.parent;
				int _idx = _parent.children.indexOf(selected);
				_idx = _idx - 1;
				if (_idx == -1) {
					_idx = _parent.children.size() - 1;
				}
				selected = (MenuItem) _parent.children.elementAt(_idx);
			}

			if (dir == 0) {
				MenuItem _parent = selected.parent;
				int _idx = _parent.children.indexOf(selected);
				_idx = _idx + 1;
				if (_idx == _parent.children.size()) {
					_idx = 0;
				}
				selected = (MenuItem) _parent.children.elementAt(_idx);
			}

			// Confirm: kind -1 steps up to the parent, kind 1 enters the submenu at its first
			// child and returns its value negated, kind -2 returns 0, and any other kind is
			// returned as the action code with selected unchanged.
			if (dir == 2) {
				if (selected.kind == -1) {
					selected = selected.parent;
					return 0;
				} else if (selected.kind == 1) {
					int _val = selected.value;
					selected = (MenuItem) selected.children.elementAt(0);
					return -_val;
				} else if (selected.kind == -2) {
					return 0;
				} else {
					return selected.kind;
				}
			} else {
				return 0;
			}
		}
	}

	final void drawList(Graphics g) {
		if (!enabled) {
			return;
		} else {
			int[] _lineCount;
			int _currentY;
			int _scrollY;
			int _firstRow;
			int _itemIndex;
			_lineCount = new int[20];
			_currentY = 78;
			_scrollY = 0;
			_firstRow = 0;
			// Keeps one row after the selection in view, except for the last sibling. Past 8,
			// earlier rows scroll off: selecting index 9 of 12 gives 11, so _firstRow is 3 and
			// _scrollY is 3 × 27 = 81, as _lineCount stays 0 in this method.
			_itemIndex = this.selected.parent.children.indexOf(this.selected) + 2;
			if (_itemIndex == this.selected.parent.children
					.size() + 1) {
				_itemIndex = _itemIndex - 1;
			}

			if (_itemIndex > 8) {
				_firstRow = _itemIndex - 8;
				_itemIndex = 0;
				while (_itemIndex < _firstRow) {
					_scrollY = _scrollY + (_lineCount[_itemIndex] + 27);
					_itemIndex++;
				}
			}

			_itemIndex = 0;
			// Mode 1 shows only the selected label, centred at (120, 190) with the HCENTER | TOP
			// anchor 17; kind -3 items draw no text.
			if (mode == 1) {
				_itemIndex = this.game.textWidth(this.selected.label);
				int _startIdx = 0;
				int _endIdx = 0;
				if (_itemIndex > 0) {
					do {
						if (_endIdx > 0) {
							break;
						}

						_endIdx = this.selected.label.indexOf(' ', _startIdx);
					} while (_endIdx < 0
							|| _endIdx > 0 ? false : (_startIdx = _endIdx + 1) == _startIdx);
					_endIdx = _itemIndex;
				}

				this.game.setPaintColors(g, 0, 1, 16646401);
				if (this.selected.kind != -3) {
					this.game.drawFormattedText(g, this.selected.label, 120, 190, 17);
				}

				return;
			} else if (mode == 0) {
				boolean _evenRow = false;
				int _offsetX = 0;
				this.game.menuTiles.setClip(0, 73, 240, 78);
				this.game.menuTiles.paint(g, 0, 106, 49);
				this.game.menuTiles.paint(g, 3, 134, 49);
				Enumeration _rowEnum = this.selected.parent.children.elements();
				int _rowH;
				while (_rowEnum.hasMoreElements()) {
					MenuItem _item = (MenuItem) _rowEnum.nextElement();
					// The first row counts as even; even and odd rows use tile pairs 0/3 and 1/4.
					_evenRow = _evenRow ? false : true;
					int _labelWidth = this.game.textWidth(_item.label);
					int _startIdx1 = 0;
					int _endIdx1 = 0;
					if (_labelWidth > 0) {
						while (_endIdx1 <= 0) {
							_endIdx1 = _item.label.indexOf(' ', _startIdx1);
							if (_endIdx1 < 0 || _endIdx1 > 0) {
								_endIdx1 = _labelWidth;
								break;
							}

							_startIdx1 = _endIdx1 + 1;
						}
					}

					// height of the eight visible rows
					_rowH = 0;
					// _lineCount has 20 slots, so _firstRow + 8 must stay within 20, which
					// means at most 20 siblings.
					for (int _row = _firstRow; _row < 8 + _firstRow; _row++) {
						_rowH = _rowH + (_lineCount[_row] + 27);
					}

					g.setClip(0, 78, 240, _rowH);
					// Rows above _firstRow are skipped but still advance _currentY; tiles are
					// painted only for the eight slots, and text further down is cut off by the
					// clip set on g.
					if (_itemIndex - _firstRow >= 0) {
						this.game.menuTiles.setClip(0, 78, 240, 78 + _rowH + 27);
						if (_itemIndex - _firstRow < 8) {
							// The row's sway offset shifts both tile halves, 14 px either side of
							// x 120, and its text.
							_offsetX = MathUtil.toInt(this.offsets[_itemIndex - _firstRow]);
							if (_evenRow) {
								this.game.menuTiles.paint(g, 0, 120 + _offsetX - 14, _currentY - _scrollY);
								this.game.menuTiles.paint(g, 3, 120 + _offsetX + 14, _currentY - _scrollY);
							} else {
								this.game.menuTiles.paint(g, 1, 120 + _offsetX - 14, _currentY - _scrollY);
								this.game.menuTiles.paint(g, 4, 120 + _offsetX + 14, _currentY - _scrollY);
							}
						}

						g.setClip(0, 78, 240, _rowH);
						// The selected row uses the same highlight colours as mode 1.
						if (_item == this.selected) {
							this.game.setPaintColors(g, 0, 1, 16646401);
						} else {
							this.game.setPaintColors(g, 0, 0, 16232721);
						}

						if (_item.kind != -3) {
							if (_lineCount[_itemIndex] == 0) {
								this.game.drawFormattedText(g, _item.label, 120 + _offsetX, _currentY - _scrollY + 2, 17);
							} else {
								this.game.drawFormattedText(g, _item.label.substring(0, _startIdx1), 120 + _offsetX, _currentY - _scrollY + 2, 17);
								_currentY = _currentY + _lineCount[_itemIndex];
								this.game.drawFormattedText(g, _item.label.substring(_startIdx1, _item.label.length()), 120 + _offsetX, _currentY - _scrollY + 2, 17);
							}
						}
					}

					_currentY = _currentY + 27;
					_itemIndex++;
				}

				return;
			} else {
				return;
			}
		}
	}

	/** Draw the parent label as a header. */
	public final void drawHeader(Graphics g) {
		this.game.setPaintColors(g, 0, 0, 16232721);
		this.game.drawFormattedText(g, this.selected.parent.label, 120, 16, 17);
	}

	/** Copy scroll animation state from another menu list. */
	public final void copyStateFrom(MenuList other) {
		// Copies this.offsets.length entries, 8 for every MenuList, so both lists sway in step
		// from here.
		this.scrollTick = other.scrollTick;
		System.arraycopy(other.offsets, 0, this.offsets, 0, this.offsets.length);
	}

	/**
	 * Step the scroll animation state; each row receives an increasing offset increment.
	 */
	public final void advanceScroll() {
		// Each call adds 25 to scrollTick and step × (row + 1) to every row, so row 7 moves eight
		// times as far as row 0, and offsets keep accumulating rather than being reset.
		this.scrollTick += 25;
		int _step = MathUtil.sin(this.scrollTick) / this.offsets.length;
		for (int _row = 0; _row < this.offsets.length; _row++) {
			this.offsets[_row] += _step * (_row + 1);
		}
	}
}
