/*
 * Request body for a log upload: a guid plus the list of entries, which Gson writes under the key
 * "logs" rather than under the field name.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.logs;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LogBody{

   @SerializedName("guid")
   public String guid;

   @SerializedName("logs")
   public ArrayList<LogModel> logsModel;

   public LogBody(String guid, ArrayList<LogModel> logsModel) {
      this.guid = guid;
      this.logsModel = logsModel;
   }

   public String getGuid() {
      return guid;
   }

   public void setGuid(String guid) {
      this.guid = guid;
   }

   public ArrayList<LogModel> getLogsModel() {
      return logsModel;
   }

   public void setLogsModel(ArrayList<LogModel> logsModel) {
      this.logsModel = logsModel;
   }
}
