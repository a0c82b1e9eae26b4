/*
 * Holds an immutable pair of an integer code and a text line.
 */
package de.mibetix.zvt.verifone.utils;

public class PrintLine {
	private final int code;
	private final String line;

	public PrintLine(int code, String line) {
		this.code = code;
		this.line = line;
		// Each construction echoes the pair to standard output, formatted as "[code] > line".
		System.out.println("[" + code + "] > " + line);
	}

	/**
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return the line
	 */
	public String getLine() {
		return line;
	}
}
