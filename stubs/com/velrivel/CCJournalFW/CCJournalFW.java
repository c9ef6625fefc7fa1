// Stand-in for the platform's journal: an entry is a line in journal.log in the working directory (or
// where the system property journal.file points) with its id and the data dictionary's items.
package com.velrivel.CCJournalFW;

import com.velrivel.CCDataDictionaryFW.CCDataDictionaryFW;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

public class CCJournalFW {

	public void Write(int id) {
		try (Writer journal = new FileWriter(System.getProperty("journal.file", "journal.log"), true)) {
			journal.write(id + " " + CCDataDictionaryFW.ITEMS + System.lineSeparator());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
