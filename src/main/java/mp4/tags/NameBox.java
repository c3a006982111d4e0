/*
 * Parses a name box. It checks that the header id is name, then decodes the text after the box's
 * first four bytes, up to the header's data length, in the header's encoding.
 */
package mp4.tags;

import util.BufferUtils;
import atoms.BoxBase;
import atoms.BoxHeader;

import java.nio.ByteBuffer;

/**
 * Holds the text of a name box.
 */
public class NameBox extends BoxBase {
    private String text;

    public NameBox(BoxHeader box, ByteBuffer dataBuffer) {
        this.header = box;

        if (!box.getId().equals("name")) {
            throw new RuntimeException("Unable to process name box because identifier is:" + box.getId());
        }

        buffer = dataBuffer.slice();
        text = BufferUtils.readString(buffer, 4, this.header.getDataLength() - 4, header.getEncoding());
    }

    public String getText() {
        return text;
    }

}
