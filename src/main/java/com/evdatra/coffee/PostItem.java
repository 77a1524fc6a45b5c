package com.evdatra.coffee;

/**
 * Plain holder for a post's title, body and sFBorTwit value.
 */
class PostItem{
	String sTitle;
	String sBody;
	String sFBorTwit;
	
	public PostItem(){
		super();
	}
}
