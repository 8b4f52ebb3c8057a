/*
 * Subclass of the opencsv reader that fixes comma and double quote, so callers pass only the input
 * and the skip count.
 */
package com.zentania.newsflash.common;

import java.io.Reader;

/**
 * Comma-separated rows with double quotes, the first skipLines lines left out.
 */
public class CSVReader extends com.opencsv.CSVReader {

    public CSVReader(Reader reader, int skipLines) {
        super(reader, ',', '"', skipLines);
    }
}
