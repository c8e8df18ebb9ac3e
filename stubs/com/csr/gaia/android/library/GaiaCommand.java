// Stand-in for GaiaCommand of the CSR GAIA Android library (served by no registry): one GAIA
// frame received from the headset, as GaiaLink hands it to the receive handler.
package com.csr.gaia.android.library;

public class GaiaCommand {
	private final int command;
	private final byte[] payload;

	GaiaCommand(int command, byte[] payload) {
		this.command = command;
		this.payload = payload;
	}

	/** The command id, without the acknowledgement bit. */
	public int getCommand() {
		return command & ~Gaia.ACK_MASK;
	}

	public boolean isAcknowledgement() {
		return (command & Gaia.ACK_MASK) != 0;
	}

	/** An acknowledgement's status (its first payload byte); null for other frames. */
	public Gaia.Status getStatus() {
		return isAcknowledgement() && payload.length > 0 ? Gaia.Status.valueOf(payload[0]) : null;
	}

	/** Payload byte i; byte 0 of an acknowledgement is its status. */
	public byte getByte(int i) {
		return payload[i];
	}
}
