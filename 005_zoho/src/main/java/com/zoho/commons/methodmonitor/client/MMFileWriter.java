/*
 * Renders method-monitor JSON as indented plain text. writeTree prints a method-call tree
 * depth-first, one line per node. writeQueryTree prints a flat list of query and transaction
 * commands, with separator lines around the transactions. Both indent three spaces per level and
 * format durations through convertToPrecision. Both log and swallow IOException, while JSON lookup
 * errors reach the caller.
 */
package com.zoho.commons.methodmonitor.client;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MMFileWriter {
	
	private static final Logger LOGGER = Logger.getLogger(MMFileWriter.class.getName());
	
	public static void writeTree(Writer writer, long level, JSONObject treeObject){
		
		try {
			writer.write(System.lineSeparator());
			writeSpaceBasedOnLevel(level, writer);
			// The time field is read as a string and parsed, so it must hold numeric text or a
			// NumberFormatException escapes.
			Double timetakenDouble = Double.valueOf(treeObject.getString("time"));
			
			// At level 2 a node prints six spaces and then, for example,
			// L2-->foo(1.50ms)(count:3). Its children follow at level 3 in childNodes order.
			writeMulti(writer, "L",String.valueOf(level),"-->",treeObject.getString("methodName"),"(",
					convertToPrecision(timetakenDouble),"ms)(count:",treeObject.getString("count"), ")");
			
			if(treeObject.has("childNodes")) {
				JSONArray childArray = treeObject.getJSONArray("childNodes");
				for (int i=0; i<childArray.length();i++){
					writeTree(writer, level+1,childArray.getJSONObject(i));
				}
			}
		} catch (IOException e1) {
			LOGGER.log(Level.SEVERE, "Exception while printing tree ",e1);
		}

	}
	
	public static void writeQueryTree(Writer writer, long level, JSONArray commandArray){
		try {
			
			// Starts true so that the first transaction is preceded by a separator. Every
			// transaction ends with one, so consecutive transactions share a single separator.
			boolean isPreviousEntryQuery = true;
			
			for (int i = 0; i < commandArray.length(); i++) {
				
				JSONObject command = commandArray.getJSONObject(i);
				String type = command.getString("type");
				
				// Entries whose type is neither Query nor Transaction are skipped.
				if(type.equals("Query")) {
					writeQuery(writer, command, level+1);
					isPreviousEntryQuery = true;
				} else if(type.equals("Transaction")) {
					
					if(isPreviousEntryQuery) {
						writeQuerySeparator(writer);
					}
					
					writer.write(System.lineSeparator());
					writeSpaceBasedOnLevel(level+1, writer);
					int entryState = command.getInt("entryState");
					int txnNumber = command.getInt("txnNumber");
					// An entry state other than BEGIN or RESUME leaves only the indentation on
					// this line.
					if(entryState == TransactionState.TxnStates.BEGIN.getTxnStateAsInt()) {
						writer.write("Txn No : "+txnNumber+" - Started");
					}
					else if(entryState == TransactionState.TxnStates.RESUME.getTxnStateAsInt()) {
						writer.write("Txn No : "+txnNumber+" - Resumed");
					} 
					
					if(command.has("QueryDetails")) {
						writer.write(System.lineSeparator());
						JSONArray queryArray = command.getJSONArray("QueryDetails");
						for (int k = 0; k < queryArray.length(); k++) {
							JSONObject queryDetails = queryArray.getJSONObject(k);
							writeQuery(writer, queryDetails, level+2);
						}
						writer.write(System.lineSeparator());
					}
					int exitState = command.getInt("exitState");
					writer.write(System.lineSeparator());
					writeSpaceBasedOnLevel(level+1, writer);
					// Every exit state below 5 gets the time-taken text, including values that are
					// neither COMMIT nor ROLLBACK. At 5 or above, only SUSPEND is labelled.
					if(exitState < 5) {
						if(exitState == TransactionState.TxnStates.COMMIT.getTxnStateAsInt()) {
							writer.write("Txn No : "+txnNumber+" - Commited");
						}
						else if(exitState == TransactionState.TxnStates.ROLLBACK.getTxnStateAsInt()) {
							writer.write("Txn No : "+txnNumber+" - Rollbacked");
						}
						// Durations arrive in nanoseconds, so 2500000 becomes 2.5 and prints as
						// 2.50 ms.
						writeMulti(writer,"   ", "Time taken :", convertToPrecision(Double.valueOf(command.getDouble("transactionDurationInNanos"))/1000000), " ms");
					} else if(exitState == TransactionState.TxnStates.SUSPEND.getTxnStateAsInt()) {
						writer.write("Txn No : "+txnNumber+" - Suspended");
					}
					writeQuerySeparator(writer);
					isPreviousEntryQuery = false;
				}
				
			}
		} catch (IOException e1) {
			LOGGER.log(Level.SEVERE, "Exception while printing tree ",e1);
		}
	}
	
	private static void writeQuery(Writer writer, JSONObject queryDetails, long no_of_spaces) throws IOException {

		writer.write(System.lineSeparator());
		writeSpaceBasedOnLevel(no_of_spaces, writer);
		// Writes two lines per query, both at the given indent: the SAS ID, cluster IP and
		// duration, then the query text. sasId goes through get and String.valueOf, so any JSON
		// type prints.
		writeMulti(writer,"SAS ID : ",String.valueOf(queryDetails.get("sasId")),"  CLUSTER-IP : ", 
				queryDetails.getString("clusterIp"),"  DURATION : ", 
				convertToPrecision(Double.valueOf(queryDetails.getDouble("queryDuration"))/1000000), " ms");
		writer.write(System.lineSeparator());
		writeSpaceBasedOnLevel(no_of_spaces, writer);
		writeMulti(writer, queryDetails.getString("queryString"));
		writer.write(System.lineSeparator());
	}

	private static void writeQuerySeparator(Writer writer) throws IOException {
		writer.write("\n-------------------------------------------------------------------------------\n");
	}

	private static void writeSpaceBasedOnLevel(long level, Writer writer) throws IOException {
		// Writes three spaces per level, and a level of 0 or less writes nothing.
		for(int j=1;j<=level;j++)
			writer.write("   ") ;		
	}
	
	/**
	 * Writes each value in order with no separator between them; a null value makes Writer.write
	 * throw NullPointerException.
	 */
	public static void writeMulti(Writer writer, String ... values) throws IOException {
		String methodName = "";
		for (String value : values) {
			methodName = methodName + value;
			writer.write(value);
		}	
	}
	
	private static String convertToPrecision(double callDurationMillis) {
		String timetaken = "";
		// Values from 0.1 up keep two decimals and smaller ones keep three, so 1.5 gives 1.50 and
		// 0.0456 gives 0.046. The decimal separator follows the default locale.
		if(callDurationMillis >= 0.1) {
			timetaken = String.format("%.2f", callDurationMillis);
		} else {
			timetaken = String.format("%.3f", callDurationMillis);
		}
		return timetaken;
	}
}
