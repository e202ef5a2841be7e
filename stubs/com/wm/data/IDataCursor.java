// Stand-in for the Integration Server's IDataCursor, not the real API. A cursor starts before the
// first pair of its IData and sees what other cursors change.
package com.wm.data;

public interface IDataCursor
{
	/** Moves onto the next pair and says whether there was one. */
	boolean next();

	/** Says whether next() would find a pair. */
	boolean hasMoreData();

	String getKey();

	Object getValue();

	void setValue(Object value);

	/** Adds a pair after the current one and moves onto it. */
	void insertAfter(String key, Object value);

	/** Moves onto the first pair with the key; stays where it was when there is none. */
	boolean first(String key);

	/** Deletes the current pair; the cursor then stands before the pair that followed it. */
	void delete();

	void destroy();
}
