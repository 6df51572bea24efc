package com.evrovan.communal;

/**
 * Takes input one token at a time and strips out brace blocks. Tokens between "{" and "}" are
 * buffered, while tokens outside a block pass through unchanged.
 */
public class FrameParser {

	private boolean inBlock = true;
	
	private String buffer = "";

	private LineListener listener;
	
	public String filter(String data){

		if(data.equals("{")){
		
			inBlock = false;
			
			return "";

		}else if(data.equals("}")){
		 	
			inBlock = true;
			
			if(listener != null){
				
				try {
					
					// For example, "/a/b" splits into "", "a" and "b", which gives onLine("a",
					// "b"); a buffer with fewer parts throws, and that frame is dropped.
					String[] frames = buffer.split("/");
					
					listener.onLine(frames[1], frames[2]);
					
				} catch (Exception e) {
					
				}
			}
			
			buffer = "";
		
			return "";
		}
		
		if(!inBlock){
			
			buffer += data;
			
			return "";
		}
		
		return data;
	}

	public void setListener(LineListener listener) {
		
		this.listener = listener;
	}
	
	
	
}
