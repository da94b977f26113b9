/*
 * Copies source-control rows from tables in one PostgreSQL database into same-named databases. For
 * each name in dbNames, export reads every row of that table in the source_control database. For
 * each row it opens a connection to the database with that name and inserts the row's text columns
 * with a new sequence id. It then writes the binary data and user_comment columns through two
 * prepared updates on that same connection. Failed data writes are counted and logged, failed
 * comment writes are ignored, and any other exception ends the whole export.
 */
package com.callazo.salamander.foundation.datastore.query;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

public class SourceControlExporter
{
	 
	public static final String dbAddress = "localhost";
    public static final String SOURCE_CONTROL_DB_URL = "jdbc:postgresql://"+dbAddress+":5432/source_control";
    /**
     * The prefix followed by a name from dbNames gives the destination database's URL, e.g.
     * universal_controller yields a URL ending in :5432/universal_controller.
     */
    public static final String SOURCE_DESTINATION_PREFIX = "jdbc:postgresql://"+dbAddress+":5432/";
    
	/**
	 * Each name is used twice: as a table read from the source database and as the destination
	 * database that receives its rows.
	 */
	public static final String[] dbNames = {	"ahu_builder",
												"automated_logic",
												"carrier_commercial_refrigeration",
												"carrier_open_na_factory",
												"ivu_applicationbuilder",
												"ivu_discovery",
												"oem_reznor",
												"universal_controller"
    };
	  
    String field = null;
    String update_str =  "update source_control set" + field + " = {" + field + "}";
    
