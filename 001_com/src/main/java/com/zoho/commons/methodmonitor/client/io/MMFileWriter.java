package com.zoho.commons.methodmonitor.client.io;

import com.zoho.commons.methodmonitor.client.dataholder.TransactionState;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders method-tree and query JSON as indented plain text. Each nesting level adds three spaces.
 */
public class MMFileWriter {

	private static final Logger LOGGER = Logger.getLogger(MMFileWriter.class.getName());

	/**
	 *
	 * This method is used to write the method tree values to the given file
	 *
	 * @param writer  writes the value to the given location
	 * @param level count of indentation
	 * @param treeObject Method tree object in JSON format
	 */
	public static void  writeTree(Writer writer, long level, JSONObject treeObject) {
		try {
			writer.write(System.lineSeparator());
			writeSpaceBasedOnLevel(level, writer);
			// The time field is a string parsed as a double. A non-numeric value throws
			// NumberFormatException, which propagates because only IOException is caught.
			Double timetakenDouble = Double.valueOf(treeObject.getString("time"));
			// At level 2 this writes six spaces, then "L2-->", the method name, "(1.50ms)(count:"
			// and the count, then ")".
			writeMulti(writer, "L", String.valueOf(level), "-->", treeObject.getString("methodName"), "(", convertToPrecision(timetakenDouble), "ms)(count:", treeObject.getString("count"), ")");
			if (treeObject.has("childNodes")) {
				JSONArray childArray = treeObject.getJSONArray("childNodes");
				for (int i = 0; i < childArray.length(); i++) {
					// Children are written depth-first in array order, one level deeper than their
					// parent.
					writeTree(writer, level + 1, childArray.getJSONObject(i));
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while printing tree ", e);
		}
	}
	/**
	 *<p>
	 *This method is used to write the query and transaction details of a method tree node to the given file
	 *</p>
	 * @param writer writes the value to the given location
	 * @param level count of indentation
	 * @param commandArray Method Tree query node in JSON format
	 */
	public static void writeQueryTree(Writer writer,long level, JSONArray commandArray) {
		try {
			// Starts true so the first transaction gets a leading separator even when no query
			// came before it.
			boolean isPreviousEntryQuery = true;
			for(int i = 0; i < commandArray.length(); i++) {
				JSONObject command = commandArray.getJSONObject(i);
				String type = command.getString("type");
				// Entries whose type is neither Query nor Transaction are skipped without output.
				if(type.equals("Query")) {
					writeQuery(writer,command,level+1);
					isPreviousEntryQuery = true;
				}
				else if (type.equals("Transaction")){
					if(isPreviousEntryQuery) {
						writeQuerySeparator(writer);
					}
					writer.write(System.lineSeparator());
					writeSpaceBasedOnLevel(level+1, writer);
					int entryState = command.getInt("entryState");
					int txnNumber = command.getInt("txnNumber");
					if(entryState == TransactionState.TxnStates.BEGIN.getTxnStateAsInt()) {
						writer.write("Txn No : " + txnNumber + " - Started");
					}
					else if(entryState == TransactionState.TxnStates.RESUME.getTxnStateAsInt()) {
						writer.write("Txn No : " + txnNumber + " - Resumed");
					}
					if(command.has("QueryDetails")) {
						writer.write(System.lineSeparator());
						JSONArray queryArray = command.getJSONArray("QueryDetails");
						for(int k=0 ; k<queryArray.length();k++) {
							JSONObject queryDetails = queryArray.getJSONObject(k);
							writeQuery(writer,queryDetails,level+2);
						}
						writer.write(System.lineSeparator());
					}
					int exitState = command.getInt("exitState");
					writer.write(System.lineSeparator());
					writeSpaceBasedOnLevel(level+1,writer);
					// Exit states below 5 get a duration line, but a label is written only for
					// COMMIT or ROLLBACK. SUSPEND gets a label without a duration.
					if(exitState < 5 ) {
						if(exitState == TransactionState.TxnStates.COMMIT.getTxnStateAsInt()) {
							writer.write("Txn No : " + txnNumber + " - Commited");
						}
						else if(exitState == TransactionState.TxnStates.ROLLBACK.getTxnStateAsInt()) {
							writer.write("Txn No : " + txnNumber + " - Rollbacked");
						}
						// Nanoseconds divided by 1,000,000 give milliseconds, so 2,500,000 ns
						// prints as "2.50".
						writeMulti(writer,"   ", "Time taken :", convertToPrecision(Double.valueOf(command.getDouble("transactionDurationInNanos"))/ 1000000), " ms");
					}
					else if(exitState == TransactionState.TxnStates.SUSPEND.getTxnStateAsInt()) {
						writer.write("Txn No : " + txnNumber + " - Suspended");
					}
					writeQuerySeparator(writer);
					// Each transaction block already ends with a separator, so the next
					// transaction must not add another.
					isPreviousEntryQuery = false;
				}
			}
		}  catch (IOException e) {
		LOGGER.log(Level.SEVERE, "Exception while printing tree ", e);
		}
	}
	private static void writeQuery(Writer writer,JSONObject queryDetails,long no_of_spaces) throws IOException {
		writer.write(System.lineSeparator());
		writeSpaceBasedOnLevel(no_of_spaces,writer);
		writeMulti(writer,"SAS ID : ", String.valueOf(queryDetails.get("sasId")),"  CLUSTER-IP : ",queryDetails.getString("clusterIp"), "  DURATION : ", convertToPrecision(Double.valueOf(queryDetails.getDouble("queryDuration"))/1000000), " ms");
		writer.write(System.lineSeparator());
		writeSpaceBasedOnLevel(no_of_spaces,writer);
		writeMulti(writer, queryDetails.getString("queryString"));
		writer.write(System.lineSeparator());
	}
	private static void writeQuerySeparator(Writer writer) throws IOException {
		// Uses a literal "\n", not System.lineSeparator() as the rest of the output does.
		writer.write("\n-------------------------------------------------------------------------------\n");
	}
	private static void writeSpaceBasedOnLevel(long level, Writer writer) throws IOException {
		// A level of zero or less writes no indentation.
		for (int j = 1; j <= level; j++) {
			writer.write("   ");
		}
	}

	/**
	 * This method is used to write the string array <b>values</b> to the given file
	 *
	 * @param writer writes the value to the given location
	 * @param values Multiple values which are to be written
	 * @throws IOException if writing fails
	 */
	public static void writeMulti(Writer writer, String...values) throws IOException {
		String methodName = "";
		for (String value : values) {
			methodName += value;
			writer.write(value);
		}
	}

	/**
	 * Values under 0.1 ms keep three decimals so they don't print as 0.00, e.g. 0.046 prints as
	 * "0.046" and 12.3 as "12.30". Formatting follows the default locale, so the decimal separator
	 * may be a comma.
	 */
	private static String convertToPrecision(double callDurationMillis) {
		String timetaken = "";
		if (callDurationMillis >= 0.1) {
			timetaken = String.format("%.2f", callDurationMillis);
		} else {
			timetaken = String.format("%.3f", callDurationMillis);
		}
		return timetaken;
	}
}
