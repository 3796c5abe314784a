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
		item.value = id;
		item.label = label;
		item.parent = this;
		this.children.addElement(item);
	}

	/** Depth first, this item included; null when no item has the id. */
	final MenuItem find(int id) {
		if(this.id == id) {
			return this;
		}
		for(int i = 0; i < this.children.size(); i++) {
			MenuItem found = ((MenuItem) this.children.elementAt(i)).find(id);
			if(found != null) {
				return found;
			}
		}
		return null;
	}
}
