package com.ixlero.util.comparefiles;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class represents all web logs. It loads them into an internal collection and provides lookup services into that collection.
 * 
 */
public class WebLogRecordContainer {
    private static Logger logger = Logger.getLogger(WebLogRecordContainer.class);

    /**
     * Keyed by the shortened session id from WebLogRecord, so a later record with the same id
     * replaces the earlier one.
     */
    private Map<String,WebLogRecord> recordMap = new HashMap<String,WebLogRecord>();
    private int size = 0;

    public WebLogRecordContainer() {
    }

    /**
     * Returns null when no record has this id.
     */
    public WebLogRecord findRecord(String jsessionid){
        return recordMap.get(jsessionid);
    }

    public int getSize() {
        return size;
    }

    /** Load in file contents
     * @param webLogFile the full path to the file to load
     * */
    public void load(String webLogFile) throws IOException {
        int lc;
        try (FileReader reader = new FileReader(webLogFile)) {
            logger.info("Loading weblog file: " + webLogFile);

            lc = loadFile(new BufferedReader(reader));
        }

        // Adds up the records read over all load calls, replaced duplicates included, so it can be
        // larger than the number of ids findRecord can return.
        size += lc;
        logger.info("Finished loading file. Loaded " + lc + " records");
    }

    // load each record line into recordMap, keyed by jsessionid.
    public int loadFile(BufferedReader reader) throws IOException {
        int lc = 0;
        String line;

        while ((line = reader.readLine()) != null) {
            line = line.trim();

            if (isRecord(line)) {
                // Throws IllegalArgumentException for a line without ",," or a session field
                // lacking a colon, which stops the whole load.
                WebLogRecord record = new WebLogRecord(line);
                recordMap.put(record.getJsessionid(), record);
                lc++;

                if (lc % 200 == 0) {
                    logger.info("Loaded " + lc + " records");
                }
            }
        }

        return lc;
    }
    
    /**
     * Skips blank lines and the "#" header and "---" summary lines that CompareFiles writes
     * between records.
     */
    public boolean isRecord(String line){
        return ((line.length() != 0) && !line.startsWith("#") && !line.startsWith("-"));
    }
}
