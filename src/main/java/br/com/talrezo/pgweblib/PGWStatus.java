/*
 * Declares one operation, sendT5, for implementers to provide.
 */
package br.com.talrezo.pgweblib;

public interface PGWStatus {

    void sendT5();

}
