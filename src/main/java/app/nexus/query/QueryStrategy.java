/*
 * Implementations are listed by QueryDialog.getQueryTypes and run once per query.
 */
package app.nexus.query;

import java.util.List;

/**
 * Turns the terms a user typed into the genomic ranges they name. toString() gives the query type
 * shown to the user.
 */
public interface QueryStrategy<T>
{
    QueryResult<T> run(List<String> tokens);
}