    public void export()
    {
    	long parent_id = -1;
	 	String file_name = "NULL";
	 	// These locals are declared outside the try so the outer catch can print the last
	 	// statements built.
	 	String sql_data =  "";
	 	String sql_comment = "";
	 	// Counts rows whose data update threw.
	 	int num_errors = 0;
	 	try {
	    	// The driver is loaded by class name; if it is absent, the outer catch ends the export
	    	// before any connection is made.
	    	Class.forName("org.postgresql.Driver");

	    	// postgres Database connection
	    	Connection conn = DriverManager.getConnection(SOURCE_CONTROL_DB_URL, "DB_USER_PLACEHOLDER", "DB_PASSWORD_PLACEHOLDER");
	     
	    	try {
	    	// This one statement runs the query for each table in turn; each new query replaces
	    	// the previous result set once that table's loop is done.
	    	Statement stmt = conn.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY  );


	    	for ( String dbName: dbNames)
	    	{
	    		ResultSet srs = stmt.executeQuery("SELECT * FROM " + dbName);
	    		while ( srs.next() )
            	{
	    			
	   				 	parent_id = srs.getLong("parent_id");
	    			 	byte[] data = srs.getBytes("data");
	    			 	// Text values are escaped because they are pasted into quoted literals
	    			 	// below; parent_id is a long and is pasted unquoted.
	    			 	String parent_name = escapeSql(srs.getString("parent_name"));
	    			 	String user_name = escapeSql(srs.getString("user_name"));
	    			 	// getTimestamp returns a java.sql.Timestamp, which keeps the time of day and prints as
	    			 	// yyyy-mm-dd hh:mm:ss.f. That same text is used in the insert and in both updates, so
	    			 	// they match.
	    			 	Date time_stamp = srs.getTimestamp("timestamp");
	    			 	file_name = escapeSql(srs.getString("file_name"));
	    			 	String type = escapeSql(srs.getString("type"));
	    			 	String source_id = escapeSql(srs.getString("source_id"));
	    			 	byte[] user_comment = srs.getBytes("user_comment");
	    			 	
	    			 	// A new connection is opened per row and closed in the finally below; the
	    			 	// updates must use this same connection because PostgreSQL's currval
	    			 	// returns the value drawn in the current session.
	    			 	Connection conn2 = DriverManager.getConnection(SOURCE_DESTINATION_PREFIX + dbName, "DB_USER_PLACEHOLDER", "DB_PASSWORD_PLACEHOLDER");
	    			 
	    			 	try {
	    			 	Statement stmnt = conn2.createStatement();
	    			 	String insert;
	    			 	
	    			 		// The row is inserted without data and user_comment. Those are written
	    			 		// next by updates that find the row by the id this connection just drew
	    			 		// (currval), so a row with the same values keeps its own.
	    			 		insert = "insert into source_control "+
				 			"( id, parent_id,parent_name,type, source_id, user_name,timestamp, file_name ) values " +
				 			"( nextval( 'source_control_id_seq' ), " + parent_id + ", "+
				 			"'"+ parent_name +"', "+
				 			"'" + type + "', "+
				 			"'"	+ source_id +"', "+
				 			"'" + user_name + "', "+
				 			"'"	+ time_stamp + "', "+
				 			"'" + file_name + "' )";
	    			 		
    			 		// If the insert throws, the exception passes to the outer catch and stops
    			 		// the export, unlike the two updates below.
    			 		stmnt.executeUpdate(insert);
    			 		stmnt.close();
    			 		
    			 		// The single ? is bound to the data bytes by writeByteArray; the other
    			 		// conditions are written as text.
    			 		sql_data = "UPDATE source_control " +
	    			 			   "SET data = ? WHERE id = currval('source_control_id_seq') AND parent_id ="+parent_id +
	    			 			   " AND parent_name='"+parent_name + 
	    			 			   "' AND type='" + type +
	    			 			   "' AND source_id='"+ source_id +
	    			 			   "' AND user_name='"+ user_name +
	    			 			   "' AND timestamp='"+ time_stamp +
	    			 			   "' AND file_name='"+ file_name +
	    			 			   "'";
    			 		
    			 		sql_comment = "UPDATE source_control " +
		 			                  "SET user_comment = ? WHERE id = currval('source_control_id_seq') AND parent_id =" + parent_id +
		 			                  " AND parent_name='" + parent_name +
		 			                  "' AND type='" + type +
		 			                  "' AND source_id='" + source_id +
		 			                  "' AND user_name='" + user_name +
		 			                  "' AND timestamp='" + time_stamp + 
		 			                  "' AND file_name='" + file_name +
		 			                  "'";
    			 		
    			 		try{
	    			 		writeByteArray( data,conn2,  sql_data); 
    			 		}catch (Exception e) 
    			 		{
    			 			// A failed data write is counted and its statement printed, and the
    			 			// row still goes on to the comment update.
    			 			num_errors++;
	    			 		System.out.println("BAD SOURCE CONTROL DATA: " + sql_data);
    			 		}
		 			
    			 		try{
		    			 	// Failures of the comment write are neither counted nor printed.
		    			 	writeByteArray( user_comment, conn2, sql_comment);
    			 		}catch(Exception ex){
    			 		}
    			 	} finally {
    			 	conn2.close();
    			 	}
            	}
	    	}
	    	} finally {
	    	// The source connection is closed even when an exception escapes the loop.
	    	conn.close();
	    	}
	    	// This count is printed only when every table finishes without an exception reaching
	    	// the outer catch.
	    	System.out.println("Num Errors = " + num_errors);
	    }catch (Exception e){
	 		// The printed statements may belong to an earlier row, because they are only rebuilt
	 		// after that row's insert succeeds.
	 		e.printStackTrace();
	 		System.out.println("DATA: "    + sql_data);
	 		System.out.println("COMMENT: "+ sql_comment);
	 	}
    }

    /**
     * Doubles single quotes so the value can be placed inside a SQL string literal.
     */
    private static String escapeSql(String value)
    {
        // String.valueOf turns null into the text null, so a null column becomes that literal
        // text; it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    private void writeByteArray( byte[] bytea, Connection conn, String sql ) throws Exception
    {
        PreparedStatement preparedStatement = conn.prepareStatement( sql );
        // For a ByteArrayInputStream, available() equals the array length, so 3 bytes are bound
        // with a length of 3.
        ByteArrayInputStream inStream = new ByteArrayInputStream( bytea != null ? bytea : new byte[0] );
        // A null array is written as SQL NULL of type BINARY rather than as an empty value.
        if(bytea!=null)
        	preparedStatement.setBinaryStream( 1, inStream, inStream.available() );
        else
        	preparedStatement.setNull(1, java.sql.Types.BINARY);
        preparedStatement.executeUpdate();
        preparedStatement.close();
        inStream.close();
    }
    
    /**
     * This class takes the Source Control data per database creates a new database id
     * and exports the data to the new id
     * @param args
     */
    public static void main(String[] args) 
    {
	 	// Arguments are ignored; all connection settings come from the class constants.
	 	SourceControlExporter exporter = new SourceControlExporter();
	    exporter.export();
	  
	}
  }
