/*
 * Queues chunks of 16-bit samples between a producer thread and a consumer thread, guarded by both
 * the object monitor and _lock.
 */
package IDTech.MSR.uniMag;

import java.util.ArrayList;
import java.util.List;

final class UniMagBufferWithThreadSafe {
	private List<short[]> _listData = new ArrayList<short[]>();

	private Object _lock = new Object();

	/**
	 * Concatenates all chunks in arrival order and empties the queue; for example chunks of 3 and
	 * 2 give 5 samples. Returns null when the total length is 0.
	 */
	public synchronized short[] get() {
		synchronized (_lock) {
			short[] buffer = null;
			int len = 0;
			for (int i = 0; i < _listData.size(); ++i) {
				len += _listData.get(i).length;
			}
			if (len > 0) {
				buffer = new short[len];
				len = 0;
				for (int i = 0; i < _listData.size(); ++i) {
					System.arraycopy(_listData.get(i), 0, buffer, len,
							_listData.get(i).length);
					len += _listData.get(i).length;
				}
				_listData.clear();
			}

			return buffer;
		}
	}

	public synchronized void put(short[] buffer) {
		synchronized (_lock) {

			_listData.add(buffer);
		}
	}
	
	public synchronized void clearBuffer() {
		synchronized (_lock) {

			_listData.clear();
		}
	}
}
