package com.ixlero.util.main;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds one JDBC connection and statement built from dbconnect.* properties. It reconnects after
 * 24 hours or after a failed commit in getStatement.
 */
public class DBConnect
{
    private static Logger logger = Logger.getLogger (DBConnect.class);

    /** Default maximum number of connect attempts; 0 means no limit */
    private static final int DEFAULT_CONNECT_ATTEMPT_LIMIT = 0;

    /** Interval after which additional attempt to connect is made */
    private static final int DEFAULT_CONNECT_RETRY_INTERVAL = 60; // Seconds

    /** Default autocommit setting for the database connection */
    private static final boolean DEFAULT_AUTO_COMMIT = true;

    /** Prefix used for properties in the properties file */
    private static final String PROPERTIES_PREFIX = "dbconnect.";

    /**
     * While false, getDBConnection's loop attempts a connect; once true, the loop is skipped.
     */
    private boolean bIsConnected = false;

    /** Our connection to the database */
    private Connection connection = null;

    /** An object that can be used for executing SQL */
    private Statement statement = null;

    /**
     * When our connection should be considered expired. We check
     * this expiration to keep our connection current; the connection
     * and statement are reset after a number of hours.
     */
    private GregorianCalendar gcConnectionExpiration = null;

    /** Unit of the time after which the connection is reset */
    private final int iCalendarUnit = Calendar.HOUR_OF_DAY;
    /**
     * Number of units after which the connection is reset: connect time plus 24 units of
     * HOUR_OF_DAY, i.e. 24 hours.
     */
    private final int iCalendarNumberOfUnits = 24;

    /** Connect string for the database */
    private String strConnectString = null;

    /** User id for the database connection */
    private String strUser = null;

    /** Password for the database connection */
    private String strPassword = null;

    /** Whether to use auto commit for DB connection. */
    private boolean bAutoCommit = DEFAULT_AUTO_COMMIT;

    /** Maximum number of times the constructor will attempt to connect */
    private int iConnectAttemptLimit = DEFAULT_CONNECT_ATTEMPT_LIMIT;

    /** Interval between attempts to connect to the database */
    private int iConnectRetryInterval = DEFAULT_CONNECT_RETRY_INTERVAL;

