/*
 * Runs a Lucene full-text search over an on-device index and shows the hits grouped by document in
 * an expandable list. onCreate reads the search type from BaseActivity and the SearchParameters
 * extra, then init picks the index directory for that type and closes the screen at once if it is
 * empty. The search runs on a background thread: it builds one query of the requested kind, keeps
 * only hits from the chosen book names, groups hits by document name, and posts the list setup
 * back to the main thread through mHandler. Tapping a hit opens the document in the viewer for the
 * search type.
 */
package com.telrilio.mymediapro.search_text;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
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
import com.telrilio.mymediapro.base.BaseActivity;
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
import org.apache.lucene.search.FieldCacheTermsFilter;
import org.apache.lucene.search.Filter;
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

public class SearchActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SearchActivity";
    private File mIndexDir;
    private FSDirectory mFileDir;
    private Handler mHandler;
    /**
     * Runs the search off the main thread; created only in init when the index directory has
     * files.
     */
    private ExecutorService mExecutor;
    /**
     * Kept as fields so the error path in init can close them when search throws partway.
     */
    private IndexSearcher mIndexSearcher;
    private RelativeLayout mProgressContainer;
    private ExpandableListView mList;
    private ArrayList<String> mBookList;
    private String mQueryStr;
    private SearchParameters mSearchParameters;
    /**
     * Copied from the static BaseActivity value at creation, so index choice and hit opening use
     * the type current when this screen started.
     */
    private int mSearchType;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        }
        return ret;
    }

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
        mSearchType = BaseActivity.mSearchType;
        Intent in = getIntent();
        // Carries the query text, query kind, optional single-book filter and result limit.
        mSearchParameters = (SearchParameters) in.getSerializableExtra("EXTRA_PARAM");

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            // A missing parameters extra throws at the query read and is only logged, leaving the
            // default title.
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
        // The executor is not created when init() finishes early
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
        super.onDestroy();
    }

    private boolean checkDir(File indexDir) {
        // listFiles returns null when the path is not a readable directory, so both null and zero
        // entries count as no index.
        File[] files = indexDir.listFiles();
        return files != null && files.length > 0 ? true : false;
    }

    private void init() {
        // Types 0–3 each have their own private index directory; getDir creates it if absent, so
        // an index never built shows up as empty.
        if (mSearchType == 0) {
            mIndexDir = getDir("index", MODE_PRIVATE);
        } else if (mSearchType == 1) {
            mIndexDir = getDir("index_book", MODE_PRIVATE);
        } else if (mSearchType == 2) {
            mIndexDir = getDir("index_html", MODE_PRIVATE);
        } else if (mSearchType == 3) {
            mIndexDir = getDir("index_doc", MODE_PRIVATE);
        }
        // With no index files the screen reports nothing found and closes without starting a
        // search.
        if (!checkDir(mIndexDir)) {
            MyUtils.showShortMsg(this, R.string.nothing_found);
            finish();
        } else {
            ActionBar ab = getActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            mExecutor = Executors.newSingleThreadExecutor();
            // Created on the main thread, so runnables posted to it from the search thread run on
            // the UI thread.
            mHandler = new Handler();
            // Book names that serve as the search filter when no single book is given.
            mBookList = getIntent().getStringArrayListExtra("EXTRA_BOOKS_LIST");
            mProgressContainer = (RelativeLayout) findViewById(R.id.progressContainer);
            mList = (ExpandableListView) findViewById(R.id.list);
            mList.setGroupIndicator(null);
            // Setting a click listener makes the overlay clickable, so touches are consumed while
            // the search runs instead of reaching the list beneath.
            mProgressContainer.setOnClickListener(this);
            // Display progress bar
            mProgressContainer.setVisibility(View.VISIBLE);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        search();
                        // The query is saved to history only after search returns without
                        // throwing.
                        MySql.saveSearchQuery(SearchActivity.this, mSearchParameters.query);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A search that threw skipped its own close block.
                        try {
                            if (mIndexSearcher != null) mIndexSearcher.close();
                            if (mFileDir != null) mFileDir.close();
                        } catch (Exception e1) {
                        }
                        MyUtils.showShortMsg(SearchActivity.this, "" + e.getLocalizedMessage(), mHandler);
                        finish();
                    }
                }
            });
        }
    }

    public void search() throws Exception {
        mQueryStr = mSearchParameters.query;
        String filterBook = mSearchParameters.filterBook;
        int type = mSearchParameters.type;
        int maxResult = mSearchParameters.maxResult;
        Log.i("mSearchParameters", mSearchParameters.toString());
        // Zero means no limit was given and falls back to 100 hits.
        if (maxResult == 0) {
            maxResult = 100;
        }

        ArrayList<SearchGroupModel> group = new ArrayList<SearchGroupModel>();
        // Keys groups by document name so hits from the same document merge into one group.
        HashMap<String, SearchGroupModel> map = new HashMap<String, SearchGroupModel>();
        mFileDir = FSDirectory.open(mIndexDir);
        Log.i("|||", mFileDir.getFile().getAbsolutePath());
        mIndexSearcher = new IndexSearcher(mFileDir);
        Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
        Query query;
        // Kind 0 parses the text with standard query syntax, 1 wraps it in quotes as an exact
        // phrase, 2 parses with SimpleAnalyzer (splits on non-letters, lowercases), 3 is a
        // wildcard term and 4 a fuzzy term; kinds 3 and 4 use the text as one raw term. Any other
        // kind throws, which init's catch reports before closing.
        switch (type) {
        case 0:
            QueryParser parser = new QueryParser(Version.LUCENE_30, "contents", analyzer);
            query = parser.parse(mQueryStr);
            break;
        case 1:
            QueryParser parser2 = new QueryParser(Version.LUCENE_30, "contents", analyzer);
            query = parser2.parse("\"" + mQueryStr + "\"");
            break;
        case 2:
            QueryParser parser3 = new QueryParser(Version.LUCENE_30, "contents", new SimpleAnalyzer());
            query = parser3.parse(mQueryStr);
            break;
        case 3:
            Term termW = new Term("contents", mQueryStr);
            query = new WildcardQuery(termW);
            break;
        case 4:
            Term termF = new Term("contents", mQueryStr);
            query = new FuzzyQuery(termF);
            break;
        default:
            throw new IllegalArgumentException();
        }
        Filter filter;
        // FieldCacheTermsFilter keeps only documents whose "name" field equals one of the given
        // terms: the single filterBook if set, otherwise each entry of the book list.
        if (filterBook != null) {
            filter = new FieldCacheTermsFilter("name", filterBook);
        } else {
            filter = new FieldCacheTermsFilter("name", mBookList.toArray(new String[0]));
        }

        // Returns at most maxResult hits in score order.
        TopDocs hits = mIndexSearcher.search(query, filter, maxResult);
        QueryScorer scorer = new QueryScorer(query, "contents");
        Highlighter highlighter = new Highlighter(scorer);
        for (int i = 0; i < hits.scoreDocs.length; i++) {
            ScoreDoc scoreDoc = hits.scoreDocs[i];
            Document doc = mIndexSearcher.doc(scoreDoc.doc);
            String path = doc.get("path");
            String name = doc.get("name");
            String page = doc.get("page");
            String mime = doc.get("mime");
            String content = doc.get("contents");

            String hText = "";
            try {
                // Takes the one best fragment with matched terms wrapped in HTML; if highlighting
                // fails or returns no fragment (index 0 of an empty array throws), the snippet
                // stays empty and the hit is still listed.
                hText = highlighter.getBestFragments(analyzer, "contents", content, 1)[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            SearchItemModel item = new SearchItemModel();

            item.setPage(page);
            item.setContent(hText);
            item.setFullContent(content);

            // Example: hits A page 3, B page 1, A page 7 give group A with pages 3 and 7 and group
            // B with page 1; path and mime come from the first hit of each name.
            if (map.containsKey(name)) {
                SearchGroupModel sm = map.get(name);
                sm.addItem(item);
            } else {
                SearchGroupModel sm = new SearchGroupModel();
                sm.setName(name);
                sm.setPath(path);
                sm.setMime(mime);
                sm.addItem(item);
                map.put(name, sm);
            }

        }

        // Groups come out in HashMap order, not by best score.
        for (SearchGroupModel searchGroupModel : map.values()) {
            group.add(searchGroupModel);
        }
        // Releases the index before any UI work; failures while closing are ignored.
        try {
            mIndexSearcher.close();
            mFileDir.close();
        } catch (Exception e) {
        }
        // Still on the background thread, so the message is routed through mHandler.
        if (group.isEmpty()) {
            MyUtils.showShortMsg(this, R.string.nothing_found, mHandler);
            finish();
        } else {
            createExpandableList(group);
        }

    }

    private void createExpandableList(final ArrayList<SearchGroupModel> group) {
        for (SearchGroupModel searchGroupModel : group) {
            // Each group's items are sorted before the adapter sees them, while still off the main
            // thread.
            searchGroupModel.sort();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SearchActivity ctx = SearchActivity.this;
                // The adapter is attached only when both views exist; otherwise the activity is
                // closed.
                if (mList != null && mProgressContainer != null) {
                    final ExpListAdapter adapter = new ExpListAdapter(SearchActivity.this, group);
                    mList.setAdapter(adapter);
                    mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                long id) {
                            SearchGroupModel groupItem = adapter.getGroup(groupPosition);
                            SearchItemModel childItem = adapter.getChild(groupPosition, childPosition);
                            String bookName = groupItem.getName();
                            String path = groupItem.getPath();
                            String mime = groupItem.getMime();
                            String page = childItem.getPage();
                            String content = childItem.getContent();
                            String contentFull = childItem.getFullContent();
                            // The viewer depends on the type captured at creation; each receives
                            // the query and snippet, and the PDF and HTML viewers also the full
                            // page text.
                            if (mSearchType == 0) {
                                SearchUtils.openTxtSearch(SearchActivity.this, bookName, path, page, mQueryStr, content, mime);
                            } else if (mSearchType == 1) {
                                SearchUtils.openPdfSearch(SearchActivity.this, bookName, path, page, mQueryStr, contentFull, content,
                                        mime);
                            } else if (mSearchType == 2) {
                                SearchUtils.openHtmlSearch(SearchActivity.this, bookName, path, page, mQueryStr, contentFull,
                                        content, mime);
                            } else if (mSearchType == 3) {
                                SearchUtils.openDocSearch(SearchActivity.this, path, bookName, page, mime, content);
                            }

                            // Returning false leaves the click unconsumed, so the list still
                            // applies its default handling.
                            return false;
                        }
                    });
                    // With a single group (one row while collapsed) it is expanded at once, so its
                    // hits show without a tap.
                    if (mList.getCount() == 1) {
                        mList.expandGroup(0);
                    }
                    // Hidden only after the adapter is set, so the overlay blocks input until
                    // results are in place.
                    mProgressContainer.setVisibility(View.GONE);
                } else if (ctx != null) {
                    ctx.finish();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }
}
