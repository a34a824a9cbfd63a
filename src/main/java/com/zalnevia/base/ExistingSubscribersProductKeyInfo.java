package com.zalnevia.base;

public class ExistingSubscribersProductKeyInfo {
	
	/**
	 * A null help text or null instructions become empty strings here. The setters do not do this,
	 * so null can still be stored later.
	 */
	public ExistingSubscribersProductKeyInfo(String key, String helpText, String instructions){
		mProductKey = key;
		mInstructions = instructions == null ? "" : instructions;
		mHelpText = helpText == null ? "" : helpText;
	}
	
	private String mProductKey;
	private String mInstructions;
	private String mHelpText;
	
	public String getProductKey(){
		return mProductKey;
	}
	
	public void setProductKey(String pk){
		mProductKey = pk;
	}

	/**
	 * @return the instructions
	 */
	public String getInstructions() {
		return mInstructions;
	}

	/**
	 * @param instructions the instructions to set
	 */
	public void setInstructions(String instructions) {
		this.mInstructions = instructions;
	}

	/**
	 * @return the helpText
	 */
	public String getHelpText() {
		return mHelpText;
	}

	/**
	 * @param helpText the helpText to set
	 */
	public void setHelpText(String helpText) {
		this.mHelpText = helpText;
	}

}
