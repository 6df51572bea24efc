package com.evrovan.usb.suspension;

import android.view.View;

/**
 * A tap on the floating button (not the end of a drag) sends the service's command over USB.
 */
class ButtonClickListener implements View.OnClickListener {
	final FloatWindowService service;

	ButtonClickListener(FloatWindowService service) {
		this.service = service;
	}

	@Override
	public void onClick(View view) {
		if (!service.dragged) service.sendA();
	}
}
