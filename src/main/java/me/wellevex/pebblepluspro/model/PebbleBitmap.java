/*
 * Converts an Android bitmap into a packed one-bit-per-pixel format. fromPng decodes a stream and
 * hands the result to fromAndroidBitmap, which thresholds each pixel, packs each row into bytes
 * padded to whole 32-bit words, and wraps the buffer with origin (0,0) and flags 4096. An ASCII
 * preview of the image is printed to standard output as it is built.
 */
package me.wellevex.pebblepluspro.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.primitives.UnsignedInteger;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PebbleBitmap {
	public final UnsignedInteger rowLengthBytes;
	public final UnsignedInteger flags;
	public final short x;
	public final short y;
	public final short width;
	public final short height;
	public final byte[] data;

	private PebbleBitmap(UnsignedInteger _rowLengthBytes, UnsignedInteger _flags, short _x,
			short _y, short _width, short _height, byte[] _data) {
		this.rowLengthBytes = _rowLengthBytes;
		this.flags = _flags;
		this.x = _x;
		this.y = _y;
		this.width = _width;
		this.height = _height;
		this.data = _data;
	}

	public static PebbleBitmap fromAndroidBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Rounds the pixel count up to a multiple of 32 bits, then converts to bytes: width 144
		// gives (144+31)/32*4 = 5*4 = 20 bytes.
		int rowLengthBytes = (width + 31) / 32 * 4;

		ByteBuffer data = ByteBuffer.allocate(rowLengthBytes * height);
		data.order(ByteOrder.LITTLE_ENDIAN);

		StringBuffer draw = new StringBuffer("");

		for (int y = 0; y < height; y++) {

			StringBuffer bitCode = new StringBuffer("");

			for (int x = 0; x < width; x++) {

				int pixel = bitmap.getPixel(x, y) & 0xFFFFFF;
				// Only RGB 0x000000 or 0x000001 counts as dark; alpha is masked off, so a
				// transparent pixel is judged by its colour bits alone.
				if (pixel > 1) {
					bitCode.append("0");
					draw.append("#");
				} else {
					draw.append("-");
					bitCode.append("1");
				}

			}

			// Pads with zero bits in 16-bit steps; any overshoot is ignored because the loop below
			// reads only rowLengthBytes*8 bits.
			while (bitCode.length() < rowLengthBytes * 8) {
				bitCode.append("0000000000000000");
			}

			for (int i = 0; i < rowLengthBytes * 8; i = i + 8) {

				String hex = bitCode.substring(i, i + 8);
				int value = new BigInteger(hex, 2).intValue();

				byte tmp = (byte) (value & 0xFF);

				// invert the bits and reverse their order within the byte
				tmp = (byte) ~tmp;
				tmp &= 0xFF;
				// Example: bits "10000000" parse to 0x80, invert to 0x7F and reverse to 0xFE, so
				// the first pixel of each group lands in the lowest bit, dark pixels end up 0 and
				// light pixels and padding 1.
				tmp = (byte) (Integer.reverse(tmp) >>> 24);

				data.put(tmp);
			}

			draw.append("\n");

		}

		System.out.println(draw.toString());

		return new PebbleBitmap(UnsignedInteger.fromIntBits(rowLengthBytes),
				UnsignedInteger.fromIntBits(4096), (short) 0, (short) 0, (short) width,
				(short) height, data.array());
	}

	public static PebbleBitmap fromPng(InputStream inputStream) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		if (bitmap == null) {
			throw new IOException("the stream is not a decodable image");
		}
		return fromAndroidBitmap(bitmap);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// Equality compares position, size and pixel bytes only; rowLengthBytes and flags are not
		// checked.
		if ((object == null) || (super.getClass() != object.getClass())) {
			return false;
		}

		PebbleBitmap pblBitmap = (PebbleBitmap) object;
		if (this.height != pblBitmap.height)
			return false;
		if (this.width != pblBitmap.width)
			return false;
		if (this.x != pblBitmap.x)
			return false;
		if (this.y != pblBitmap.y)
			return false;
		if (!Arrays.equals(this.data, pblBitmap.data))
			return false;

		return true;
	}
}
