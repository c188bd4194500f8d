/*
 * Turns a character stream into an iterator of Row objects: parse wraps the input in a buffered
 * reader, CSVTokenizer splits it into cell lists, and Itr filters each list through isIgnored
 * before wrapping it in a Row. Unless noHeader is set, the first row that is not ignored becomes
 * the Header, built by buildHeader, which can read column types from names such as "age(i)". The
 * header is a parser field that every new Itr overwrites, so getHeader and getColumnNames reflect
 * the most recent parse call.
 */
package com.dorsavia.util.csv;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.Python;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Parser of CSV (comma- or semicolon- separated values) files.</p>
 * @see Header
 */
public class CSVParser {
	/**
	 * Property descriptors, one per constructor argument, read by the Properties-based
	 * constructor.
	 */
	public interface DPI {
		static final PropertyInfo SEPARATOR = new PropertyInfo("separator", "CSV separator (regex).").reqd();
		static final PropertyInfo IGNORE_REGEX = new PropertyInfo("ignoreRegex", "Match ignored lines (regex).");
        static final PropertyInfo MIN_COLS = PropertyInfo.PIB.integer("minCols").desc("Causes rows with fewer than 'minCols' columns to be silently ignored.").def("1");
        static final PropertyInfo MAX_COLS = PropertyInfo.PIB.integer("maxCols").desc("Causes rows with more than 'maxCols' columns to be silently ignored. Ignored if set to zero.").def("0");
        static final PropertyInfo EMPTY_IS_NULL = PropertyInfo.PIB.bool("emptyIsNull", true).desc("Specifies whether empty strings are translated to null.");
        static final PropertyInfo NO_HEADER = PropertyInfo.PIB.bool("noHeader", false).desc("Specifies whether there is no header on parsed file.");
        static final PropertyInfo HEADER = PropertyInfo.PIB.strlist("header").desc("Specifies the header names in case there is no header on parsed file.");
        static final PropertyInfo CHARSET = PropertyInfo.PIB.str("csvCharset").desc("Charset used for parsing. Default system charset is used when property is not set.");
        static final PropertyInfo HAS_META_DATA = PropertyInfo.PIB.bool("hasMetaData").def("false").desc("If true, column meta-data is extracted from header.");
        static final PropertyInfo MUST_HAVE_SAME_COLUMNS_AS_HEADER = PropertyInfo.PIB.bool("mustHaveSameColumnsAsHeader").def("true").desc("Fail to load CSV file in case number of columns in a line is not the same one as in header (in case there is one).");
    }

	private static final Log log = Logging.get(CSVParser.class);
	/**
	 * Matches a header cell of the form name(type); the groups are greedy, so "a(b)(i)" yields
	 * name "a(b)" and type "i".
	 */
	private static final String HEADER_PATTERN = "(.+)\\((.+)\\)"; 
	private final String separator;
	private final Pattern ignoredLines;
	/**
	 * Not final: it is set once in the constructor when noHeader is true, and otherwise replaced
	 * by each Itr as it reads its first kept row.
	 */
	private Header header;
	private final int minCols;
    private final int maxCols;
    private final boolean emptyIsNull;
    private final boolean noHeader;
	private final String charset;
    private final boolean hasMetaData;
	private final boolean sameColumnsAsHeader;
	
	/**
	 * Creates a parser with specific separator.
	 * Empty cells are translated to null and no row is ignored by pattern.
	 * @param separator a regex specifying the separator of adjacent cells (ex. {@code ";"}).
	 */
	public CSVParser(String separator) {
		// Column bounds of 0 disable both limits, and noHeader and sameColumnsAsHeader are false,
		// so the first row of each parse becomes the header and row widths are never checked
		// against it.
		this(separator, null, 0, 0, true,  false, false, new String[0], null, false);
	}
	
