/*
 * Collects short arrays from producer calls and hands them back as one concatenated array,
 * emptying the list.
 */
package IDTech.MSR.uniMag.UniMagTools;

import java.util.ArrayList;
import java.util.List;

final class UniMagBufferWithThreadSafe {
	
	private List<short[]> _listData = null;

	// lock for block the different thread
	private Object _lock = null;

	UniMagBufferWithThreadSafe() {
		_listData = new ArrayList<short[]>();
		_lock = new Object();
	}
	
	
	/**
	 * Copies chunks in insertion order into one array and clears the list, so {1,2} then {3} give
	 * {1,2,3}. Returns null when the total length is 0, which leaves any empty chunks in place.
	 */
	public synchronized short[] get(){
		short[] rtn = null;
		
		synchronized (_lock) {
		int total_length=0;

		for (int i=0; i< _listData.size(); i++){
			total_length+=_listData.get(i).length;
			}

		if (total_length>0){
			rtn = new short[total_length];

			int offset=0;

			for (int i=0; i< _listData.size(); i++){
				System.arraycopy(_listData.get(i), 0, rtn, offset ,  _listData.get(i).length);
				offset+=_listData.get(i).length;
				}

			_listData.clear();
			}
		}

		return rtn;
	}
	
	
	public synchronized void put(short[] datBuffer){
		synchronized (_lock) {
			// Keeps a reference to the caller's array, so later writes to it show up in get.
			_listData.add(datBuffer);
		}
	}
	
	
	public synchronized void clearBuffer(){
		synchronized (_lock) {
			_listData.clear();
		}
	}
}
