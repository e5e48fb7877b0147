/*
 * Builds an Excel workbook listing the lines of the audit log files obtained through
 * RetrieveRemoteFiles and, when a mainframe extract is given, checks each line against it. main
 * parses the options and lets processMainframeLog load the extract into the static
 * tran-to-user-to-times tree and its earliest/latest bounds. It then writes one row per audit
 * line, red when the tran/user pair has mainframe times but none is left within the variance and
 * the audit time lies inside the mainframe range. Each matched mainframe time is removed from the
 * tree, and whatever is left is sorted through MainframeInfo onto a second sheet. So the extract
 * has to be loaded before the audit loop, and the second sheet has to be built after it.
 */
package com.ixlero.util.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.DateFormat;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.log4j.Logger;

// This program will access files stored on remote machines (identified in the properties file, then
// retrieve and iterate through them) plus an optional file fetched from the mainframe which should contain
// transaction logs colated from the mainframe programs.
//
// The audit log files are retrieved and output as a spreadsheet.
//
public class AuditLogReport
{
    /**
     * Used by main and processMainframeLog for all error, debug and info output.
     */
    private static Logger logger = Logger.getLogger(AuditLogReport.class);


    // Activity extracted from the mainframe log file
    private static TreeMap treeMapMainframe = new TreeMap();
    /**
     * Set from -z before processMainframeLog runs. When null, mainframe times are parsed in the
     * default zone; otherwise the name is appended to each time and read by the zzz field.
     */
    private static String strTimeZone = null;
    /**
     * Minutes allowed on each side of a mainframe time; -v replaces the default of 1. With -v 5
     * the window is 5 * 60 * 1000 = 300000 ms before and after each mainframe time.
     */
    private static long   lVariance = 1L;
    /**
     * Bounds over every mainframe time read. Both stay null when no extract is read or it has no
     * data lines, and the red flag is only considered for audit times between them.
     */
    private static Date   dateMainframeEarliest = null,
                          dateMainframeLatest = null;


