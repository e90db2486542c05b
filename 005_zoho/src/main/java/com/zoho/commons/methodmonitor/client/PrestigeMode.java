/*
 * Sends the method-monitor trees collected for a request to a Prestige socket session. run turns
 * each root in the tree properties' compare map into a tree map through constructTreeJSON and
 * stores the trees in the data store. It then wraps them, together with the store's entry count
 * and API summary, in a JSON object and hands the string to sendPrestigeResponse. That method
 * picks the target: the given session ID, written to locally or forwarded through
 * SocketClientFactory, or, when there is no ID, the first usable entry of the identifier's session
 * set.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.zohofinance.totido.instrument.MethodTraceAgent;
import com.zoho.zohofinance.totido.instrument.agentutil.InstrumentationUtil;
import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataManager;
import com.zoho.zohofinance.totido.instrument.devassist.DataManager.DataStore;
import com.zoho.zohofinance.totido.instrument.devassist.DataManager.RequestConfiguration;
import com.zoho.zohofinance.totido.instrument.extension.socket.PSession;
import com.zoho.zohofinance.totido.instrument.socket.Message;
import com.zoho.zohofinance.totido.instrument.socket.MessageType;
import com.zoho.zohofinance.totido.instrument.socket.SocketClientFactory;
import com.zoho.zohofinance.totido.instrument.socket.SocketSessionFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PrestigeMode extends Mode {

   private static final Logger LOGGER = Logger.getLogger(PrestigeMode.class.getName());

   public PrestigeMode(TreeProperties treeProperties) {

      super(treeProperties);

   }

   public void run() {

      TreeProperties treeProperties = getTreeProperties();

      RequestConfiguration requestConfiguration = DataManager.getInstance().getRequestConfiguration();

      String sessionID = requestConfiguration.getPrestigeSessionID();

      String url = DataManager.getInstance().getRequestConfiguration().getRequestUri();

      String sessionIdentifierID = DataManager.getInstance().getRequestConfiguration().getPrestigeSessionIdentifierID();

      HashMap<String,Object> mapOfTrees = new HashMap<String,Object>();

      if(!treeProperties.getCompareTreeMap().isEmpty()) {
         InvocationMetrics node;
         HashMap<String, Object> treeMap;
         String className;
         // Keys are "package.Class#method". Two roots from the same method produce the same key,
         // and the later one replaces the earlier in the HashMap.
         for(MethodDetailsWrapper nodeName : treeProperties.getCompareTreeMap().keySet()) {
            node = (InvocationMetrics) treeProperties.getCompareTreeMap().get(nodeName);
            className = node.getMethodObj().getPackageName() + "." + node.getMethodObj().getClassName();
            treeMap = constructTreeJSON(node, treeProperties.isEnableLevelConstraint(), treeProperties.getLevelConstraint(), treeProperties.getBuffer());
            mapOfTrees.put(className + "#" + node.getMethodObj().getMethodName(), treeMap);
         }
      }

      DataStore dataStore = treeProperties.getDataStore();
      dataStore.setMethodMonitor(mapOfTrees);

      JSONObject prestigeData = new JSONObject();

      prestigeData.put("UniqueId", dataStore.getEntriesCount());
      prestigeData.put("api_summary", dataStore.getApiSummary().asMap());
      prestigeData.put("MethodMonitor", dataStore.getMethodMonitor());

      String prestigeDataString = prestigeData.toString();

      // internalSocketData is false here, so a session ID that belongs to another application is
      // still forwarded through SocketClientFactory.
      sendPrestigeResponse(sessionID, sessionIdentifierID, prestigeDataString, url, false);

      LOGGER.log(Level.SEVERE, "MM pushed to Prestige");

   }

   public void sendPrestigeResponse(String sessionID, String sessionIdentifier, String response, String requestURI, boolean internalSocketData) {

      try {

         // The result may be null; the debug log below prints it as an empty array in that case.
         Set<String> sessionSet = (Set<String>) SocketSessionFactory.prestigeSessionIdentifierHandler(0, sessionID, sessionIdentifier);

         if (MethodTraceAgent.isDebugModeEnabled()) {

            MethodTraceAgent.log("session {0}, session identifier {1}, request {2}, session set {3}", new Object[]{ sessionID, sessionIdentifier, requestURI, Arrays.toString(sessionSet != null ? sessionSet.toArray() : (new Object[]{})) });

         }

            // Nothing is sent when the session ID is blank and no session set was found.
            if (InstrumentationUtil.isNotBlank(sessionID) || sessionSet != null) {

               // With no session ID, the message goes to the first non-blank ID in the set and the
               // loop stops there, so at most one session receives it.
               if (!InstrumentationUtil.isNotBlank(sessionID)) {

                  String sID;

                  for (Iterator iterator = sessionSet.iterator(); iterator.hasNext();) {

                     sID = (String) iterator.next();

                     if (InstrumentationUtil.isNotBlank(sID)) {

                        PSession session = (PSession) SocketSessionFactory.prestigeSessionHandler(0, null, sID);
                        session.sendBasicWithLock(new Message(MessageType.METHODMONITOR_DATA, response).getMessage());

                        break;
                     }

                  }

               } else {

                  // A session owned by this application is written to directly. Otherwise the data
                  // is relayed, with the session ID passed as both arguments to notify, unless the
                  // caller marked it as internal socket data; in that case it is not sent at all.
                  if (SocketSessionFactory.isSessionFromSameApplication(sessionID)) {

                     PSession session = (PSession) SocketSessionFactory.prestigeSessionHandler(0, null, sessionID);
                     session.sendBasicWithLock(new Message(MessageType.METHODMONITOR_DATA, response).getMessage());

                  } else if (internalSocketData == false) {

                     SocketClientFactory.notify(sessionID, sessionID, response);

                  }

               }
            }

      } catch (Exception e) {

         // Any exception from the lookup or the send is logged and not rethrown, so run still
         // reaches its own log line.
         MethodTraceAgent.log("unable to send prestige data", e);

      }

   }

   /**
    * Identifies the task by the request URI of its tree properties.
    */
   public String toString() {

      return this.getTreeProperties().getRequestUri();

   }
}
