/*
 * Binds search results to a two-level list: each group is one matched document (name, hit count,
 * thumbnail chosen from its path's extension) and each child is one hit showing its page and a
 * highlighted snippet rendered from HTML. Groups and children are read straight from the list
 * passed to the constructor, so that list must not change without the adapter being refreshed.
 * Each child's menu button carries its group and page in its tag, and the adapter itself handles
 * that click by opening the document in a viewer chosen from the global search type.
 */
package com.telrilio.mymediapro.search_text;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.mymediapro.R;
import com.telrilio.mymediapro.app.MyApp;
import com.telrilio.mymediapro.base.BaseActivity;
import com.telrilio.mymediapro.search_text_pro.SearchUtils;
import com.telrilio.mymediapro.util.MyImageUtil;

import java.util.ArrayList;

public class ExpListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    private Context mContext;
    private ArrayList<SearchGroupModel> mGroups;
    /**
     * Fetched once from the application singleton and reused for every group thumbnail.
     */
    private MyImageUtil mMyImageUtil;

    public ExpListAdapter(Context context, ArrayList<SearchGroupModel> groups) {
        this.mContext = context;
        this.mGroups = groups;
        this.mMyImageUtil = MyApp.getInstance().getMyImageUtil();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with 3 hits expands into 3 child rows.
        return mGroups.get(groupPosition).getItemsCount();
    }

    @Override
    public SearchGroupModel getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public SearchItemModel getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).getChildAtPosition(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; child ids repeat across groups (every group's first child is
        // 0), so a child is identified only together with its group position.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Rows are recycled: a null convertView means a fresh group_view is inflated, otherwise
        // the old row is rebound, so every field below must be set on each call.
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.group_view, null);
        }
        SearchGroupModel group = mGroups.get(groupPosition);
        TextView textGroup = (TextView) v.findViewById(R.id.textGroup);
        TextView count = (TextView) v.findViewById(R.id.count);
        TextView blankView = (TextView) v.findViewById(R.id.type);
        ImageView image = (ImageView) v.findViewById(R.id.image);
        ImageView openCloseImageView = (ImageView) v.findViewById(R.id.openCloseImageView);
        String name = group.getName();
        textGroup.setText(name);
        count.setText(String.valueOf(group.getItemsCount()));
        String path = group.getPath();
        String type = "";
        try {
            // The extension is whatever follows the last dot: "docs/report.pdf" gives "pdf"; with
            // no dot lastIndexOf is -1, so the whole path is kept; a null path throws and the type
            // stays empty.
            type = path.substring(path.lastIndexOf(".") + 1, path.length());
        } catch (Exception e) {

        }
        mMyImageUtil.setThumbDocumentSearch(group.getPath(), image, type, blankView);
        // Both background and arrow are set in each branch because a recycled row may still show
        // the other state.
        if (isExpanded) {
            v.setBackgroundResource(R.drawable.drop_shadow_view);
            openCloseImageView.setImageResource(R.drawable.ic_open);
        } else {
            v.setBackgroundResource(R.drawable.selector_row);
            openCloseImageView.setImageResource(R.drawable.ic_close_gray);
        }
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.child_view, null);
        }
        SearchGroupModel group = mGroups.get(groupPosition);
        SearchItemModel child = group.getChildAtPosition(childPosition);
        TextView count = (TextView) v.findViewById(R.id.count);
        // In a child row this view shows the hit's page string.
        count.setText(child.getPage());
        TextView textChild = (TextView) v.findViewById(R.id.textChild);
        ImageButton menuOpen = (ImageButton) v.findViewById(R.id.menuOpen);
        // Pairing the group with this hit's page lets the one shared onClick know which document
        // and page the button belongs to; it is reset on every bind because rows are recycled.
        menuOpen.setTag(Pair.create(group, child.getPage()));
        menuOpen.setOnClickListener(this);
        // The snippet holds HTML markup from the highlighter, so it is parsed rather than set as
        // plain text.
        textChild.setText(Html.fromHtml(child.getContent()));
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.menuOpen:
                Pair<SearchGroupModel, String> value = (Pair<SearchGroupModel, String>) v.getTag();
                SearchGroupModel group = value.first;
                String page = value.second;
                String title = group.getName();
                String path = group.getPath();
                int type = group.getType();
                // The global search type is read at click time; types 0–3 pick the text, PDF, HTML
                // or document viewer, and only the PDF viewer gets the page, with path before
                // title in its argument order.
                switch (BaseActivity.mSearchType) {
                    case 0:
                        SearchUtils.openTextInner(mContext, title, path);
                        break;
                    case 1:
                        SearchUtils.openPdfInner(mContext, path, title, page);
                        break;
                    case 2:
                        SearchUtils.openHtmlInner(mContext, title, path);
                        break;
                    case 3:
                        SearchUtils.openDocInner(mContext, title, path);
                        break;
                    case 4:
                        // Type 4 defers to the group's own type, mapped with the same 0–3 scheme;
                        // any other value opens nothing.
                        switch (type) {
                            case 0:
                                SearchUtils.openTextInner(mContext, title, path);
                                break;
                            case 1:
                                SearchUtils.openPdfInner(mContext, path, title, page);
                                break;
                            case 2:
                                SearchUtils.openHtmlInner(mContext, title, path);
                                break;
                            case 3:
                                SearchUtils.openDocInner(mContext, title, path);
                                break;

                        }
                }
                break;
        }
    }
}
