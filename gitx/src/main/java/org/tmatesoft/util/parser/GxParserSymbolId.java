package org.tmatesoft.util.parser;

/**
 * Names a grammar rule or an evaluation of a {@link GxParser}. Usually implemented by an enum.
 */
public interface GxParserSymbolId {
}
