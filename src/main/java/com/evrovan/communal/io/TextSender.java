package com.evrovan.communal.io;

/**
 * Passes each string straight to the callback's text listener, and does nothing when the callback
 * is null.
 */
public class TextSender{
	
	private com.evrovan.communal.callback.Callback callback;
	
	private boolean enabled = false;;
	
	public TextSender(com.evrovan.communal.callback.Callback callback) {
		
		this.callback = callback;
	}
	
	protected void sendInternal(String data){
		
		if(callback != null){
			callback.textListener.onText(data);
		}
	}
	
	public void send(String data){
		
		sendInternal(data);
	}

	
	
}
