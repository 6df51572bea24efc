package com.evrovan.communal;

import android.content.Context;

import com.evrovan.bluetooth.setting.core.CommandSender;
import com.evrovan.bluetooth.setting.core.ConnectionRouter;
import com.evrovan.bluetooth.setting.core.RangeSender;
import com.evrovan.communal.callback.Callback;

/**
 * Routes a command by index through one shared ConnectionRouter. Indexes 0 to 9 go to a
 * CommandSender that carries the command text and the reply flag, and other indexes go to a
 * RangeSender picked by range.
 */
public class SendDispatcher {

	private ConnectionRouter transmitter;
	
	public SendDispatcher(Callback callback) {

		this.transmitter = new  ConnectionRouter(callback);
	}
	
	private void sendCommand(int mode,Context context,int index,String command,boolean needReply){
		
		CommandSender sender = new CommandSender(context,index);
		
		sender.setTransmitter(transmitter);
		
		sender.setCommand(command);
		
		sender.setNeedReply(needReply);
		
		sender.send();
	}
	
	/**
	 * The mode is set on the shared router before either sender uses it. Range types are 1 for 11
	 * to 100, 2 for 101 to 1000 and 0 for 1001 to 10000. Any other index, such as 10, a negative
	 * value or one above 10000, keeps -1. The range path passes on only the index.
	 */
	public void dispatch(int mode,Context context,int index,String command,boolean needReply){
		
		transmitter.setMode(mode);
		
		if(index >= 0 && index < 10){
		
			sendCommand(mode, context, index, command, needReply);
			
		}else { 
			
			int rangeType = -1;
			
			if(index >= 11 && index <= 100)
				rangeType = 1;
			else if(index >= 101 && index <= 1000)
				rangeType = 2;
			else if(index >= 1001 && index <= 10000)
				rangeType = 0;
			
			RangeSender rangeSender = new RangeSender(context,rangeType);
			
			rangeSender.setTransmitter(transmitter);
			
			rangeSender.send(index);
		}
	}
	
}
