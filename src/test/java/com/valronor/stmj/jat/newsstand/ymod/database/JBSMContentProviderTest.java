/*
 * Checks under Robolectric how the app's content provider behaves through a ContentResolver: plain
 * table writes with change notifications, conflict handling on insert that differs by table, paths
 * that run the selection as raw SQL, the journal-issue join, all-or-nothing batches and the
 * rejection of unknown paths.
 */
package com.valronor.stmj.jat.newsstand.ymod.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JBSMContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a provider URI from a bare path, so tests can reach paths that JBSMContract has no
     * constant for.
     */
    private static Uri uri(String path) {
        return Uri.parse("content://" + JBSMContract.AUTHORITY + "/" + path);
    }

    /**
     * Arguments must come in key, value pairs; an odd count reads past the end of the array and
     * throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    /**
     * Returns the column's values in cursor order; the selection is passed without arguments, and
     * null means all rows.
     */
    private List<String> column(Uri uri, String column, String selection) {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return result;
    }

    @Test
    public void tableRecordsAreInsertedQueriedUpdatedAndDeletedWithNotification() {
        Uri config = uri("config");
        // Held in an array so the anonymous observer can increment it; insert, update and delete
        // must each notify the config URI once, for a total of 3.
        final int[] changes = {0};
        resolver.registerContentObserver(config, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });

        resolver.insert(config, values("id", "c1", "data", "first"));
        assertEquals(Arrays.asList("first"), column(config, "data", null));
        // update and delete return the number of rows they touched, and exactly one row has id c1.
        assertEquals(1, resolver.update(config, values("data", "second"), "id = ?", new String[]{"c1"}));
        assertEquals(Arrays.asList("second"), column(config, "data", null));
        assertEquals(1, resolver.delete(config, "id = ?", new String[]{"c1"}));
        assertEquals(0, column(config, "data", null).size());
        assertEquals(3, changes[0]);

        // Every table takes the caller's selection arguments.
        for (String table : new String[]{"editors_and_board", "aim_and_scope"}) {
            resolver.insert(uri(table), values("id", "e1", "data", "old"));
            assertEquals(1, resolver.update(uri(table), values("data", "new"), "id = ?", new String[]{"e1"}));
            assertEquals(Arrays.asList("new"), column(uri(table), "data", null));
        }
    }

    @Test
    public void journalInsertReplacesWhileArticleInsertKeepsTheFirstRecord() {
        resolver.insert(JBSMContract.JournalsTable.CONTENT_URI, values("journal_id", "j1", "title", "old"));
        // The same journal_id goes in twice and the journal table keeps the second title, so a
        // journal insert replaces the row on a key conflict.
        resolver.insert(JBSMContract.JournalsTable.CONTENT_URI, values("journal_id", "j1", "title", "new"));
        resolver.insert(JBSMContract.ArticleTable.CONTENT_URI, values("article_id", "a1", "title", "old"));
        // The same article_id goes in twice without an exception and the first title stays, so an
        // article insert leaves an existing row alone.
        resolver.insert(JBSMContract.ArticleTable.CONTENT_URI, values("article_id", "a1", "title", "new"));

        assertEquals(Arrays.asList("new"), column(JBSMContract.JournalsTable.CONTENT_URI, "title", null));
        assertEquals(Arrays.asList("old"), column(JBSMContract.ArticleTable.CONTENT_URI, "title", null));
    }

    @Test
    public void rawSqlUrisRunTheSelectionAsTheStatement() {
        resolver.insert(JBSMContract.IssueTable.CONTENT_URI, values("issue_id", "i1", "title", "Issue 1"));
        resolver.insert(JBSMContract.ArticleTable.CONTENT_URI, values("article_id", "a1", "issue_id", "i1", "title", "Article"));
        // Passed as the selection; for these paths the provider runs it as the whole statement.
        String sql = "SELECT article.title AS article_title, issue.title AS issue_title"
                + " FROM article JOIN issue ON article.issue_id = issue.issue_id";

        // The path only selects the raw-SQL route and the rows come from the selection's join, so
        // both paths give the one article joined to Issue 1.
        assertEquals(Arrays.asList("Issue 1"), column(uri("ArticleJoinIssuesTbl"), "issue_title", sql));
        assertEquals(Arrays.asList("Article"), column(
                uri("IssueTbl LEFT JOIN Articletbl ON IssueTbl.issue_id = Articletbl.IssueID"), "article_title", sql));
    }

    @Test
    public void journalJoinIssuesListsEveryJournalWithItsIssues() {
        resolver.insert(JBSMContract.JournalsTable.CONTENT_URI, values("journal_id", "j1", "title", "Journal 1"));
        resolver.insert(JBSMContract.JournalsTable.CONTENT_URI, values("journal_id", "j2", "title", "Journal 2"));
        resolver.insert(JBSMContract.IssueTable.CONTENT_URI, values("issue_id", "i1", "journal_id", "j1", "title", "Issue 1"));
        resolver.insert(JBSMContract.IssueTable.CONTENT_URI, values("issue_id", "i2", "journal_id", "j1", "title", "Issue 2"));

        // Worked example: j1 has issues i1 and i2 and j2 has none, so the left join gives j1, j1,
        // j2, with a null issue title on j2's row.
        assertEquals(Arrays.asList("j1", "j1", "j2"), column(uri("JournalJoinIssuesTbl"), "journal_id", null));
        assertEquals(Arrays.asList("Issue 1", "Issue 2", null), column(uri("JournalJoinIssuesTbl"), "issue_title", null));
    }

    @Test
    public void applyBatchCommitsAllOperationsOrNone() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(JBSMContract.JournalsTable.CONTENT_URI)
                .withValues(values("journal_id", "j1")).build());
        operations.add(ContentProviderOperation.newInsert(JBSMContract.JournalsTable.CONTENT_URI)
                .withValues(values("journal_id", "j2")).build());
        resolver.applyBatch(JBSMContract.AUTHORITY, operations);
        assertEquals(Arrays.asList("j1", "j2"), column(JBSMContract.JournalsTable.CONTENT_URI, "journal_id", null));

        // The list still holds the j1 and j2 inserts, so this batch inserts them again, adds j3
        // and ends with an insert to an unknown path.
        operations.add(ContentProviderOperation.newInsert(JBSMContract.JournalsTable.CONTENT_URI)
                .withValues(values("journal_id", "j3")).build());
        operations.add(ContentProviderOperation.newInsert(uri("unknown")).withValues(values("id", "x")).build());
        // Emptying the table first means any journal row seen afterwards could only have come from
        // the failed batch.
        resolver.delete(JBSMContract.JournalsTable.CONTENT_URI, null, null);
        assertThrows(IllegalArgumentException.class, () -> resolver.applyBatch(JBSMContract.AUTHORITY, operations));
        // The unknown path throws after three inserts have run and none of them remain, so the
        // whole batch is rolled back.
        assertTrue(column(JBSMContract.JournalsTable.CONTENT_URI, "journal_id", null).isEmpty());
    }

    @Test
    public void unknownUriFailsToQueryAndToWrite() {
        Uri unknown = uri("unknown");
        // Query, insert, update and delete each throw IllegalArgumentException for a path the
        // provider does not match.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values("id", "x")));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(unknown, values("id", "x"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }
}
