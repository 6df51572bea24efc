package com.evrovan.bluetooth.setting.core;

import com.evrovan.communal.listener.DataListener;

class RouterListener implements DataListener {

	final ConnectionRouter router;

	RouterListener(ConnectionRouter router) {
		this.router = router;
	}

	@Override
	public void onData(String address, String data) {

		// Both modes behave the same: a line ending is appended and the data goes to the target's
		// dataListener. Data is dropped when the target is null or the mode is unknown, and a null
		// data becomes the text "null".
		switch (this.router.mode) {
			case 0:
				if (this.router.target == null)
					return;
				this.router.target.dataListener.onData(address, String
						.valueOf(data) + "\r\n");
				break;
			case 1:
				if (this.router.target == null)
					return;
				this.router.target.dataListener.onData(address, String
						.valueOf(data) + "\r\n");
				break;
		}
	}

}
