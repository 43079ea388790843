/*
 * Plain holder of six string values for basic telemetry, with plain getters and setters, no
 * validation and no defaults, so any field left unset stays null. The snake_case field names are
 * the keys Gson's default naming writes, so renaming a field changes the JSON key produced.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.telemetria;

public class BasicDataBody {
    private String pdc;
    private String cli_type;
    private String timestamp;
    private String os_version;
    private String pinpad_basic_data;
    private String pw_clicap;

    public String getPdc() {
        return pdc;
    }

    public void setPdc(String pdc) {
        this.pdc = pdc;
    }

    public String getCli_type() {
        return cli_type;
    }

    public void setCli_type(String cli_type) {
        this.cli_type = cli_type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public String getPinpad_basic_data() {
        return pinpad_basic_data;
    }

    public void setPinpad_basic_data(String pinpad_basic_data) {
        this.pinpad_basic_data = pinpad_basic_data;
    }

    public String getPw_clicap() {
        return pw_clicap;
    }

    public void setPw_clicap(String pw_clicap) {
        this.pw_clicap = pw_clicap;
    }
}
