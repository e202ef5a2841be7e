// Stand-in for the Integration Server's IData, not the real API: the pipeline, read and written
// through cursors. com.wm.util.Values is its only implementation here.
package com.wm.data;

public interface IData
{
	IDataCursor getCursor();
}
