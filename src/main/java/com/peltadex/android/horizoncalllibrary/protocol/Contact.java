/*
 * Holds a contact's id, name and number, and orders contacts alphabetically by name, ignoring
 * letter case.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class Contact implements Comparable<Contact> {
	
	protected long id = 0;
    protected String name;
    protected String number;

    public Contact(long id, String name, String number) {
    	this.id = id;
        this.name = name;
        this.number = number;
    }

    public long GetId() {
        return id;
    }

    public String GetName() {
        return name;
    }
    
    public String GetNumber() {
        return number;
    }

    @Override
    public String toString() {
        return name;
    }

	@Override
	public int compareTo(Contact compare) {
		// For example, "alice" sorts before "Bob"; a null name on either contact throws
		// NullPointerException.
		return name.compareToIgnoreCase(compare.name);
	}

}
