/*
 * Keeps the current BLEConnection objects in a SearchableList that is passed in from outside.
 * addConnection replaces an entry whenever the list's own get(address) finds one, then appends the
 * new connection. findConnection and removeConnection scan by index and compare addresses without
 * regard to case. Additions and replacements are logged through BLEService.gLogger.
 */
package com.garrobex.blelib;

/**
 * Class host a list of Connections
 *
 */
class BLEConnectionList  {

	private SearchableList<BLEConnection> connections;
	
	BLEConnectionList(SearchableList<BLEConnection> _connections) {
		this.connections = _connections; 
	}

	/**
	 * A null connection returns false and leaves the list unchanged; otherwise the result is
	 * whatever add returns.
	 */
	boolean addConnection(BLEConnection connection) {

		boolean res = false;
		
		if(null != connection) {
			String address = connection.getAddress();	
			
			// An old entry for the same address is removed first, so the new connection takes its
			// place instead of sitting beside it.
			if( null != connections.get(address) ) {
				removeConnection(address); 
				BLEService.gLogger.putt("BLEConnectionList. remove [%s]\n", address);
			}
			
			res = connections.add(connection);
			
			BLEService.gLogger.putt("BLEConnectionList.added:%s. Size=%d\n", address, connections.size());
		}
		
		return res;
	}


	BLEConnection getConnection(int i) {
		BLEConnection con = null;
		
		// Guards only against a negative index and an empty list, and returns null in those cases.
		if( i >= 0 && connections.size() > 0) 
			con = connections.get(i);
			
		return con;
	}

	/**
	 * Find a connection in list
	 * @param address MAC address
	 * @return founded connection
	 */
	BLEConnection findConnection(String address) {
		BLEConnection con = null;
		
		// A null or empty address returns null without scanning the list.
		if( null == address ) {
		} else if( address.contentEquals("") ) {
		} else {
			for (int i = 0; i < connections.size(); i++) {
				con = connections.get(i);
				if (address.equalsIgnoreCase(con.getAddress()))
					break;
				// con is reset after each miss, so the method returns the first case-insensitive
				// match, or null when nothing matches.
				con = null;
			}
		}
		
		return con;
	}

	// remove all connections
	void clear() {
		connections.clear();
	}
	
	int size() {
		return connections.size();
	}
	
	/**
	 * Removes only the first matching entry and returns false if no address matches.
	 */
	boolean removeConnection(String address) {
		boolean res = false;
		
		for(int i = 0; i < connections.size(); i++) {
			BLEConnection con = connections.get(i);
			if (address.equalsIgnoreCase(con.getAddress())) {
				res = connections.remove(con);
				break;
			}
		}

		return res;
	}	
}
