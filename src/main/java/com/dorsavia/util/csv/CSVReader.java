/*
 * Row source read by CSVParser.Itr, which treats a null row as end of input.
 */
package com.dorsavia.util.csv;

import java.io.IOException;
import java.util.List;

public interface CSVReader {
	List<String> nextRow() throws IOException;
	void close() throws IOException;
}