    /**
     * Works in a fixed order: options, optional mainframe load, remote retrieval, audit sheet,
     * mainframe-only sheet, workbook write, then file deletion. Most setup and cell-writing
     * failures are logged and end main with a plain return rather than an exception.
     */
    public static void main(String[] args)
    {

        // --------------------------------------------------------------------------------
        // Column numbers - audit log, update these values and everything else acts accordingly
        // Specific to the audit log file
        int iColumnNumbererAudit = 0;
        // Post-increment numbering gives 0 through 6 in declaration order, so reordering these
        // lines reorders the sheet columns; widths, headings and data cells all go through these
        // names.
        int AUDIT_LOG_LOCATION_COLUMN = iColumnNumbererAudit++;
        int DATE_TIME_COLUMN          = iColumnNumbererAudit++;
        int REMOTE_IP_COLUMN          = iColumnNumbererAudit++;
        int SESSION_ID_COLUMN         = iColumnNumbererAudit++;
        int USER_COLUMN               = iColumnNumbererAudit++;
        int TRAN_COLUMN               = iColumnNumbererAudit++;
        int RESULT_COLUMN             = iColumnNumbererAudit++;


        // Column numbers - mainframe log, update these values and everything else acts accordingly
        // Specific to the mainframe log file
        int iColumnNumbererMainframe = 0;
        // Same scheme for the second sheet: date is 0, user is 1, tran is 2.
        int MAINFRAME_DATE_COLUMN = iColumnNumbererMainframe++;
        int MAINFRAME_USER_COLUMN = iColumnNumbererMainframe++;
        int MAINFRAME_TRAN_COLUMN = iColumnNumbererMainframe++;


        String strPropFile = null,
               strMainframeFile = null,
               strOutputFile = null;
        // --------------------------------------------------------------------------------


        // --------------------------------------------------------------------------------
        // log4j config
        SimpleLog4jConfig.doIt();
        // --------------------------------------------------------------------------------


        // --------------------------------------------------------------------------------
        // Process command line args
        GetOpt go = new GetOpt(args, "?m:o:p:v:z:");
        int ch = -1;
        // No arguments at all prints the usage, just as -? does.
        boolean bUsagePrint = (args.length == 0);
        // Letters followed by ':' in the spec string are exactly the ones whose value is read with
        // optArgGet below.
        while ((ch=go.getopt()) != -1)
        {
            if ((char)ch == '?')
                bUsagePrint = true;
            else if ((char)ch == 'm')
                strMainframeFile = go.optArgGet();
            else if ((char)ch == 'o')
                strOutputFile = go.optArgGet();
            else if ((char)ch == 'p')
                strPropFile = go.optArgGet();
            else if ((char)ch == 'v')
                lVariance = go.processArg(go.optArgGet(), 1);
            else if ((char)ch == 'z')
                strTimeZone = go.optArgGet();
        }


        // -p and -o are required. -m, -z and -v are optional, and -z and -v only matter when -m is
        // given.
        if (bUsagePrint || strPropFile == null || strOutputFile == null)
        {
            logger.error("Usage: gov.ed.fsa.ita.util.AuditLogReport -p <properties file> -o <output file>" +
                                "\n\t[-m <mainframe log file> -z <time zone of mainframe data>" +
                                "\n\t-v <allowed variance (in muinutes) between mainframe time and audit log time (default 1)]");
            return;
        }
        // --------------------------------------------------------------------------------


        // --------------------------------------------------------------------------------
        // If provided, read mainframe log file and store date, user and tran in a data structure
        //
        // That data structure is:
        //   TreeMap of:
        //     indexed by tran code, values are
        //     TreeMap of:
        //       indexed by user, values are
        //       TreeSet of:
        //         dates - each date is an occurrence of user using that tran
        // --------------------------------------------------------------------------------
        if (strMainframeFile != null)
            processMainframeLog(strMainframeFile);
        // --------------------------------------------------------------------------------


        // --------------------------------------------------------------------------------
        // Retrive audit log files from remote machines as defined in the property file
        RetrieveRemoteFiles rrf = null;
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // its own message. Any other exception from the constructor is reported by its message
        // alone.
        try
        {
            rrf = new RetrieveRemoteFiles(strPropFile);
        }
        catch (FileNotFoundException ex)
        {
            logger.error("Properties file '" + strPropFile + "' not found");
            return;
        }
        catch (IOException ex)
        {
            logger.error("Error reading properties file '" + strPropFile + "': " + ex.getMessage());
            return;
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage());
            return;
        }
        // --------------------------------------------------------------------------------


        // --------------------------------------------------------------------------------
        // Set up the output spreadsheet
        if (! strOutputFile.endsWith(".xls"))
            strOutputFile += ".xls";

        // Row 0 holds the run timestamp in column 0 and the title in column 4. Row 3 holds the
        // headings on both sheets, and data starts at row 4.
        int STARTING_ROW = 3;


        // Write to file
        WritableWorkbook wwb = null;
        try
        {
            // The cells added below reach the file only when wwb.write runs after both sheets are
            // filled.
            wwb = Workbook.createWorkbook(new File(strOutputFile));
        }
        catch(IOException ex)
        {
            logger.error("Creating output file " + strOutputFile + ": " + ex.getMessage());
            return;
        }

