package packet;

import java.io.Serializable;

/**
 * A notification from the key box: its type and its data, where data[0] echoes the command it
 * answers and data[1] is the status.
 */
public class ResponsePacket implements Serializable {
    private final byte type;
    private final byte[] data;

    public ResponsePacket(byte type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public byte getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