    /**
     * Constructor
     * @param properties Properties used to set up this DBConnect.
     * @throws SQLException SQL problem getting connection
     */
    public DBConnect (Properties properties)
	throws SQLException
    {
	// Driver, connectString, user and password are required. A missing one throws before any
	// connect attempt.
	String strDriverProp = PROPERTIES_PREFIX + "driver";
	String strDriver = properties.getProperty (strDriverProp);
	if (strDriver == null)
	{
	    throw new SQLException ("Error: " + strDriverProp + " not found in properties file");
	}

	try
	{
	    // Loading the driver class lets it register itself with DriverManager.
	    Class.forName (strDriver);
	}
	catch (ClassNotFoundException ex)
	{
	    throw new SQLException ("DB2 driver class " + strDriver + " could not be found");
	}

	String strConnectStringProp = PROPERTIES_PREFIX + "connectString";
	strConnectString = properties.getProperty (strConnectStringProp);
	if (strConnectString == null)
	{
	    throw new SQLException ("Error: " + strConnectStringProp + " not found in properties file");
	}

	String strUserProp = PROPERTIES_PREFIX + "user";
	strUser = properties.getProperty (strUserProp);
	if (strUser == null)
	{
	    throw new SQLException ("Error: " + strUserProp + " not found in properties file");
	}

	String strPasswordProp = PROPERTIES_PREFIX + "password";
	strPassword = properties.getProperty (strPasswordProp);
	if (strPassword == null)
	{
	    throw new SQLException ("Error: " + strPasswordProp + " not found in properties file");
	}

	// Accepts true/on/1 or false/off/0; words ignore case, digits must match exactly. Any other
	// value leaves the default, true.
	String strAutoCommitProp = PROPERTIES_PREFIX + "autoCommit";
	String strAutoCommit = properties.getProperty (strAutoCommitProp);
	if (strAutoCommit == null) // property not found
	{
	    bAutoCommit = DEFAULT_AUTO_COMMIT;
	}
	else
	{
	    strAutoCommit = strAutoCommit.trim();
	    if (
		strAutoCommit.equalsIgnoreCase("true")
		||
		strAutoCommit.equalsIgnoreCase("on")
		||
		strAutoCommit.equals ("1")
		)
	    {
		bAutoCommit = true;
	    }

	    if (
		strAutoCommit.equalsIgnoreCase("false")
		||
		strAutoCommit.equalsIgnoreCase("off")
		||
		strAutoCommit.equals ("0")
		)
	    {
		bAutoCommit = false;
	    }
	}

	String strConnectAttemptLimitProp = PROPERTIES_PREFIX + "connectAttemptLimit";
	String strConnectAttemptLimit = properties.getProperty (strConnectAttemptLimitProp);
	if (strConnectAttemptLimit != null) // Use default if it's not present
	{
	    try
	    {
		// A non-numeric or negative value falls back to 0, which means unlimited attempts.
		iConnectAttemptLimit = Integer.parseInt (strConnectAttemptLimit);
	    }
	    catch (NumberFormatException ex)
	    {
		logger.warn ("Property " + strConnectAttemptLimitProp
			  + ", expecting integer, found " + strConnectAttemptLimit);
		iConnectAttemptLimit = DEFAULT_CONNECT_ATTEMPT_LIMIT;
	    }
	    if (iConnectAttemptLimit < 0)
	    {
		logger.warn ("Property " + strConnectAttemptLimitProp
			  + ", expecting integer, found " + strConnectAttemptLimit);
		iConnectAttemptLimit = DEFAULT_CONNECT_ATTEMPT_LIMIT;
	    }
	}

	//
	// Get the database connect retry interval
	//

	String strRetryIntervalProp = PROPERTIES_PREFIX + "retryInterval";
	String strRetryInterval = properties.getProperty (strRetryIntervalProp);
	if ( strRetryInterval != null ) // Use default if it's not present
	{
	    try
	    {
		// Seconds between attempts. A non-numeric or negative value falls back to 60; 0 retries
		// with no pause.
		iConnectRetryInterval = Integer.parseInt ( strRetryInterval );
	    }
	    catch (NumberFormatException ex)
	    {
		logger.warn ("Property " + strRetryIntervalProp
			  + ", expecting integer, found " + strRetryInterval);
		iConnectRetryInterval = DEFAULT_CONNECT_RETRY_INTERVAL;
	    }
	    if (iConnectRetryInterval < 0)
	    {
		logger.warn ("Property " + strRetryIntervalProp
			  + ", expecting integer, found " + strRetryInterval);
		iConnectRetryInterval = DEFAULT_CONNECT_RETRY_INTERVAL;
	    }
	}

	// Password is masked in the log.
	logger.debug ("Properties: "
		   + strDriverProp + "=" + strDriver + ", "
		   + strConnectStringProp + "=" + strConnectString + ", "
		   + strUserProp + "=" + strUser + ", "
		   + strPasswordProp + "=" + "********" + ", "
		   + strRetryIntervalProp + "=" + strRetryInterval + ", "
		   + strConnectAttemptLimitProp + "=" + strConnectAttemptLimit);

	// Blocks until connected or until the attempt limit is reached. With limit 0 it keeps
	// retrying.
	getDBConnection();
    }

    /**
     * Commits any pending work on the current connection and returns a statement
     * object that can be used to execute SQL against the database. Reconnects
     * when the connection has expired or the commit failed.
     * @return Statement Statement object that can be used to execute SQL against the database.
     * @throws SQLException If there is a problem with the connection to the database
     */
    public Statement getStatement()
	throws SQLException
    {
	// Check if we've been connected for a number of hours; if so,
	// drop and reestablish the connection.

	GregorianCalendar gcJustNow = new GregorianCalendar();
	
	boolean bExpired = gcJustNow.after (gcConnectionExpiration);

	try
	{
	    // A failed commit is treated as a lost connection, forcing the reconnect below. With
	    // auto commit on there is nothing to commit.
	    if (bIsConnected && ! this.bAutoCommit)
		connection.commit();
	}
	catch (SQLException ex)
	{
	    bIsConnected = false;
	}

	if (bExpired)
	{
		// We do not reconnect until after the commit above, so
		// pending work is kept.
		bIsConnected = false;
	}

	// Does nothing when still connected, since the loop condition fails at once.
	getDBConnection();

	return this.statement;

    } // end getStatement()

    /**
     * Returns the connection being used by this object
     * @return Connection Connection representing the connection to the database
     */
    public Connection getConnection()
    {
        return this.connection;
    }

