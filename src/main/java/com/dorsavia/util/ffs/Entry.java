/*
 * Marks a stored item by path, start offset and length; toString prints the range from start to
 * start+length, dropping the path when it is null (start 100 with length 20 gives "100-120(+20)").
 */
package com.dorsavia.util.ffs;

class Entry {
	public String path;
	long start;
	int length;

	public Entry(String path,long start,int length) {
		this.path = path;
		this.start = start;
		this.length = length;
	}
	@Override
	public String toString() {
		if( path == null )
			return start+"-"+(start+length)+"(+"+length+")";
		return "Entry["+path+"]:"+start+"-"+(start+length)+"("+length+")";
	}
}
