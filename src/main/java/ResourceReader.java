import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceReader {
    /**
     * A tile set file is big-endian: an unsigned 16-bit block count, then each block as a 32-bit
     * length and that many bytes of one PNG image, block i being the image of tile value i.
     * Returns null when the file is missing or cut short.
     */
    public static byte[][] readBlocks(String name) {
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(name);
            DataInputStream in = new DataInputStream(stream);
            byte[][] blocks = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < blocks.length; ++i) {
                blocks[i] = new byte[in.readInt()];
                in.readFully(blocks[i]);
            }
            in.close();
            return blocks;
        } catch (Exception e) {
            return null;
        }
    }
}