    /** Connect to the database */
    private void getDBConnection()
	throws SQLException
    {
	SQLException sqlExceptionHold = null;
	String strMessage = null; // Used in outer catch to identify source of problem

	// A connection being replaced is closed first, with its statement.
	if (! bIsConnected && this.connection != null)
	{
	    try { this.connection.close(); }
	    catch (SQLException ignore) {}
	}

	// Limit 3 gives attempts 1, 2, 3. Limit 0 removes the upper bound, so only a successful
	// connect ends the loop.
	for (int iCounter = 1; !bIsConnected && (iCounter <= iConnectAttemptLimit || iConnectAttemptLimit == 0); iCounter ++)
	{
	    try
	    {
		strMessage = "Connecting to the database";
			
		try 
		{
		    this.connection =
			DriverManager.getConnection ( this.strConnectString,
						      this.strUser, 
						      this.strPassword);
		}
		catch (SQLException ex)
		{
		    // If message is ORA-01017, for Oracle, don't bother with additional attempts
		    if (
			strConnectString.indexOf("oracle") != -1
			&&
			ex.getErrorCode() == 1017
			)
		    {
			// The rethrown error leaves the inner catch and is rewrapped by the outer catch with
			// the "Connecting to the database" prefix.
			throw ex;
		    }

		    sqlExceptionHold = ex;

		    logger.warn (strMessage + ": " + ex.getMessage()
			      + " Connect attempt " + iCounter
			      + (iConnectAttemptLimit == 0
				 ?
				 " (will loop forever)"
				 :
				 " of " + iConnectAttemptLimit
				)
			      + (iConnectAttemptLimit == iCounter
				 ?
				 ""
				 :
				 ", will wait "+ iConnectRetryInterval + " seconds before retry")
			);

		    // Seconds converted to milliseconds, e.g. 60 gives 60000.
		    // An interrupt stops the retries, and is kept for the caller.
		    try { Thread.sleep (iConnectRetryInterval * 1000); }
		    catch (InterruptedException ex2) { Thread.currentThread().interrupt(); break; }

		    continue;
		}
		
		// strMessage names the current step, so the outer catch reports which step failed.
		strMessage = "Setting auto commit";
		connection.setAutoCommit (this.bAutoCommit);
		strMessage = "Creating statement";
		this.statement = this.connection.createStatement();
		this.bIsConnected = true;

		// Make a note of when the connection should be considered expired
		this.gcConnectionExpiration = new GregorianCalendar();
		this.gcConnectionExpiration.add (this.iCalendarUnit, this.iCalendarNumberOfUnits);
	    }
	    catch (SQLException e)
	    {
		throw new SQLException ( strMessage + ": "
				         + e.getMessage(),
				         e.getSQLState(),
				         e.getErrorCode()
		);
	    }
	}

	if (! this.bIsConnected)
	{
	    // No connection was made; report the last failure
	    throw sqlExceptionHold;
	}
    }

    /**
     * Commit the current database transaction. Commit is done only when
     * auto commit is not active.
     * @throws SQLException SQL problem
     */
    public void commit () throws SQLException
    {
	// With auto commit on, each statement commits itself, so no explicit commit is made.
	if ( ! this.bAutoCommit )
	{
	    this.connection.commit();
	}
    }

    /**
     * Test driver: -p names the properties file. It connects, then closes. Exit 2 means usage or
     * properties file problem, 3 a connect failure, 4 a close failure.
     */
    public static void main( final String args[] ) {
        SimpleLog4jConfig.doIt();
        String strPropFile = null;

        // A colon after a letter marks an option that takes a value, read here with optArgGet for
        // -p.
        final GetOpt go = new GetOpt( args, "?p:" );
        int ch = -1;
        // Running with no arguments prints usage.
        boolean bUsagePrint = ( args.length == 0 );

        while ( ( ch = go.getopt() ) != -1 ) {
            if ( (char) ch == '?' ) {
                bUsagePrint = true;

            } else if ( (char) ch == 'p' ) {
                strPropFile = go.optArgGet();

            }
        }

        if ( strPropFile == null ) {
            bUsagePrint = true;

        }

        if ( bUsagePrint ) {
            logger.fatal( "Test method. -p specifies the db prop file." );
            System.exit( 2 );
        }

        final Properties properties = new Properties();
        try {
            properties.load( new FileInputStream( strPropFile ) );
        } catch ( final FileNotFoundException ex ) {
        	logger.fatal( "Properties file " + strPropFile + " not found.");
            System.exit( 2 );
        } catch ( final IOException ex ) {
        	logger.fatal( "Opening properties file " + strPropFile
                           + ": " + ex.getMessage() );
            System.exit( 2 );
        }

        DBConnect dbConnect = null;

        try {
            dbConnect = new DBConnect( properties );
        } catch ( final SQLException ex ) {
        	logger.error( "Connecting: " + ex.getMessage() );
            System.exit( 3 );
        }
        if ( dbConnect != null && dbConnect.getConnection() != null ) {
            try {
                dbConnect.getConnection().close();
            } catch ( final SQLException ex ) {
            	logger.error( "Disconnecting: " + ex.getMessage() );
                System.exit( 4 );
            }
        }
    }

}
