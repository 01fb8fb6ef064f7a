// Stand-in for the japng APNG library (not served by Maven Central): only what the launcher calls.
// Each frame's data is wrapped as a small PNG of its own and decoded with javax.imageio.
package net.ellerton.japng;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import net.ellerton.japng.argb8888.Argb8888Bitmap;
import net.ellerton.japng.argb8888.Argb8888BitmapSequence;
import net.ellerton.japng.chunks.PngFrameControl;
import net.ellerton.japng.error.PngException;

/**
 * Parses a PNG or APNG stream chunk by chunk, keeping the IHDR, the PLTE and tRNS chunks, the IDAT
 * data and, for each fcTL, the fdAT data after it. Each frame's data is then wrapped in a minimal
 * PNG of its own and decoded separately with javax.imageio, so frames come back as independent
 * bitmaps, not drawn onto a shared canvas.
 */
public class Png {
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /**
     * Reads the chunks: one frame per fcTL with the IDAT or fdAT data after it. The IDAT image is
     * the default image; it is also the first frame, decoded once, when an fcTL comes before it.
     */
    public static Argb8888BitmapSequence readArgb8888BitmapSequence(InputStream is) throws PngException {
        try {
            DataInputStream in = new DataInputStream(is);
            byte[] signature = new byte[SIGNATURE.length];
            in.readFully(signature);
            if (!Arrays.equals(signature, SIGNATURE)) {
                throw new PngException("not a PNG stream");
            }
            byte[] header = null;
            List<byte[]> palette = new ArrayList<>();
            List<PngFrameControl> controls = new ArrayList<>();
            List<ByteArrayOutputStream> frameData = new ArrayList<>();
            ByteArrayOutputStream defaultData = new ByteArrayOutputStream();
            boolean idatIsFrame = false;
            String type;
            do {
                int length = in.readInt();
                byte[] typeBytes = new byte[4];
                in.readFully(typeBytes);
                type = new String(typeBytes, StandardCharsets.US_ASCII);
                byte[] data = new byte[length];
                in.readFully(data);
                in.readInt(); // CRC
                switch (type) {
                    case "IHDR" -> header = data;
                    case "PLTE", "tRNS" -> palette.add(chunk(type, data));
                    case "fcTL" -> {
                        controls.add(frameControl(ByteBuffer.wrap(data)));
                        frameData.add(new ByteArrayOutputStream());
                        idatIsFrame |= defaultData.size() == 0;
                    }
                    case "IDAT" -> defaultData.write(data);
                    case "fdAT" -> {
                        if (frameData.isEmpty()) {
                            throw new PngException("fdAT before fcTL");
                        }
                        frameData.get(frameData.size() - 1).write(data, 4, data.length - 4);
                    }
                    default -> { }
                }
            } while (!"IEND".equals(type));
            if (header == null || defaultData.size() == 0) {
                throw new PngException("IHDR or IDAT missing");
            }
            ByteBuffer ihdr = ByteBuffer.wrap(header);
            Argb8888Bitmap defaultImage = decode(header, palette, ihdr.getInt(0), ihdr.getInt(4), defaultData.toByteArray());
            List<Argb8888BitmapSequence.Frame> frames = new ArrayList<>();
            for (int i = 0; i < controls.size(); i++) {
                PngFrameControl control = controls.get(i);
                frames.add(new Argb8888BitmapSequence.Frame(control, i == 0 && idatIsFrame ? defaultImage
                        : decode(header, palette, control.width, control.height, frameData.get(i).toByteArray())));
            }
            return new Argb8888BitmapSequence(defaultImage, frames);
        } catch (EOFException e) {
            throw new PngException("truncated PNG stream", e);
        } catch (IOException | RuntimeException e) {
            throw new PngException("invalid PNG stream: " + e.getMessage(), e);
        }
    }

    /**
     * Reads only the first seven fcTL fields. The APNG format follows them with dispose_op and
     * blend_op bytes, which are never read here, so frames carry no disposal or blending
     * information in this stub.
     */
    private static PngFrameControl frameControl(ByteBuffer data) {
        return new PngFrameControl(data.getInt(), data.getInt(), data.getInt(), data.getInt(), data.getInt(),
                data.getShort(), data.getShort());
    }

    private static Argb8888Bitmap decode(byte[] header, List<byte[]> palette, int width, int height, byte[] data)
            throws IOException, PngException {
        byte[] frameHeader = header.clone();
        ByteBuffer.wrap(frameHeader).putInt(0, width).putInt(4, height);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(SIGNATURE);
        png.write(chunk("IHDR", frameHeader));
        for (byte[] chunk : palette) {
            png.write(chunk);
        }
        png.write(chunk("IDAT", data));
        png.write(chunk("IEND", new byte[0]));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        if (image == null) {
            throw new PngException("frame image can't be decoded");
        }
        return new Argb8888Bitmap(image.getRGB(0, 0, width, height, null, 0, width), width, height);
    }

    private static byte[] chunk(String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }
}
