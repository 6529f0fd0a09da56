/*
 * A FIFO of BLECommand objects in which every method is synchronized on the instance, so several
 * threads can share one queue. dequeue throws on an empty queue while peek returns null.
 * removeMatching drops commands by address.
 */
package com.garrobex.blelib;

import java.util.LinkedList;
import java.util.Queue;

class CommandQueue {
	private Queue<BLECommand> queue = new LinkedList<BLECommand>();
	
	synchronized boolean enqueue(BLECommand cmd) { return queue.add(cmd); }

	/**
	 * LinkedList.remove() throws NoSuchElementException when the queue is empty, so check size or
	 * peek first.
	 */
	synchronized BLECommand dequeue() { return queue.remove(); } 

	synchronized BLECommand peek() { 
		BLECommand res = null;
		
		try{
			// element() throws on an empty queue; the catch turns that into a null result.
			res = queue.element(); 
		} catch (Exception e) {
				
		}
		return res;
	}
	
	synchronized int size() { return queue.size(); } 

	synchronized void removeMatching( String address ) {		
		if( queue != null && queue.size() > 0 ) {
			Queue<BLECommand> _queue = new LinkedList<BLECommand>(); 
			
			for(BLECommand item : queue ) {
				// contains is a substring test, so "AA:BB" also removes commands addressed to
				// "AA:BB:CC:DD:EE:FF".
				if(!item.getAddress().contains(address)) 
					_queue.add(item);
			}			
			queue.clear();
			// The survivors keep their original order in the new list.
			queue = _queue;
		}
	}
	
}
