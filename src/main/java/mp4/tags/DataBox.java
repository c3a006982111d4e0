package mp4.tags;

import util.BufferUtils;
import atoms.BoxBase;
import atoms.BoxHeader;
import fields.DataType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Parses the contents of a data box.
 */
public class DataBox extends BoxBase {

    //Bytes 1 to 3 of data box
    private int type;
    private String value;
    private List<Short> shorts;
    private byte[] data;

    /**
     * Throws RuntimeException unless the header id is "data". The payload starts at offset 8,
     * after the type in bytes 1 to 3 and four more bytes. A type matching no branch leaves value,
     * shorts and data null.
     */
    public DataBox(BoxHeader box, ByteBuffer dataBuffer) {
        this.header = box;
        if(!box.getId().equals("data")) {
            throw new RuntimeException("Unable to process data box because identifier is:" + box.getId());
        }

        // Offsets below are relative to the caller's current position, which becomes index 0 of
        // the slice.
        buffer = dataBuffer.slice();

        // Content type, read from bytes 1 to 3 of the box data
        type = BufferUtils.readInt(buffer, 1, 3);


        /**
         * Text
         */
        if (type == DataType.TEXT.getFileClassId()) {
            // Takes every byte after offset 8, so a data length of 20 gives a 12 byte string.
            value = BufferUtils.readString(buffer, 8, this.header.getDataLength() - 8, header.getEncoding());
        }
        /**
         * Implicit data, read as a list of shorts
         */
        else if (type == DataType.IMPLICIT.getFileClassId()) {
            shorts = new ArrayList<Short>();
            // One short per byte pair after offset 8, so a length of 20 gives 6 shorts. If an odd
            // byte remains, it is dropped.
            for (int i = 0; i < ((this.header.getDataLength() - 8) / 2); i++) {
                shorts.add(BufferUtils.readShort(buffer, 8 + (i * 2), 8 + (i * 2) + 1));
            }

            //Val in string form
            StringBuffer sb = new StringBuffer();
            // Shorts 0, 3 and 12 become "0/3/12". An empty list gives an empty string.
            ListIterator<Short> li = shorts.listIterator();
            while(li.hasNext()){
                sb.append(li.next());
                if(li.hasNext()){
                    sb.append("/");
                }
            }
            value = sb.toString();
        }
        /**
         * Integer values
         */
        else if (type == DataType.INTEGER.getFileClassId()) {
            value = "" + BufferUtils.readInt(buffer, 8, (this.header.getDataLength() - 1));

            //Raw copy of the bytes after the 8 byte header
            data = new byte[this.header.getDataLength() - 8];
            // This reads the original buffer, not the slice. The position is saved, moved 8 past
            // it to match slice offset 8, then restored, so the caller's position is unchanged.
            int currentPos = dataBuffer.position();
            ((Buffer) dataBuffer).position(currentPos + 8);
            dataBuffer.get(data);
            ((Buffer) dataBuffer).position(currentPos);

            shorts = new ArrayList<Short>();
            for (int i = 0; i < ((this.header.getDataLength() - 8) / 2); i++) {
                shorts.add(BufferUtils.readShort(buffer, 8 + (i * 2), 8 + (i * 2) + 1));
            }
        }
        /**
         * Cover Art
         */
        else if (type == DataType.COVERART_JPEG.getFileClassId()) {
            value = BufferUtils.readString(buffer, 8, this.header.getDataLength() - 8, header.getEncoding());
        }
    }

    /**
     * If present this contains the raw data for the tag
     */
    public byte[] getData() {
        // Null unless the type was INTEGER.
        return data;
    }

    /**
     * If present this contains the value of the tag in string form
     */
    public String getValue() {
        return value;
    }

    /**
     * If present this contains the value of the tag as a list of shorts
     */
    public List<Short> getShorts() {
        // Null unless the type was IMPLICIT or INTEGER.
        return shorts;
    }


}
