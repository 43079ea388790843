/*
 * Holds the two parts of the telemetry post: basic terminal data and its event list.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia.telemetria;

import java.util.List;

/**
 * JSON body posted by TelemetriaService: the basic terminal data and its events.
 */
public class TelemetriaRequestBody {
    private BasicDataBody basic_data;
    private List<Event> events;
}