        // Index 0; the optional mainframe sheet is added at index 1.
        WritableSheet wsAuditLog = wwb.createSheet("Audit Log", 0);
        WritableFont wfontColHeader = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
        WritableCellFormat wcfColHeaderText = new WritableCellFormat(wfontColHeader);
        WritableCellFormat wcfColHeaderDate = new WritableCellFormat(wfontColHeader, DateFormats.FORMAT9);
        WritableFont wfontTitle = new WritableFont(WritableFont.ARIAL, 16, WritableFont.BOLD);
        WritableCellFormat wcfTitle = new WritableCellFormat(wfontTitle);
        // Each normal and danger pair differs only in font colour, red for danger, so every data
        // cell picks its format from bShowDanger.
        WritableCellFormat wcfColDataNormalDateTime = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false), new DateFormat("yyyy-MM-dd hh:mm:ss"));
        WritableCellFormat wcfColDataNormalText = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false));
        WritableCellFormat wcfColDataDangerDateTime = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.RED), new DateFormat("yyyy-MM-dd hh:mm:ss"));
        WritableCellFormat wcfColDataDangerText = new WritableCellFormat(new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.RED));


        // Write timestamp
        try
        {
            // new Date() stamps the time the report was run, not any log time.
            wsAuditLog.addCell(new DateTime(0, 0, new Date(), wcfColHeaderDate));
        }
        catch (WriteException ex)
        {
            logger.error("Writing timestamp on spreadsheet: " + ex.getMessage());
            return;
        }


        // Write title
        try
        {
            wsAuditLog.addCell(new Label(4, 0, "Audit Log Report", wcfTitle));
        }
        catch (WriteException ex)
        {
            logger.error("Writing title on audit spreadsheet: " + ex.getMessage());
            return;
        }


        // Width of columns
        wsAuditLog.setColumnView(AUDIT_LOG_LOCATION_COLUMN, 40);
        wsAuditLog.setColumnView(DATE_TIME_COLUMN, 20);
        wsAuditLog.setColumnView(REMOTE_IP_COLUMN, 20);
        wsAuditLog.setColumnView(SESSION_ID_COLUMN, 30);
        wsAuditLog.setColumnView(USER_COLUMN, 20);
        wsAuditLog.setColumnView(TRAN_COLUMN, 20);
        wsAuditLog.setColumnView(RESULT_COLUMN, 20);


        // Write column headings
        int iRowCurrentAudit = STARTING_ROW;
        try
        {
            wsAuditLog.addCell(new Label(AUDIT_LOG_LOCATION_COLUMN, iRowCurrentAudit, "Audit Log Location", wcfColHeaderText));
            wsAuditLog.addCell(new Label(DATE_TIME_COLUMN, iRowCurrentAudit, "Date/Time", wcfColHeaderText));
            wsAuditLog.addCell(new Label(REMOTE_IP_COLUMN, iRowCurrentAudit, "Remote IP Address", wcfColHeaderText));
            wsAuditLog.addCell(new Label(SESSION_ID_COLUMN, iRowCurrentAudit, "Session ID", wcfColHeaderText));
            wsAuditLog.addCell(new Label(USER_COLUMN, iRowCurrentAudit, "User", wcfColHeaderText));
            wsAuditLog.addCell(new Label(TRAN_COLUMN, iRowCurrentAudit, "Transaction", wcfColHeaderText));
            wsAuditLog.addCell(new Label(RESULT_COLUMN, iRowCurrentAudit, "Result", wcfColHeaderText));
        }
        catch (RowsExceededException reex)
        {
            logger.error("Rows exceeded when writing column header for audit, unexpected: " + reex.getMessage());
            return;
        }
        catch (WriteException wex)
        {
            logger.error("Writing column header for audit: " + wex.getMessage());
            return;
        }
        // --------------------------------------------------------------------------------


        // --------------------------------------------------------------------------------
        // Read remote files and put values in spreadsheet - this is just the audit logs, not
        // related to any mainframe activity other than the comparison I do for "found in audit
        // log, not on mainframe".

        iRowCurrentAudit++;

        List list = rrf.getFileList();
        // Files are taken in list order, and their rows are appended one after another on the same
        // sheet through iRowCurrentAudit. Entries whose getOk() is false are only logged at debug
        // level.
        for (int iCounter = 0; iCounter < list.size(); iCounter++)
        {
            RetrieveRemoteFiles.FileInfo fileInfo = (RetrieveRemoteFiles.FileInfo) list.get(iCounter);
            logger.debug("-------------------------------------------------------------------------------------");
            logger.debug("Designation:\t" + fileInfo.getDesignation());
            logger.debug("Host: \t" + fileInfo.getHost());
            logger.debug("Directory: \t" + fileInfo.getDirectory());
            logger.debug("Remote File:\t" + fileInfo.getRemoteFile());
            logger.debug("Local File: \t" + fileInfo.getLocalFile());
            logger.debug("File Read? \t" + fileInfo.getOk());


            // From here, open the LOCAL file and write all values into the spreadsheet
            if (fileInfo.getOk())
            {
                // --------------------------------------------------------------------------------
                // Open file
                BufferedReader br = null;
                try
                {
                    // A missing local file ends the whole run, so files later in the list are not
                    // processed either.
                    br = new BufferedReader(new FileReader(fileInfo.getLocalFile()));
                }
                catch(FileNotFoundException ex)
                {
                    logger.error("For designation '" + fileInfo.getDesignation() + "', local file '" + fileInfo.getLocalFile() + "' not found");
                    return;
                }
                // --------------------------------------------------------------------------------


                // --------------------------------------------------------------------------------
                // Read file
                String strAuditLogLocation = fileInfo.getHost() + ":" + fileInfo.getDirectory() + "/" + fileInfo.getRemoteFile();
                String strLine = null;
                try
                {
                    // Each line becomes one row, including lines that lack some markers;
                    // getBetween returns null for those fields.
                    while ((strLine = br.readLine()) != null)
                    {
                        // Extract data
                        String strDate = strLine.substring(0, Math.min(23, strLine.length()));
                        // The first 23 characters are the timestamp, the length of yyyy-MM-dd
                        // HH:mm:ss,SSS, and a shorter line is taken whole. Every other field is
                        // the text after its marker up to the next comma, trimmed; tran runs to
                        // the end of the line.
                        String strRemoteIP = getBetween(strLine, "Remote Address: ", ",", true);
                        String strSessionId = getBetween(strLine, "Session ID: ", ",", true);
                        String strResult = getBetween(strLine, " result = ", ",", true);
                        String strUserid = getBetween(strLine, " userid = ", ",", true);
                        String strTran = getBetween(strLine, " tran = ", null, true);


                        // Parse date/time
                        Date dateAudit = null;
                        try
                        {
                            // HH reads 24-hour time and SSS milliseconds; with no zone in the
                            // pattern the default zone applies.
                            dateAudit = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").parse(strDate);
                        }
                        catch (ParseException ex)
                        {
                            // A bad date is only logged, and the line is still written with
                            // dateAudit left null and the date text in its cell.
                            logger.error("Parsing date '" + strDate + "' for audit log file '" + strAuditLogLocation + "': " + ex.getMessage());
                        }


                        // ----------------------------------------------------------------
                        // Are there any mainframe records with this tran/user combo?
                        boolean bMainframeMatch = false,
                                bShowDanger = false;
                        try
                        {
                            // Lookups use the exact tran and user text, and mainframe users were
                            // lowercased when loaded. A missing tran or user makes get return
                            // null, so the next call throws NullPointerException and the catch
                            // below leaves the row unflagged.
                            TreeMap treeMapTran = (TreeMap) treeMapMainframe.get(strTran);
                            TreeSet treeSetTime = (TreeSet) treeMapTran.get(strUserid);
                            // Times come out in ascending order, so the earliest mainframe time
                            // inside the window is the one matched.
                            Iterator iterator = treeSetTime.iterator();
                            while (iterator.hasNext())
                            {
                                Date dateMainframe = (Date) iterator.next();


                                // Check variance between mainframe and audit
                                Date dateMainframeVarianceEarly = new Date(dateMainframe.getTime() - lVariance * 60L * 1000L),  // variance in minutes
                                     dateMainframeVarianceLate = new Date(dateMainframe.getTime() + lVariance * 60L * 1000L);  // variance in minutes


                                // With the default of 1 the window is 60000 ms on each side. A
                                // mainframe time of 13:39:28.000 matches audit times from
                                // 13:38:28.000 to 13:40:28.000, both ends included. An audit time
                                // of 13:40:28.001 is after the late bound, so the loop tries the
                                // next time.
                                if (dateAudit.before(dateMainframeVarianceEarly) || dateAudit.after(dateMainframeVarianceLate))
                                    bMainframeMatch = false;
                                else
                                {
                                    bMainframeMatch = true;


                                    // remove this entry from the treeset, so it cannot be used in matching again
                                    treeSetTime.remove(dateMainframe);
                                    // Removing the matched time pairs each mainframe event with at
                                    // most one audit line, and what stays in the tree later fills
                                    // the mainframe-only sheet. The break right after the removal
                                    // means the iterator is not advanced over a set that has just
                                    // changed.
                                    break;
                                }
                            }


                            // If there are mainframe records with this tran/user but none matches, and the
                            // audit date/time lies within the mainframe log date/time range, then flag as an
                            // anomoly by rendering in red.
                            // ToDO: re-think this section - possible logic error
                            if (! bMainframeMatch)
                                if (! dateAudit.before(dateMainframeEarliest) && ! dateAudit.after(dateMainframeLatest))
                                    bShowDanger = true;
                        }
                        catch (NullPointerException npex)
                        {
                            // no mainframe records for this tran/user (or no audit date), nothing to flag
                        }
                        // ----------------------------------------------------------------


                        try
                        {
                            // All seven cells of a row use the same bShowDanger choice, so a
                            // flagged line is red across the whole row.
                            wsAuditLog.addCell(new Label(AUDIT_LOG_LOCATION_COLUMN, iRowCurrentAudit, strAuditLogLocation, bShowDanger ? wcfColDataDangerText:wcfColDataNormalText));
                            wsAuditLog.addCell(dateAudit == null ? new Label(DATE_TIME_COLUMN, iRowCurrentAudit, strDate, bShowDanger ? wcfColDataDangerText:wcfColDataNormalText)
                                : new DateTime(DATE_TIME_COLUMN, iRowCurrentAudit, dateAudit, bShowDanger ? wcfColDataDangerDateTime:wcfColDataNormalDateTime));
                            wsAuditLog.addCell(new Label(REMOTE_IP_COLUMN, iRowCurrentAudit, strRemoteIP, bShowDanger ? wcfColDataDangerText:wcfColDataNormalText));
                            wsAuditLog.addCell(new Label(SESSION_ID_COLUMN, iRowCurrentAudit, strSessionId, bShowDanger ? wcfColDataDangerText:wcfColDataNormalText));
                            wsAuditLog.addCell(new Label(USER_COLUMN, iRowCurrentAudit, strUserid, bShowDanger ? wcfColDataDangerText:wcfColDataNormalText));
                            wsAuditLog.addCell(new Label(TRAN_COLUMN, iRowCurrentAudit, strTran, bShowDanger ? wcfColDataDangerText:wcfColDataNormalText));
                            wsAuditLog.addCell(new Label(RESULT_COLUMN, iRowCurrentAudit, strResult, bShowDanger ? wcfColDataDangerText:wcfColDataNormalText));


                            // The row index moves on only after all seven cells are written.
                            iRowCurrentAudit++;
                        }
                        catch (RowsExceededException reex)
                        {
                            logger.error("Rows exceeded when writing column data for audit: " + reex.getMessage());
                            return;
                        }
                        catch (WriteException wex)
                        {
                            logger.error("Writing column data for audit: " + wex.getMessage());
                            return;
                        }
                    }
                    br.close();
                }
                catch(IOException ex)
                {
                    // A read error ends main here, before the workbook is written.
                    logger.error("For designation '" + fileInfo.getDesignation() + "', error reading local file '" + fileInfo.getLocalFile() + "': " + ex.getMessage());
                    return;
                }
                // --------------------------------------------------------------------------------
            }
            // --------------------------------------------------------------------------------
        }
        // --------------------------------------------------------------------------------


        // --------------------------------------------------------------------------------
        // Optional spreadsheet showing modifications found on the mainframe which were not found in audit log
        // We will add the data in a MainframeInfo structure so I can use Collections.sort() to arrange it in ascending time order
        ArrayList alMainframeInfo = new ArrayList();
        // The audit loop has already removed every matched time, so the tree now holds only
        // mainframe events with no audit line in their window. Tran and user keys come out in
        // sorted order.
        Set setTran = treeMapMainframe.keySet();
        Iterator itTran = setTran.iterator();
        int iRowCurrentMainframe = STARTING_ROW;
        while (itTran.hasNext())
        {
            String strTran = (String) itTran.next();
            TreeMap treeMapTran = (TreeMap) treeMapMainframe.get(strTran);


            // Traverse by user
            Set setUser = treeMapTran.keySet();
            Iterator itUser = setUser.iterator();
            while (itUser.hasNext())
            {
                String strUser = (String) itUser.next();
                TreeSet treeSetTime = (TreeSet) treeMapTran.get(strUser);


                // Traverse by time
                Iterator itTime = treeSetTime.iterator();
                while (itTime.hasNext())
                {
                    Date dateTime = (Date) itTime.next();
                    // One entry for each remaining time, so the list size equals the number of
                    // unmatched mainframe times.
                    alMainframeInfo.add(new MainframeInfo(dateTime, strUser, strTran));
                }
            }
        }


        // The second sheet is created only when something is left, and so never without -m.
        if (! alMainframeInfo.isEmpty())
        {
            // Actually write - so far, this was just prep and to get the data into ArrayList alMainframeInfo to sort
            WritableSheet wsMainframeLog = wwb.createSheet("Mainframe Log Only", 1);


            // Write title
            try
            {
                wsMainframeLog.addCell(new Label(4, 0, "Found on mainframe, not in audit log", wcfTitle));
            }
            catch (WriteException ex)
            {
                logger.error("Writing title on mainframe spreadsheet: " + ex.getMessage());
                return;
            }


            // Width of columns
            wsMainframeLog.setColumnView(MAINFRAME_DATE_COLUMN, 20);
            wsMainframeLog.setColumnView(MAINFRAME_USER_COLUMN, 20);
            wsMainframeLog.setColumnView(MAINFRAME_TRAN_COLUMN, 20);


            // Write column headings
            try
            {
                wsMainframeLog.addCell(new Label(MAINFRAME_DATE_COLUMN, iRowCurrentMainframe, "Date/time", wcfColHeaderText));
                wsMainframeLog.addCell(new Label(MAINFRAME_USER_COLUMN, iRowCurrentMainframe, "User", wcfColHeaderText));
                wsMainframeLog.addCell(new Label(MAINFRAME_TRAN_COLUMN, iRowCurrentMainframe, "Tran", wcfColHeaderText));
            }
            catch (RowsExceededException reex)
            {
                logger.error("Rows exceeded when writing column header for mainframe, unexpected: " + reex.getMessage());
                return;
            }
            catch (WriteException wex)
            {
                logger.error("Writing column header for mainframe: " + wex.getMessage());
                return;
            }


            iRowCurrentMainframe++;

            // Ordered by time alone. Collections.sort is stable, so equal times keep the
            // tran-then-user order of the tree walk.
            Collections.sort(alMainframeInfo);
            for (int iCounter = 0;  iCounter < alMainframeInfo.size(); iCounter++)
            {
                MainframeInfo mainframeInfoCurrent = (MainframeInfo) alMainframeInfo.get(iCounter);


                try
                {
                    // Always the normal formats: this sheet has no red rows.
                    wsMainframeLog.addCell(new DateTime(MAINFRAME_DATE_COLUMN, iRowCurrentMainframe, mainframeInfoCurrent.getDate(), wcfColDataNormalDateTime));
                    wsMainframeLog.addCell(new Label(MAINFRAME_USER_COLUMN, iRowCurrentMainframe, mainframeInfoCurrent.getUserid(), wcfColDataNormalText));
                    wsMainframeLog.addCell(new Label(MAINFRAME_TRAN_COLUMN, iRowCurrentMainframe, mainframeInfoCurrent.getTran(), wcfColDataNormalText));
                }
                catch (RowsExceededException reex)
                {
                    logger.error("Rows exceeded when writing column data for mainframe: " + reex.getMessage());
                    return;
                }
                catch (WriteException wex)
                {
                    logger.error("Writing column data for mainframe: " + wex.getMessage());
                    return;
                }


                iRowCurrentMainframe++;


                logger.debug("Found on mainframe, not in audit log: Date/Time=" + mainframeInfoCurrent.getDate() + ", user=" + mainframeInfoCurrent.getUserid() + ", tran=" + mainframeInfoCurrent.getTran());
            }
        }

        try
        {
            // write puts every sheet into the file and has to come before close. A failure in
            // either is logged, and the run still goes on to the final steps.
            wwb.write();
            try
            {
                wwb.close();
            }
            catch (WriteException ex)
            {
                logger.error("Closing output file " + strOutputFile + ": " + ex.getMessage());
            }
        }
        catch (IOException ex)
        {
            logger.error("Writing workbook to file " + strOutputFile + ": " + ex.getMessage());
        }


        logger.info("Output file " + strOutputFile + " written ok.");
        // --------------------------------------------------------------------------------


        // Delete remote files obtained
        rrf.deleteFiles();
    }


    /**
     * Returns the text between the first strBefore and the next strAfter after it, or up to the
     * end of strMain when strAfter is null. Trimming is applied when bTrim is set. Null comes back
     * when either marker is missing.
     */
    private static String getBetween(String strMain, String strBefore, String strAfter, boolean bTrim)
    {
        int iIndexStart = strMain.indexOf(strBefore);
        if (iIndexStart == -1)
        {
            return null;
        }
        else
        {
            // The search for strAfter starts one character past the end of strBefore, so the value
            // has at least one character before trimming. Example: in "a userid = bob, tran = T1"
            // with " userid = " and ",", the marker starts at 1 and is 10 long. The comma is
            // searched from 12 and found at 14, so substring(11, 14) gives "bob".
            int iIndexEnd = (strAfter == null)?strMain.length():strMain.indexOf(strAfter, iIndexStart + strBefore.length() + 1);
            if (iIndexEnd == -1)
            {
                return null;
            }


            // Trimming can still shrink a value of spaces to an empty string, which is returned
            // rather than null.
            String strReturn =  strMain.substring(iIndexStart + strBefore.length(), iIndexEnd);
            if (bTrim)
                return strReturn.trim();
            else
                return strReturn;
        }
    }


    /**
     * Fills treeMapMainframe and the earliest/latest bounds from the mainframe extract. An
     * unreadable file, one without its two header lines, or a badly dated line stops the whole
     * process with exit code 1.
     */
    private static void processMainframeLog(String strMainframeFile)
    {
        LineNumberReader lnr = null;
        try
        {
            lnr = new LineNumberReader(new FileReader(strMainframeFile));
        }
        catch(FileNotFoundException ex)
        {
            logger.error("Mainframe log file '" + strMainframeFile + "' not found");
            // Exits the JVM at once, so main never reaches retrieval or the workbook.
            System.exit(1);
        }


        String strLine = null;
        try
        {
            // Skip first two line (column header and another line with "---------")
            for (int iCounter = 0;  iCounter < 2; iCounter++)
            {
                // A file with fewer than two lines exits. A file with exactly two lines leaves the
                // tree empty and both bounds null.
                if ((strLine = lnr.readLine()) == null)
                {
                    logger.error("No data found in mainframe file '" + strMainframeFile + "'");
                    System.exit(1);
                }
            }


            while ((strLine = lnr.readLine()) != null)
            {
                // example of mainframe log record
                // USERID      SUCCESS DATE       TRANS
                // <userid>    2010-07-23-13.39.28.929242 FAP2
                StringTokenizer st = new StringTokenizer(strLine);
                // A wrong token count is only logged. When there are more than three tokens, only
                // the first three are used; a line with fewer, such as a blank one, is skipped.
                if (st.countTokens() != 3)
                    logger.error("Reading mainframe log file '" + strMainframeFile + "', line " + lnr.getLineNumber() + ": Wrong number of token found. Expected 3, found " + st.countTokens());
                if (st.countTokens() < 3)
                    continue;


                // Only the user is lowercased; the tran keeps its case. Tokens come from
                // StringTokenizer's default whitespace delimiters, so they carry no outer spaces.
                String strUser = st.nextToken().toLowerCase().trim();
                String strDate = st.nextToken();
                String strTran = st.nextToken().trim();

                // This check keeps substring(0, 23) below in range. 26 is the length of
                // yyyy-MM-dd-HH.mm.ss.SSSSSS with its six fraction digits.
                if (strDate.length() != 26)
                {
                    logger.error("Reading mainframe log file '" + strMainframeFile + "', line " + lnr.getLineNumber() + ": Date/time is in the wrong format (wrong length, should be 26), expected '" +
                                        "yyyy-MM-dd-HH.mm.ss.SSSSSS" + "', found '" + strDate + "'");
                    System.exit(1);
                }


                // Parse/validate date
                Date dateMainframe = null;
                try
                {
                    // Only the first 23 characters are parsed, which keeps three of the six
                    // fraction digits as milliseconds: 2010-07-23-13.39.28.929242 becomes
                    // 2010-07-23-13.39.28.929. With -z the zone name follows after a space to fill
                    // the zzz field.
                    dateMainframe = (strTimeZone==null)?new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS").parse(strDate.substring(0, 23)):new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS zzz").parse(strDate.substring(0, 23) + " " + strTimeZone);
                }
                catch (ParseException ex)
                {
                    logger.error("Reading mainframe log file '" + strMainframeFile + "', line " + lnr.getLineNumber() + ": Date/time is in the wrong format, expected '" +
                                        "yyyy-MM-dd-HH.mm.ss.SSSSSS" + "', found '" + strDate + "'");
                    System.exit(1);
                }


                // Running minimum and maximum over every parsed line, both starting from null.
                if (dateMainframeEarliest == null || dateMainframe.before(dateMainframeEarliest))
                    dateMainframeEarliest = dateMainframe;
                if (dateMainframeLatest == null || dateMainframe.after(dateMainframeLatest))
                    dateMainframeLatest = dateMainframe;


                // Traverse by tran
                if (! treeMapMainframe.containsKey(strTran))
                    treeMapMainframe.put(strTran, new TreeMap());
                // The tran and user levels are created the first time each is seen, giving the
                // tran, then user, then time-set nesting.
                TreeMap treeMapTran = (TreeMap) treeMapMainframe.get(strTran);


                // Traverse by user
                if (! treeMapTran.containsKey(strUser))
                    treeMapTran.put(strUser, new TreeSet());
                // Because the times are a TreeSet, two lines with the same tran, user and
                // millisecond are stored once, and they can match only one audit line.
                TreeSet treeSetTime = (TreeSet) treeMapTran.get(strUser);


                // Final part of data structure - date/time.  No traversal.
                treeSetTime.add(dateMainframe);
            }
            lnr.close();
        }
        catch (IOException ex)
        {
            logger.error("Reading mainframe log file '" + strMainframeFile + "', line " + lnr.getLineNumber() + ": " + ex.getMessage());
            System.exit(1);
        }
        logger.debug("Mainframe earliest: " + dateMainframeEarliest + ", mainframe latest: " + dateMainframeLatest);
    }


    /**
     * Holds one unmatched mainframe event for the second sheet, ordered by time alone so that
     * Collections.sort can arrange the rows.
     */
    public static class MainframeInfo
            implements Comparable
    {
        private Date date = null;
        private String strUserid = null,
                       strTran = null;


        public MainframeInfo(Date dateArg, String strUseridArg, String strTranArg)
        {
            date = dateArg;
            strUserid = strUseridArg;
            strTran = strTranArg;
        }


        public Date getDate()       {return date;}
        public String getTran()     {return strTran;}
        public String getUserid()   {return strUserid;}


        @Override
        public int compareTo(Object o)
        {
            // Compares dates only, so two entries at the same time compare as equal whatever their
            // user or tran. Passing any other type throws ClassCastException.
            return getDate().compareTo(((MainframeInfo) o).getDate());
        }
    }
}
