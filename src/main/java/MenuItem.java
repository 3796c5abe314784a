import java.util.Vector;

/**
 * A node of the menu tree. A kind 1 item opens its children; its value is its id, so
 * MenuList.navigate can hand back -value.
 */
final class MenuItem {
	int id;
	int kind;
	int value;
	String label;
	MenuItem parent;
	Vector children = new Vector();

	final void addItem(int id, int kind, String label) {
		MenuItem item = new MenuItem();
		item.id = id;
		item.kind = kind;
		// The value starts equal to the id.
		item.value = id;
		item.label = label;
		// The parent link is what lets navigation go back up a level.
		item.parent = this;
		this.children.addElement(item);
	}

	/** The child with the id, null when there is none; ids need only differ among siblings. */
	final MenuItem find(int id) {
		// When siblings share an id, the first one added wins.
		for(int i = 0; i < this.children.size(); i++) {
			MenuItem child = (MenuItem) this.children.elementAt(i);
			if(child.id == id) {
				return child;
			}
		}
		return null;
	}
}
