/*
 * Iterates a SmallSortedMap's entries, first the entry list by index and then the overflow map
 * through an iterator created on first use. position is the index of the last list entry returned
 * and starts at -1. remove is allowed once per next. For a list entry it steps position back one,
 * so the entry shifted into the removed slot comes next.
 */
package garteto;

import java.util.Iterator;

public final class SmallSortedMapIterator implements Iterator 
{
	public int position;
	public boolean canRemove;
	public final SmallSortedMap map;
	public Iterator overflowIterator;
	
	public SmallSortedMapIterator(final SmallSortedMap map) {
		super();
		this.position = -1;
		this.map = map;
	}
	
	/**
	 * Same as the one-argument constructor; the marker is ignored.
	 */
	public SmallSortedMapIterator(final SmallSortedMap map, final ConstructorMarker marker) {
		this(map);
	}
	
	public final Iterator getOverflowIterator() {
		if (this.overflowIterator == null) {
			this.overflowIterator = SmallSortedMap.overflowEntriesOf(this.map).entrySet().iterator();
		}
		return this.overflowIterator;
	}
	
	@Override
	public final boolean hasNext() {
		return this.position + 1 < SmallSortedMap.entryListOf(this.map).size() || (!SmallSortedMap.overflowEntriesOf(this.map).isEmpty() && this.getOverflowIterator().hasNext());
	}
	
	@Override
	public final Object next() {
		this.canRemove = true;
		// Once position passes the end of the list, every later call goes to the overflow
		// iterator.
		if (++this.position < SmallSortedMap.entryListOf(this.map).size()) {
			return SmallSortedMap.entryListOf(this.map).get(this.position);
		}
		return this.getOverflowIterator().next();
	}
	
	@Override
	public final void remove() {
		if (!this.canRemove) {
			throw new IllegalStateException("remove() was called before next()");
		}
		this.canRemove = false;
		SmallSortedMap.ensureMutable(this.map);
		if (this.position < SmallSortedMap.entryListOf(this.map).size()) {
			final int position = this.position;
			this.position = position - 1;
			SmallSortedMap.removeArrayEntry(this.map, position);
			return;
		}
		this.getOverflowIterator().remove();
	}
}
