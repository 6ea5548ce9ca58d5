package com.obvario.smartcardio;

class ValuePair
{
	private int firstValue;
	private int secondValue;

	int getFirstValue() {
		return firstValue;
	}

	int getSecondValue() {
		return secondValue;
	}

	void setFirstValue(int firstValue) {
		this.firstValue = firstValue;
	}

	void setSecondValue(int secondValue) {
		this.secondValue = secondValue;
	}

	/**
	 * Zeroes both values, leaving the same state as a new instance.
	 */
	void reset() {
		firstValue = 0;
		secondValue = 0;
	}
}
