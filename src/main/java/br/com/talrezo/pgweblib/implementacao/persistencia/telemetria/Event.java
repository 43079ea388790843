/*
 * Plain holder for one telemetry event: an event type, a battery level, several per-kind counters
 * and a timestamp, all stored as strings with plain getters and setters and no validation.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.telemetria;

public class Event {
    /**
     * Kept as free text, so nothing here ties the value to a particular enum or range.
     */
    private String event_type;
    private String battery_level;
    /**
     * The counters are strings rather than numbers, so a count must be turned into text before it
     * is set and parsed after it is read. An unset counter is null, not zero.
     */
    private String ended_sell_qtd;
    private String lateral_menu_qtd;
    private String first_open_qtd;
    private String screen_view_qtd;
    private String app_exception_qtd;
    /**
     * As with BasicDataBody, these snake_case names become the JSON keys under Gson's default
     * naming, so renaming a field changes the output.
     */
    private String timestamp;

    public String getEvent_type() {
        return event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(String battery_level) {
        this.battery_level = battery_level;
    }

    public String getEnded_sell_qtd() {
        return ended_sell_qtd;
    }

    public void setEnded_sell_qtd(String ended_sell_qtd) {
        this.ended_sell_qtd = ended_sell_qtd;
    }

    public String getLateral_menu_qtd() {
        return lateral_menu_qtd;
    }

    public void setLateral_menu_qtd(String lateral_menu_qtd) {
        this.lateral_menu_qtd = lateral_menu_qtd;
    }

    public String getFirst_open_qtd() {
        return first_open_qtd;
    }

    public void setFirst_open_qtd(String first_open_qtd) {
        this.first_open_qtd = first_open_qtd;
    }

    public String getScreen_view_qtd() {
        return screen_view_qtd;
    }

    public void setScreen_view_qtd(String screen_view_qtd) {
        this.screen_view_qtd = screen_view_qtd;
    }

    public String getApp_exception_qtd() {
        return app_exception_qtd;
    }

    public void setApp_exception_qtd(String app_exception_qtd) {
        this.app_exception_qtd = app_exception_qtd;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
