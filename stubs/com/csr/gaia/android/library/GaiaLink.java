// Stand-in for GaiaLink of the CSR GAIA Android library (served by no registry): GAIA commands
// framed over an RFCOMM socket to the headset. Events go to the receive handler with
// msg.what = the Message's ordinal; each received frame comes as UNHANDLED with a GaiaCommand
// in msg.obj.
package com.csr.gaia.android.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GaiaLink {

	public enum Message {
		CONNECTED, DISCONNECTED, ERROR, UNHANDLED;

		public static Message valueOf(int what) {
			return values()[what];
		}
	}

	private Handler receiveHandler;
	private BluetoothSocket socket;
	private volatile OutputStream output;

	public void setReceiveHandler(Handler handler) {
		receiveHandler = handler;
	}

	/** Opens the link in the background: CONNECTED or ERROR follows. */
	public synchronized void connect(String address) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new IOException("No Bluetooth adapter");
		}
		final BluetoothSocket link = adapter.getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(Gaia.SERVICE_UUID);
		socket = link;
		Thread thread = new Thread(() -> run(link), "GaiaLink");
		thread.setDaemon(true);
		thread.start();
	}

	/** Closes the link; DISCONNECTED follows once per link. */
	public synchronized void disconnect() throws IOException {
		BluetoothSocket link = socket;
		if (link != null) {
			socket = null;
			output = null;
			send(Message.DISCONNECTED, null);
			link.close();
		}
	}

	public void sendCommand(int vendor, int command, int... payload) throws IOException {
		byte[] bytes = new byte[payload.length];
		for (int i = 0; i < payload.length; i++) {
			bytes[i] = (byte) payload[i];
		}
		sendCommand(vendor, command, bytes);
	}

	public void sendCommand(int vendor, int command, byte[] payload) throws IOException {
		OutputStream out = output;
		if (out == null) {
			throw new IOException("GAIA link not connected");
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(Gaia.SOF);
		frame.write(Gaia.VERSION);
		frame.write(0);
		frame.write(payload.length);
		frame.write(vendor >> 8);
		frame.write(vendor);
		frame.write(command >> 8);
		frame.write(command);
		frame.write(payload);
		out.write(frame.toByteArray());
		out.flush();
	}

	private void run(BluetoothSocket link) {
		try {
			link.connect();
			output = link.getOutputStream();
		} catch (IOException e) {
			synchronized (this) {
				if (socket == link) {
					socket = null;
					send(Message.ERROR, e);
				}
			}
			return;
		}
		send(Message.CONNECTED, null);
		try {
			DataInputStream in = new DataInputStream(link.getInputStream());
			while (true) {
				send(Message.UNHANDLED, read(in));
			}
		} catch (IOException e) {
			// The link is closed, by disconnect() or the headset.
		}
		synchronized (this) {
			if (socket == link) {
				try {
					disconnect();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static GaiaCommand read(DataInputStream in) throws IOException {
		while (in.readUnsignedByte() != Gaia.SOF) {
			// Skips bytes up to the start of a frame.
		}
		in.readUnsignedByte(); // version
		int flags = in.readUnsignedByte();
		byte[] payload = new byte[in.readUnsignedByte()];
		in.readUnsignedShort(); // vendor
		int command = in.readUnsignedShort();
		in.readFully(payload);
		if ((flags & Gaia.FLAG_CHECK) != 0) {
			in.readUnsignedByte();
		}
		return new GaiaCommand(command, payload);
	}

	private void send(Message message, Object obj) {
		Handler handler = receiveHandler;
		if (handler != null) {
			handler.obtainMessage(message.ordinal(), obj).sendToTarget();
		}
	}
}
