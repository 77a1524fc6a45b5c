/*
 * Serializable record holding a post's title, body and sFBorTwit string.
 */
package com.evdatra.coffee;

class PostItem implements java.io.Serializable {
	String sTitle;
	String sBody;
	String sFBorTwit;
	
	public PostItem(){
		super();
	}
}
