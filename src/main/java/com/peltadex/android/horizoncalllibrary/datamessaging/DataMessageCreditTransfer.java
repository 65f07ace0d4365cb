/*
 * Message sending an integer credit amount to a destination extension, typed as a credit-transfer
 * segment and carrying no path.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageCreditTransfer extends DataMessage {

	public DataMessageCreditTransfer(String destinationExtension, int transferAmount) {
		super(destinationExtension);
		
		this.transferAmount = transferAmount;
	}
	
	@Override
	public String toString() {
		// Text form is the bare decimal amount, e.g. 250 becomes "250".
		return String.valueOf(transferAmount);
	}

	@Override
	public String GetPath() {
		return null;
	}

	@Override
	public byte GetType() {
		return DataMessageSegmentType.CreditTransfer.getProtocolValue();
	}
	
	protected int transferAmount;

}
