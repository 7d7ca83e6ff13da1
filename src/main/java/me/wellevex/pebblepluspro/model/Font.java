/*
 * Holds one glyph from the font table: its codepoint as a hex string such as "0041", paired with
 * the glyph's data in hex.
 */
package me.wellevex.pebblepluspro.model;

public class Font {
	
	private String _codepoint;
	private String _hex;
	
	public Font(String codepoint, String hex) {
		// 初始化
		_hex = hex;
		_codepoint = codepoint;
	}

	public String getCodepoint() {
		return _codepoint;
	}

	public void setCodepoint(String unicode) {
		this._codepoint = unicode;
	}

	public String getHex() {
		return _hex;
	}

	public void setHex(String hex) {
		this._hex = hex;
	}

}
