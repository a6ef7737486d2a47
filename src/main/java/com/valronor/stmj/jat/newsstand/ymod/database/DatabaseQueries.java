package com.valronor.stmj.jat.newsstand.ymod.database;

public class DatabaseQueries {

    /**
     * Method is used to get the query which lists every journal with each of its issues; a
     * journal without issues comes once, with empty issue columns.
     */
    public static String getQueryForJournalIssueJoin() {
        return "SELECT journal.journal_id, journal.title, issue.issue_id, issue.title AS issue_title"
                + " FROM journal LEFT JOIN issue ON journal.journal_id = issue.journal_id"
                + " ORDER BY journal.journal_id, issue.issue_id";
    }
}
