/*
 * Outcome of one analysis run; only SUCCESS lets results be formatted.
 */
package com.sydador.androspecter.result;

public enum AnalysisStatus {
    SUCCESS,
    FAILED,
    TIMED_OUT,
    CANCELLED
}
