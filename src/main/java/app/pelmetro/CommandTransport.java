package app.pelmetro;

import com.actions.ibluz.a.c_2;

/**
 * Sends commands as Codec messages over the iBluz connection, and hands the answers to the
 * CommandHandler once init has run.
 */
public class CommandTransport {
    private final c_2 connection;
    private final CommandHandler handler = new CommandHandler();

    public CommandTransport(c_2 connection) {
        this.connection = connection;
    }

    public void init() {
        connection.setReceiver(handler);
    }

    public void setCallback(CommandHandler.Callback callback) {
        handler.setCallback(callback);
    }

    /** Integer.MIN_VALUE marks an argument that is not given; it is sent as it is. */
    public void send(int command, int arg1, int arg2, byte[] data) {
        sendRaw(Codec.Packer.pack(command, arg1, arg2, data));
    }

    public void sendRaw(byte[] data) {
        connection.write(data);
    }
}
