/*
 * One log entry in JSON form, filled through its setters by LeituraLogs. Gson writes the
 * camel-case fields under the snake-case keys log_type and cli_type.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.logs;

import com.google.gson.annotations.SerializedName;

public class LogModel {

   /**
    * Holds the yyyy-MM-dd'T'HH:mm:ss.SSSZ string built by LeituraLogs, ending in an offset such as
    * -0300.
    */
   @SerializedName("timestamp")
   public String timestamp;
   @SerializedName("message")
   public String message;
   /**
    * One of comms, ppsers or tombstone, or empty when the path named none of them.
    */
   @SerializedName("log_type")
   public String logType;
   @SerializedName("pdc")
   public String pdc;
   @SerializedName("cli_type")
   public String cliType;

   public void setPdc(String pdc) {
      this.pdc = pdc;
   }

   public void setTimestamp(String timestamp) {
      this.timestamp = timestamp;
   }

   public void setLogType(String logType) {
      this.logType = logType;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public void setCliType(String cliType) {
      this.cliType = cliType;
   }

   public String getTimestamp() {
      return timestamp;
   }

   public String getMessage() {
      return message;
   }

   public String getLogType() {
      return logType;
   }

   public String getPdc() {
      return pdc;
   }

   public String getCliType() {
      return cliType;
   }
}
