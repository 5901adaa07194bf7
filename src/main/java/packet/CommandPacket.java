package packet;

import java.io.Serializable;

/**
 * A request to the key box: the type (the category, 0x10 for the box's settings), the command code
 * and its data. KeyBoxLink writes it as the bytes type, command, data.
 */
public class CommandPacket implements Serializable {
    private byte type;
    private byte command;
    private byte[] data = new byte[0];

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[data.length + 2];
        bytes[0] = type;
        bytes[1] = command;
        System.arraycopy(data, 0, bytes, 2, data.length);
        return bytes;
    }
}
