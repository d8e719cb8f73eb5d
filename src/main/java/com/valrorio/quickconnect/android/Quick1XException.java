/*
 * Checked exception carrying either a message or a wrapped cause.
 */
package com.valrorio.quickconnect.android;

/**
 * Quick1X Exception definition
 * 
 */
public class Quick1XException extends Exception {
	private static final long serialVersionUID = 3995001691186792833L;

	public Quick1XException(String message){
		super(message);
	}
	
	/**
	 * Keeps e as the cause; the message becomes e.toString().
	 */
	public Quick1XException(Exception e){
		super(e);
	}
}
