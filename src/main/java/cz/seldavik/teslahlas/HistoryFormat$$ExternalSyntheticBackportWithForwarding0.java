/*
 * Declares an empty final class with no fields or methods.
 */
package cz.seldavik.teslahlas;

public final /* synthetic */ class HistoryFormat$$ExternalSyntheticBackportWithForwarding0 {
}