	/**
	 * Creates a parser with properties as parameters. 
	 */
	public CSVParser(Properties info) {
		this(
			DPI.SEPARATOR.getString(info),
			DPI.IGNORE_REGEX.getString(info),
            DPI.MIN_COLS.getInt(info),
            DPI.MAX_COLS.getInt(info),
            DPI.EMPTY_IS_NULL.getBoolean(info),
            DPI.NO_HEADER.getBoolean(info),
            DPI.HAS_META_DATA.getBoolean(info),
            DPI.HEADER.getList(info),
            DPI.CHARSET.getString(info),
            DPI.MUST_HAVE_SAME_COLUMNS_AS_HEADER.getBoolean(info)
		);
	}
		
	private CSVParser(String separator, String ignoreRegex, int minCols, int maxCols, boolean emptyIsNull, boolean noHeader, boolean hasMetaData, String[] columnNames, String charset, boolean sameColumnsAsHeader) {
		this.separator = separator;

		this.minCols = minCols; 
        this.maxCols = maxCols; 
        this.emptyIsNull = emptyIsNull;
        
        if (ignoreRegex != null) {
        	ignoredLines = Pattern.compile(ignoreRegex);
        } else
        	ignoredLines = null;
        this.noHeader = noHeader;
        this.hasMetaData = hasMetaData;
        // With noHeader, the header comes only from the given names. An empty list yields a
        // zero-column header, which the column-count check in isIgnored skips because that check
        // needs a positive count.
        if (noHeader) {
        	List<String> lCols = Arrays.asList(columnNames);
        	if (lCols.size() == 0)
        		log.warn("No header is expected in file but header column names are not provided.");
			header = buildHeader(lCols);
		}
        this.charset = charset;
        this.sameColumnsAsHeader = sameColumnsAsHeader;
	}
	
