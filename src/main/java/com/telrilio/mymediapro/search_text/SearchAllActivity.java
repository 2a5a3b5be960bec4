/*
 * Runs a Lucene full-text search described by a SearchParameters object, read from the launching
 * intent under "EXTRA_PARAM", over up to four private index directories, and shows the hits in an
 * expandable list. onCreate sets up the action bar and calls init, which starts a single-thread
 * executor that runs search off the UI thread. search builds one Query from the type code and runs
 * searchByType on each non-empty index, collecting groups of hits keyed by document name. It then
 * either finishes with a "nothing found" message or passes the groups to createExpandableList,
 * which posts the adapter setup to the UI thread through mHandler. Tapping a hit opens it with a
 * SearchUtils method chosen by the source type of its group.
 */
package com.telrilio.mymediapro.search_text;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.db.MySql;
import com.telrilio.mymediapro.search_text_pro.SearchUtils;
import com.telrilio.mymediapro.util.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class SearchAllActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SearchAllActivity";

    private ExpandableListView mList;
    private RelativeLayout mProgressContainer;
    /**
     * Read from the intent in onCreate; if it is null, search throws on the worker thread, and the
     * runnable in init reports the error and finishes.
     */
    private SearchParameters mSearchParameters;
    /**
     * Set by search on the worker thread and read later by the child-click listener, which passes
     * the raw query text to the viewer it opens.
     */
    private String mQueryStr;

    /**
     * Runs tasks one at a time off the UI thread; it is created in init and shut down in
     * onDestroy.
     */
    private ExecutorService mExecutor;

    /**
     * Created in init on the UI thread, so anything posted to it runs there; the worker uses it
     * for results and toast messages.
     */
    private Handler mHandler;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_search, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; any other item is passed to the superclass, and its
        // result is returned.
        boolean ret = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.menuCollapseAll:
            collapseAllGroups();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    /**
     * Collapses each index from 0 up to the list's current row count.
     */
    private void collapseAllGroups() {
        int size = mList.getCount();
        for (int i = 0; i < size; i++) {
            mList.collapseGroup(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mSearchParameters = (SearchParameters) getIntent()
                .getSerializableExtra("EXTRA_PARAM");

        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            // A null or empty query leaves the default title; any exception here is only printed,
            // so the search still starts.
            try {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                String query = mSearchParameters.query;
                if (!TextUtils.isEmpty(query)) {
                    actionBar.setTitle(query);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        init();
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but does not interrupt a search that is already running.
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void init() {
        final ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        mExecutor = Executors.newSingleThreadExecutor();
        mHandler = new Handler();

        getIntent();
        mProgressContainer = (RelativeLayout) findViewById(R.id.progressContainer);
        mList = (ExpandableListView) findViewById(R.id.list);
        mList.setGroupIndicator(null);

        mProgressContainer.setOnClickListener(this);
        // The overlay stays visible until createExpandableList hides it on the UI thread.
        mProgressContainer.setVisibility(View.VISIBLE);

        // Run the index search off the UI thread
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The query is saved only if search returns normally; a parse error, an
                    // unknown type or an index failure skips the save, shows the exception message
                    // and finishes the activity.
                    search();
                    MySql.saveSearchQuery(SearchAllActivity.this,
                            mSearchParameters.query);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyUtils.showShortMsg(SearchAllActivity.this,
                            "" + e.getLocalizedMessage(), mHandler);
                    finish();
                }
            }
        });
    }

    public void search() throws Exception {
        mQueryStr = mSearchParameters.query;
        int type = mSearchParameters.type;
        int maxResult = mSearchParameters.maxResult;
        Log.i("mSearchParameters", mSearchParameters.toString());
        ArrayList<SearchGroupModel> group = new ArrayList<SearchGroupModel>();
        HashMap<String, SearchGroupModel> map = new HashMap<String, SearchGroupModel>();

        // This StandardAnalyzer parses types 0 and 1, and searchByType also uses it to highlight
        // every type, including type 2.
        Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
        QueryParser parser = null;
        Query query = null;
        // Type codes: 0 parses query syntax, 1 searches the whole text as a phrase, 2 parses with
        // SimpleAnalyzer, 3 is a wildcard term and 4 is a fuzzy term. Types 3 and 4 skip analysis,
        // so the text must match indexed tokens exactly as typed. In those two cases parser stays
        // null, and searchByType never reads it.
        switch (type) {
        case 1:
            parser = new QueryParser(Version.LUCENE_30,
                    "contents", analyzer);
            // Wrapping in quotes makes, for example, hello world into "hello world", which matches
            // only when the two terms are adjacent; a quote inside the input can make parse throw.
            query = parser.parse("\"" + mQueryStr + "\"");
            break;
        case 0:
            parser = new QueryParser(Version.LUCENE_30,
                    "contents", analyzer);
            query = parser.parse(mQueryStr);
            break;
        case 3:
            Term wildcardTerm = new Term("contents",
                    mQueryStr);
            query = new WildcardQuery(wildcardTerm);
            break;
        case 4:
            Term fuzzyTerm = new Term("contents", mQueryStr);
            query = new FuzzyQuery(fuzzyTerm);
            break;
        case 2:
            Analyzer analyzer2 = new SimpleAnalyzer();

            parser = new QueryParser(Version.LUCENE_30,
                    "contents", analyzer2);
            query = parser.parse(mQueryStr);
            break;
        default:
            // Caught by the runnable in init, which shows the message and finishes.
            throw new IllegalArgumentException();

        }
        // getDir creates the directory if it is missing, so checkDir decides whether it holds an
        // index.
        File indexDir = getDir("index",
                Context.MODE_PRIVATE);

        // The first argument is the source type stored on each group; the click handler uses it to
        // pick the viewer. map is cleared after each index, so documents with the same name in
        // different indexes form separate groups.
        if (checkDir(indexDir)) {
            searchByType(0, indexDir, group, map,
                    analyzer, parser, query);
            map.clear();
        }
        indexDir = getDir("index_book",
                Context.MODE_PRIVATE);
        if (checkDir(indexDir)) {
            searchByType(1, indexDir, group, map,
                    analyzer, parser, query);
            map.clear();

        }
        indexDir = getDir("index_html",
                Context.MODE_PRIVATE);
        if (checkDir(indexDir)) {
            searchByType(2, indexDir, group, map,
                    analyzer, parser, query);
            map.clear();
        }

        indexDir = getDir("index_doc",
                Context.MODE_PRIVATE);
        if (checkDir(indexDir)) {
            searchByType(3, indexDir, group, map,
                    analyzer, parser, query);
            map.clear();
        }
        if (group.isEmpty()) {
            MyUtils.showShortMsg(this, R.string.nothing_found, mHandler);
            finish();
        } else {
            createExpandableList(group);
        }
    }

    /**
     * listFiles returns null for a non-directory or an I/O error; the result is true only when at
     * least one entry exists.
     */
    private boolean checkDir(File indexDir) {
        File files[] = indexDir.listFiles();
        return null != files && files.length > 0;
    }

    /**
     * Opens the index at indexDir, takes the top 500 hits for query, and turns each hit into a
     * SearchItemModel with its page, a highlighted fragment and the full stored contents. It
     * appends each item to the group in map for the document's name, then adds the groups from
     * this index to group.
     */
    private void searchByType(int type, File indexDir,
            ArrayList<SearchGroupModel> group,
            HashMap<String, SearchGroupModel> map, Analyzer analyzer,
            QueryParser parser, Query query) throws Exception {
        FSDirectory fileDir = FSDirectory.open(indexDir);
        IndexSearcher indexSearcher = new IndexSearcher(fileDir);

        TopDocs hits = indexSearcher.search(query, 500);

        QueryScorer scorer = new QueryScorer(query,
                "contents");
        Highlighter highlighter = new Highlighter(scorer);
        for (int i = 0; i < hits.scoreDocs.length; i++) {
            ScoreDoc scoreDoc = hits.scoreDocs[i];
            Document doc = indexSearcher.doc(scoreDoc.doc);

            String path = doc.get("path");
            String name = doc.get("name");
            String page = doc.get("page");
            String mime = doc.get("mime");
            String content = doc.get("contents");
            // Stays empty if highlighting throws, including when no fragment is returned and
            // reading index 0 fails.
            String hText = "";
            try {
                hText = highlighter.getBestFragments(analyzer,
                        "contents", content, 1)[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            SearchItemModel item = new SearchItemModel();
            item.setPage(page);
            item.setContent(hText);
            item.setFullContent(content);
            // Hits are grouped per document name
            if (map.containsKey(name)) {
                SearchGroupModel sm = map.get(name);
                sm.addItem(item);
            } else {
                SearchGroupModel sm = new SearchGroupModel();
                sm.setType(type);
                sm.setName(name);
                sm.setPath(path);
                sm.setMime(mime);
                sm.addItem(item);
                map.put(name, sm);
            }
        }

        // Groups are added in HashMap iteration order, not in score order.
        for (SearchGroupModel searchGroupModel : map.values()) {
            group.add(searchGroupModel);
        }
        // Errors while closing are ignored, so a close failure cannot discard results already
        // gathered.
        try {
            indexSearcher.close();
            fileDir.close();
        } catch (Exception e) {
        }
    }

    /**
     * Each group's items are sorted on the calling worker thread; only the view work is posted to
     * the UI thread.
     */
    private void createExpandableList(final ArrayList<SearchGroupModel> group) {
        for (SearchGroupModel searchGroupModel : group) {
            searchGroupModel.sort();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SearchAllActivity ctx = SearchAllActivity.this;
                // If the views are missing, the activity finishes instead of showing results.
                if (null != mList && null != mProgressContainer) {
                    final ExpListAdapter adapter = new ExpListAdapter(
                            SearchAllActivity.this, group);
                    mList.setAdapter(adapter);
                    mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                        @Override
                        public boolean onChildClick(ExpandableListView parent,
                                View v, int groupPosition, int childPosition,
                                long id) {
                            SearchGroupModel groupItem = adapter
                                    .getGroup(groupPosition);
                            SearchItemModel childItem = adapter.getChild(
                                    groupPosition, childPosition);
                            String bookName = groupItem.getName();
                            String path = groupItem.getPath();
                            String mime = groupItem.getMime();
                            String page = childItem.getPage();
                            int type = groupItem.getType();

                            String content = childItem.getContent();
                            String contentFull = childItem.getFullContent();
                            // Type 0 (text index) passes only the snippet; types 1 and 2 also pass
                            // the full contents; type 3 passes path before name and omits the
                            // query. Any other type does nothing.
                            if (type == 0) {
                                SearchUtils.openTxtSearch(
                                        SearchAllActivity.this, bookName, path,
                                        page, mQueryStr, content, mime);

                            } else {
                                if (type == 1) {
                                    SearchUtils
                                            .openPdfSearch(SearchAllActivity.this,
                                                    bookName, path, page,
                                                    mQueryStr, contentFull,
                                                    content, mime);
                                } else {
                                    if (type == 2) {

                                        SearchUtils
                                                .openHtmlSearch(SearchAllActivity.this,
                                                        bookName, path, page,
                                                        mQueryStr, contentFull,
                                                        content, mime);
                                    } else if (type == 3) {
                                        SearchUtils.openDocSearch(SearchAllActivity.this,
                                                path, bookName, page, mime,
                                                content);
                                    }
                                }
                            }
                            // Returning false leaves the click unhandled, so the list still
                            // applies its default child-click handling.
                            return false;
                        }
                    });

                    // With a single result group, it is expanded so its hits show without a tap.
                    if (mList.getCount() == 1) {
                        mList.expandGroup(0);
                    }
                    mProgressContainer.setVisibility(View.GONE);
                } else if (null != ctx) {
                    ctx.finish();
                }
            }
        });
    }

    /**
     * Intentionally empty; registering this listener on the progress overlay makes it clickable,
     * so taps on it are consumed instead of reaching the list beneath.
     */
    @Override
    public void onClick(View v) {

    }
}
