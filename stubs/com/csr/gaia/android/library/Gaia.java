// Stand-in for Gaia of the CSR GAIA Android library (served by no registry): the values of the
// GAIA protocol that GaiaLink and GaiaCommand share.
package com.csr.gaia.android.library;

import java.util.UUID;

public class Gaia {

	/** The status byte that opens an acknowledgement's payload, by its value (0 = SUCCESS). */
	public enum Status {
		SUCCESS, NOT_SUPPORTED, NOT_AUTHENTICATED, INSUFFICIENT_RESOURCES, AUTHENTICATING,
		INVALID_PARAMETER, INCORRECT_STATE, IN_PROGRESS;

		static Status valueOf(byte status) {
			int index = status & 0xFF;
			return index < values().length ? values()[index] : null;
		}
	}

	/** RFCOMM service record of the GAIA link on the headset. */
	static final UUID SERVICE_UUID = UUID.fromString("00001107-d102-11e1-9b23-00025b00a5a5");
	/** Frame: SOF, VERSION, flags, payload length, vendor (2 bytes), command (2 bytes), payload. */
	static final int SOF = 0xFF;
	static final int VERSION = 1;
	/** Flag of a frame that ends with a checksum byte. */
	static final int FLAG_CHECK = 0x01;
	/** Command bit of an acknowledgement. */
	static final int ACK_MASK = 0x8000;
}
