/*
 * Hands out ids from 1 upward, reusing freed ids first, in the order they were freed.
 */
package ch.priterex.Server;

import java.util.ArrayList;

public class IndexList {
	private ArrayList<Integer> indizes = new ArrayList<>();
	private int max = 0;
	
	public int getNextIndex() {
		if(!indizes.isEmpty()) {
			int index = indizes.get(0);
			indizes.remove(0);
			return index;
		} else return ++max;
	}

	public void freeIndex(int index) {
		indizes.add(index);
	}
}
