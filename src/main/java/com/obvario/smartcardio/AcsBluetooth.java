package com.obvario.smartcardio;

import java.security.Provider;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * ACS Bluetooth provider with some inner Java classes.
 */
public final class AcsBluetooth extends Provider {

	private static final long serialVersionUID = -6918878807915829533L;

	/**
	 * Creates an instance of the {@link AcsBluetooth} provider.
	 */
	public AcsBluetooth() {
		super("AcsBluetooth", 0.1d, "ACS Bluetooth provider");

		// The key names the nested Factory by its binary class name with the '$' separator, so
		// renaming or moving Factory breaks lookup through this provider.
		put("TerminalFactory.Bluetooth", "com.obvario.smartcardio.AcsBluetooth$Factory");
	}

	/**
	 * Bluetooth terminal factory with some inner Java classes.
	 */
	public final static class Factory extends TerminalFactorySpi {

		private BluetoothTerminalManager manager;

		/**
		 * Creates an instance of the {@link Factory} class with the manager
		 * type and parameter.
		 * @param manager the manager object and cannot be null.
		 */
		public Factory(Object manager) {
			// A non-manager argument fails here with ClassCastException; a null argument passes
			// the cast and is rejected by the other constructor.
			this((BluetoothTerminalManager) manager);
		}

		/**
		 * Creates an instance of the {@link Factory} class.
		 * @param manager the manager and cannot be null.
		 */
		public Factory(BluetoothTerminalManager manager) {
			if (manager == null) {
				throw new IllegalArgumentException("Manager must not be null");
			}
			this.manager = manager;
		}

		/**
		 * Returns a new instance of CardTerminals.
		 * @return a new instance of CardTerminals.
		 */
		@Override
		protected CardTerminals engineTerminals() {
			// Every call builds a new list that shares the one manager.
			return new TerminalList(manager);
		}
	}
}