	/**
	 * Parses a CSV stream.
	 */
	public Itr parse(InputStream in) throws IOException {
		// A null charset makes InputStreamReader use the platform default charset.
		Reader reader = charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset);
		return parse(new BufferedReader(reader));
	}
	
	/**
	 * Parses a CSV reader (to be wrapped in a buffered reader).
	 */
	public Itr parse(Reader reader) throws IOException {
		return parse(new BufferedReader(reader));
	}
	
	/**
	 * Parses a CSV buffered reader.
	 */
	public Itr parse(BufferedReader reader) throws IOException {
		// Creating Itr reads eagerly: the header row (unless noHeader) and the first kept data row
		// are consumed before this returns.
		return new Itr(new CSVTokenizer(reader, separator, emptyIsNull));
	}
	
	/**
	 * Parses all a CSV buffered reader.
	 */
	public List<Row> parseAll(BufferedReader reader) throws IOException {
		return Python.list(parse(reader));
	}
	
	/**
	 * Determines whether the parsed line needs to be ignored or not.
	 * This method can be overridden to adapt CSVParser to your needs. 
	 * Throws if the line's column count differs from a non-empty header's
	 * when the columns are required to match.
	 * @param line the parsed line.
	 * @return true if the row needs to be ignored.
	 */
	protected boolean isIgnored(List<String> line) {
		// The ignore regex must match the whole first cell; a row with no cells, or an empty first
		// cell, is tested against "".
		if (ignoredLines != null && ignoredLines.matcher(line.size() > 0 && line.get(0) != null ? line.get(0) : "").matches())
			return true;
		
		// With minCols 2, for example, a blank line (tokenized as one cell) is ignored; zero
		// disables this bound.
		if (minCols > 0 && line.size() < minCols)
			return true;
		
		if (maxCols > 0 && line.size() > maxCols)
			return true;
		
		// During the header search in Itr the header field is null, so the header row itself is
		// never checked. A mismatch on a data row throws out of forward, and so out of next or the
		// Itr constructor, without being wrapped.
		if (header != null && sameColumnsAsHeader) {
			final int nbHeaderColumns = header.getColumnNames().length;

			if (nbHeaderColumns > 0 && line.size() != nbHeaderColumns)
				throw new IllegalArgumentException(String.format("Number of columns (%s) do not match Header number of columns (%s): %s", line.size(), nbHeaderColumns, line));
		}

		return false;
	}
		
	/**
	 * The current field holds the next row to return, or null once input is exhausted; hasNext
	 * only tests it.
	 */
	public class Itr implements Iterator<Row> {
		private final CSVReader tok;
		List<String> current;

		Itr(CSVReader tok) throws IOException {
			this.tok = tok;
			// Reads rows until one is not ignored and builds the header from it. If input ends
			// first, header stays null and the iterator is empty.
			if (!noHeader) {
				while (true) {
					// Clearing the header first keeps the previous parse's header out of the
					// column-count check during the search.
					header = null;
					do {
						List<String> line = tok.nextRow();
						if (line == null)
							break;
						if (!isIgnored(line)) 
							header = buildHeader(line);
					} while (header == null);
					break;
				}
			}
			forward();
		}
		
		/**
		 * The overridable check runs first, and the column bounds are applied again here, so a
		 * subclass override of isIgnored cannot disable them.
		 */
		private boolean isIgnored(List<String> line) {
			if (CSVParser.this.isIgnored(line))
				return true;
			if ((minCols > 1 || maxCols > 0) && (minCols > 1 && line.size() < minCols || maxCols > 0 && line.size() > maxCols))
				return true;
			return false;
		}

		private void forward() throws IOException {
			do {
				current = tok.nextRow();
			} while (current != null && isIgnored(current));
		}
		
		public boolean hasNext() {
			return current != null;
		}
		
		public void skipNext() {
			try {
				forward();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	
		public Row next() {
			// The row is copied to an array before forward is called, because the tokenizer clears
			// and refills the same list on its next call.
			Row row = new Row(header, current.toArray(new String[0]));
			try {
				forward();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return row;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		public void close() throws IOException {
			tok.close();
		}
		protected void finalize() throws Throwable {
			close();
		}
	}
	
	/**
	 * Without metadata every type is String. With metadata, "age(i)" becomes column "age" typed
	 * Integer, while a null cell or one not shaped like name(type) keeps its text and type String.
	 */
	private Header buildHeader(List<String> line) {
		String[] columns = new String[line.size()];
		Class<?>[] types = new Class<?>[line.size()];
		if (hasMetaData) {
			Pattern pattern = Pattern.compile(HEADER_PATTERN);
			int idx = 0;
			for (String s : line) {
				Matcher m = s != null ? pattern.matcher(s) : null;
				if (m != null && m.matches()) {
					columns[idx] = m.group(1);
					types[idx] = getType(m.group(2));
				} else {
					columns[idx] = s;
					types[idx] = String.class;
				}
				idx ++;
			}
		} else {
			columns = line.toArray(columns);
			Arrays.fill(types, String.class);
		}					
		return new Header(columns, types);
	}
	
	/**
	 * Single-letter codes map directly, so "s" is Short and "S" is String. Any other text,
	 * including multi-letter names, goes to ParseUtils.parseType.
	 */
	private Class<?> getType(String type) {
		if (type.length() == 1) {
			switch (type.charAt(0)) {
			case 's': return Short.class;
			case 'i': return Integer.class;
			case 'l': return Long.class;
			case 'f': return Float.class;
			case 'd': return Double.class;
			case 'S': return String.class;
			case 'c': return Character.class;
			case 'b': return Boolean.class;
			}
		}
        return ParseUtils.parseType(type);
	}
	
	/**
	 * Opening the iterator is enough: its constructor reads the header into the header field
	 * before both streams are closed.
	 */
	public String[] getColumnNames(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			CSVParser.Itr itr = parse(in);
			itr.close();
		} finally {
			in.close();
		}
		return header.getColumnNames();
	}

	/**
	 * Returns the header from the latest parse, or the one built in the constructor when noHeader
	 * is set. It is null before any header has been found.
	 */
	public Header getHeader() {
		return header;
	}
}
