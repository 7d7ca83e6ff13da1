/*
 * Renders a Unicode string into a 144-pixel-wide, one-bit bitmap using glyphs from the font
 * database, then streams it in pieces. fromUnicodeString lays glyphs on a grid of up to 15 text
 * lines, each 18 pixel rows tall, and records the rendered height. The caller then calls hasMore
 * repeatedly; each true return replaces dict with the next four-row chunk, and rIndex and rOffset
 * carry the position between calls.
 */
package me.wellevex.pebblepluspro.model;

import android.content.Context;
import android.util.Log;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.common.primitives.UnsignedInteger;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.wellevex.pebblepluspro.common.PbConstants;
import me.wellevex.pebblepluspro.db.DatabaseHandler;

public class PebbleMessage {

	public final UnsignedInteger rowLengthBytes;
	public final UnsignedInteger flags;
	public final short x;
	public final short y;
	public final short width;
	public final short height;
	public final byte[] data;

	public PebbleDictionary dict = new PebbleDictionary();

	public int rOffset = 0;
	public int rIndex = 0;

	private PebbleMessage(UnsignedInteger _rowLengthBytes, UnsignedInteger _flags, short _x,
			short _y, short _width, short _height, byte[] _data) {
		this.rowLengthBytes = _rowLengthBytes;
		this.flags = _flags;
		this.x = _x;
		this.y = _y;
		this.width = _width;
		this.height = _height;
		this.data = _data;
	}

	public boolean hasMore() {
		// Only rIndex <= height and rIndex + 3 <= 270 matter; with height 18 the chunks start at
		// rows 0, 4, 8, 12 and 16, so rows 18 and 19 come from the blank padding fromUnicodeString
		// appends.
		if (rIndex <= height && rIndex + 3 <= 270 && rIndex + 2 <= 270 && rIndex + 1 <= 270
				&& rIndex <= 270) {

			// next chunk of four rows (80 bytes) for the watch
			byte[] chunk = new byte[80];
			// The hard-coded 20 matches the row length fromUnicodeString uses for width 144.
			System.arraycopy(this.data, (rIndex * 20), chunk, 0, 80);

			dict = new PebbleDictionary();

			if (rIndex == 0) {
				// Only the first chunk carries the total height, under the reset key.
				dict.addUint32(PbConstants.TupleKeyReset, height);
			}

			dict.addUint32(PbConstants.TupleKeyOffset, rOffset);
			dict.addBytes(PbConstants.TupleKeyData, chunk);

			rIndex += 4;
			rOffset += this.rowLengthBytes.intValue() * 4;

			return true;

		}
		return false;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if ((object == null) || (super.getClass() != object.getClass())) {
			return false;
		}

		PebbleMessage pblMessage = (PebbleMessage) object;
		if (this.height != pblMessage.height)
			return false;
		if (this.width != pblMessage.width)
			return false;
		if (this.x != pblMessage.x)
			return false;
		if (this.y != pblMessage.y)
			return false;
		if (!Arrays.equals(this.data, pblMessage.data))
			return false;

		return true;
	}

	public static PebbleMessage fromUnicodeString(Context context, String uniStr) {

		int width = 144;
		int height = 270;
		int rowLengthBytes = 4 * (int) Math.ceil(width / 32f);
		ByteBuffer data = ByteBuffer.allocate(rowLengthBytes * height);
		data.order(ByteOrder.LITTLE_ENDIAN);

		DatabaseHandler db = null;
		try {

			byte[][] arr = new byte[height][rowLengthBytes];
			int _r = 0;
			int _c = 0;

			db = new DatabaseHandler(context);
			db.open();

			List<CharacterMatrix> characterQueue = new ArrayList<CharacterMatrix>();

			while (uniStr.length() > 0) {

				// Each code point becomes at least four uppercase hex digits, e.g. 'A' gives
				// "0041" and U+1F600 gives "1F600".
				String codepointStr = String.format("%04X", uniStr.codePointAt(0));

				// A character the font lacks is drawn as the replacement character U+FFFD.
				Font font = db.getFont(codepointStr);
				String originalHex = (font != null ? font : db.getFont("FFFD")).getHex();
				CharacterMatrix c = new CharacterMatrix(originalHex, codepointStr);
				characterQueue.add(c);

				// Dropping charCount chars removes a whole surrogate pair for code points above
				// U+FFFF.
				uniStr = uniStr.substring(Character.charCount(uniStr.codePointAt(0)));
			}

			for (int r = 0; r < arr.length; r++) {
				for (int c = 0; c < arr[r].length; c++) {
					arr[r][c] = -1; // 初始化填充0xFF
				}
			}

			for (int i = 0; i < characterQueue.size(); i++) {

				// Only 18 of the 20 bytes per row are used, 144 pixels; a two-byte glyph at column
				// 17 would not fit, so it wraps.
				if (_c >= 18 || (_c == 17 && characterQueue.get(i).getByteList().size() == 32)) {
					_r = _r + 1;
					_c = 0;
				}

				if ("000A".equals(characterQueue.get(i).getCodepoint())) {
					_r = _r + 1;
					_c = 0;
					continue;
				}

				if (_r >= 15) {
					// Setting 14 before breaking makes the +1 below yield 15 lines, the full 270
					// rows.
					_r = 14;
					break;
				}

				if (characterQueue.get(i).getByteList().size() == 16) {
					// Each text line starts at pixel row _r*18, and the 16-row glyph leaves two
					// blank rows beneath it; glyphs of other sizes are skipped.
					int _ri = _r * 18;
					for (int a = 0; a < 16; a++) {
						arr[_ri][_c] = characterQueue.get(i).getByteList().get(a);
						_ri = _ri + 1;
					}
					_c = _c + 1;
				} else if (characterQueue.get(i).getByteList().size() == 32) {
					int _ri = _r * 18;
					for (int a = 0; a < 32; a = a + 2) {
						arr[_ri][_c] = characterQueue.get(i).getByteList().get(a);
						arr[_ri][_c + 1] = characterQueue.get(i).getByteList().get(a + 1);
						_ri = _ri + 1;
					}
					_c = _c + 2;
				}
			}

			_r = _r + 1;

			for (int r = 0; r < _r * 18; r++) {
				for (int c = 0; c < arr[r].length; c++) {
					data.put(arr[r][c]);
				}
			}

			// Adds one extra 80-byte chunk of blank rows for hasMore to send; when all 270 rows
			// are full the buffer overflows and padding stops.
			for (int i = 0; i < 80; i++) {
				try {
					data.put((byte) -1);
				} catch (BufferOverflowException nbe) {
					break;
				}
			}

			height = _r * 18;

		} catch (Exception e) {
			Log.e("fromUnicodeString", e.getClass().getSimpleName());
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return new PebbleMessage(UnsignedInteger.fromIntBits(rowLengthBytes),
				UnsignedInteger.fromIntBits(4096), (short) 0, (short) 0, (short) width,
				(short) height, data.array());

	}

}
