/*
 * Holds two integers, the waiting integer and a second value, both starting at zero and set back
 * to zero by reset.
 */
package com.obvario.smartcardio;

class ValuePair
{
	private int waitingInteger;
	private int secondValue;

	int getWaitingInteger() {
		return waitingInteger;
	}

	int getSecondValue() {
		return secondValue;
	}

	void setWaitingInteger(int waitingInteger) {
		this.waitingInteger = waitingInteger;
	}

	void setSecondValue(int secondValue) {
		this.secondValue = secondValue;
	}

	void reset() {
		waitingInteger = 0;
		secondValue = 0;
	}
}
