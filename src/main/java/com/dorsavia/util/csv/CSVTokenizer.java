/*
 * Splits characters from a buffered reader into rows of cells using a small state machine. A quote
 * switches to quoted mode, where separators and newlines are kept as text and a doubled quote
 * yields one quote. Each nextRow call reuses one list and one buffer, cleared at its start. Once
 * the reader reports end of input, every later call returns null.
 */
package com.dorsavia.util.csv;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Python;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class CSVTokenizer implements CSVReader {
	private static final Log log = Logging.get(CSVTokenizer.class);
	
	/**
	 * A carriage return only moves to CARRIAGE_RETURN, which acts like NORMAL. In "\r\n" the
	 * newline ends the row, while a lone "\r" is dropped, so "a\rb" becomes the cell "ab".
	 */
	private static final int NORMAL = 0, EOL = 1, QUOTED_TEXT_STARTING = 3, INSIDE_QUOTED_TEXT = 4, 
		QUOTED_TEXT_ENDING = 5, CARRIAGE_RETURN = 6;
	
	private final ArrayList<String> currentRow = new ArrayList<String>();
	private final StringBuilder currentCell = new StringBuilder();
	private final BufferedReader rd;
	private char separatorChar;
	private boolean closed;
	private final boolean emptyIsNull;
	private Pattern separatorRegex;
	
	public CSVTokenizer(BufferedReader rd, final String separator,  final boolean emptyIsNull) {
		this.rd = rd;
		this.emptyIsNull = emptyIsNull;

		if (Python.not(separator))
			throw new IllegalArgumentException("Invalid separator: " + separator); 
		// A one-character separator is compared directly. A longer one is a regex matched against
		// each single character, so "[;,]" splits on either.
		if (separator.length() == 1)
			this.separatorChar = separator.charAt(0);
		else
			this.separatorRegex = Pattern.compile(separator);
	}

	public List<String> nextRow() throws IOException {
		if (closed)
			return null;
		currentCell.setLength(0);
		currentRow.clear();
		int state = NORMAL;
		while (true) {
			int read = rd.read();
			if (read == -1) {
				closed = true;
				break;
			}
			final char c = (char) read;
			switch (state) {
			case NORMAL:
			case CARRIAGE_RETURN:
				if (c == '"') {
					state = QUOTED_TEXT_STARTING;
				} else if (c == '\n') { 
					state = EOL;
				} else if (c == '\r') {
					state = CARRIAGE_RETURN;
				} else {
					if (isSeparator(c)) {
						nextCell();
					} else {
						currentCell.append(c);
					}
				}
				break;
			case QUOTED_TEXT_STARTING:
				if (c == '"') state = QUOTED_TEXT_ENDING;
				else {
					currentCell.append(c);
					state = INSIDE_QUOTED_TEXT;
				}
				break;
			case INSIDE_QUOTED_TEXT:
				if (c == '"')
					state = QUOTED_TEXT_ENDING;
				else
					currentCell.append(c);
				break;
			case QUOTED_TEXT_ENDING:
				// After a closing quote, another quote is an escaped quote, so "a""b" yields a"b.
				// Any other ordinary character is appended unquoted and scanning returns to
				// NORMAL.
				if (c == '"') {
					currentCell.append(c);
					state = INSIDE_QUOTED_TEXT;
				} else if (c == '\n') {
					state = EOL;
				} else if (c == '\r') {
					state = CARRIAGE_RETURN;
				} else if (isSeparator(c)) {
					nextCell();
					state = NORMAL;
				} else {
					currentCell.append(c);
					state = NORMAL;
				}
				break;
			}
			if (state == EOL)
				break;
		}
		
		// When input ends with no completed cells and no pending cell text, no row is returned, so a
		// trailing newline adds no empty row.
		if (closed && currentRow.size() <= 0 && currentCell.length() == 0)
			return null;
		
		// At a newline the pending cell is always added, so an empty line gives one cell (null
		// when emptyIsNull) and "a,\n" gives two cells.
		readAndAddCell();
		if (log.isDebugEnabled())
			log.debug("Returning " + currentRow);
		
		return currentRow;
	}
	
	private boolean isSeparator(char c) {
		return separatorRegex == null ? c == separatorChar : separatorRegex.matcher(String.valueOf(c)).matches();
	}

	private void nextCell() {
		readAndAddCell();
		currentCell.setLength(0);
	}
	
	private void readAndAddCell() {
		String s = currentCell.toString();
		if (this.emptyIsNull && s.length() == 0)
			s = null;
		currentRow.add(s);
	}
	
	public void close() throws IOException {
		rd.close();
	}
}
