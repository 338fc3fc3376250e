package com.fendabex.pkard.sdk;

/** Holds a certificate choice value. */
public class CertChoiceValue {
	/**
	 * Stays null until setChoice is called.
	 */
	private String choice = null;
	
	public String getChoice(){
		return choice;
	}
	
	public void setChoice(String val){
		choice = val;
	}

}
