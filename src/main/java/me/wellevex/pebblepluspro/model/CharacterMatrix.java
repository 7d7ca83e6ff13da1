package me.wellevex.pebblepluspro.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One Unifont glyph as bytes of the watch bitmap: 16 bytes for an 8x16 glyph (one per row), 32
 * for a 16x16 glyph (two per row, left byte first).
 */
public class CharacterMatrix {

	private String _codepoint;
	private List<Byte> _byteList;

	public CharacterMatrix(String hex, String codepoint) {
		_codepoint = codepoint;
		_byteList = new ArrayList<Byte>(hex.length() / 2);
		for (int i = 0; i + 2 <= hex.length(); i = i + 2) {
			int value = Integer.parseInt(hex.substring(i, i + 2), 16);
			// Unifont has ink 1 and the leftmost pixel in the highest bit; the watch bitmap, as
			// PebbleBitmap.fromAndroidBitmap writes it, has ink 0 on a 0xFF background and the
			// leftmost pixel in the lowest bit: invert, then reverse the bit order.
			_byteList.add(Byte.valueOf((byte) (Integer.reverse(~value & 0xFF) >>> 24)));
		}
	}

	public String getCodepoint() {
		return _codepoint;
	}

	public List<Byte> getByteList() {
		return _byteList;
	}

}
