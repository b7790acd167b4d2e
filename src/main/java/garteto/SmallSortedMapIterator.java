package garteto;

import java.util.Iterator;
import java.util.Map;

/**
 * Returns the array entries in order first, then the entries of the overflow map.
 */
public final class SmallSortedMapIterator implements Iterator 
{
	public int position;
	public boolean canRemove;
	public final ArrayBackedSortedMap map;
	public Iterator overflowIterator;
	
	public SmallSortedMapIterator(final ArrayBackedSortedMap map) {
		super();
		// Starts at -1 so the first next() reads index 0.
		this.position = -1;
		this.map = map;
	}
	
	public SmallSortedMapIterator(final ArrayBackedSortedMap map2, final ConstructorMarker marker) {
		this(map2);
	}
	
	public final Iterator getOverflowIterator() {
		// Created once and reused, so remove() acts on the same iterator whose next() returned the
		// entry.
		if (this.overflowIterator == null) {
			this.overflowIterator = ArrayBackedSortedMap.getOverflowEntries(this.map).entrySet().iterator();
		}
		return this.overflowIterator;
	}
	
	@Override
	public final boolean hasNext() {
		return this.position + 1 < ArrayBackedSortedMap.getEntryList(this.map).size() || (!ArrayBackedSortedMap.getOverflowEntries(this.map).isEmpty() && this.getOverflowIterator().hasNext());
	}
	
	@Override
	public final Object next() {
		this.canRemove = true;
		// position keeps rising past the array size, and every later call reads from overflow.
		if (++this.position < ArrayBackedSortedMap.getEntryList(this.map).size()) {
			return (Map.Entry) ArrayBackedSortedMap.getEntryList(this.map).get(this.position);
		}
		return (Map.Entry) this.getOverflowIterator().next();
	}
	
	@Override
	public final void remove() {
		if (!this.canRemove) {
			throw new IllegalStateException("remove() was called before next()");
		}
		this.canRemove = false;
		ArrayBackedSortedMap.checkMutable(this.map);
		if (this.position < ArrayBackedSortedMap.getEntryList(this.map).size()) {
			final ArrayBackedSortedMap map = this.map;
			final int position = this.position;
			// Steps back one, because removal shifts the next entry into the removed slot.
			this.position = position - 1;
			ArrayBackedSortedMap.removeArrayEntryAt(map, position);
			return;
		}
		this.getOverflowIterator().remove();
	}
}
