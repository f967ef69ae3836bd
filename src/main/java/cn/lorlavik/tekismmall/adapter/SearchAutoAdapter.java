/*
 * Feeds a search suggestion list from the saved search history. The constructor loads every saved
 * key into history, and performFiltering rebuilds items from it; getCount and getView only read
 * items. prefix keeps the last filter, so initSearchHistory can reload after the history changes
 * and still apply what the user typed.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.data.SearchHistoryHelper;
import cn.lorlavik.tekismmall.entity.SearchAutoData;
import cn.lorlavik.tekismmall.model.SearchHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史Adapter: the saved search keys, newest first, narrowed to those containing the typed
 * text. Each row's arrow hands the click listener a view tagged with the row's SearchAutoData.
 */
public class SearchAutoAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /** At most this many rows are shown; -1 for no limit. */
    private int maxMatch;
    private View.OnClickListener onClickListener;
    /**
     * Every saved key, in load order; items is the filtered subset that is actually shown.
     */
    private List<SearchAutoData> history = new ArrayList<SearchAutoData>();
    private List<SearchAutoData> items = new ArrayList<SearchAutoData>();
    private CharSequence prefix = "";

    public SearchAutoAdapter(Context context, int maxMatch, View.OnClickListener onClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.maxMatch = maxMatch;
        this.onClickListener = onClickListener;
        initSearchHistory();
    }

    /**
     * Reloads the saved keys and applies the last typed text again.
     */
    public void initSearchHistory() {
        history.clear();
        for (SearchHistory h : new SearchHistoryHelper(context).loadSearchHistory()) {
            SearchAutoData data = new SearchAutoData();
            data.setContent(h.getKey());
            history.add(data);
        }
        performFiltering(prefix);
    }

    public void performFiltering(CharSequence prefix) {
        this.prefix = prefix == null ? "" : prefix;
        // Matching ignores case and the spaces around the typed text, but not spaces in the stored
        // key: typing " AB " gives key "ab", which matches "Abc". An empty key matches every
        // entry, since contains("") is true.
        String key = this.prefix.toString().trim().toLowerCase();
        items.clear();
        for (SearchAutoData data : history) {
            // Checked before the match, so the loop stops once maxMatch rows are kept. With
            // maxMatch 2 and three matches, only the first two in history order show. Any negative
            // value turns the limit off, and 0 shows nothing.
            if (maxMatch >= 0 && items.size() >= maxMatch) {
                break;
            }
            if (data.getContent().toLowerCase().contains(key)) {
                items.add(data);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < getCount() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_auto, parent, false);
        }
        SearchAutoData data = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_auto_content)).setText(data.getContent());
        View add = convertView.findViewById(R.id.tv_auto_add);
        // Tag and listener are set on every bind because a recycled row still carries another
        // row's data.
        add.setTag(data);
        add.setOnClickListener(onClickListener);
        return convertView;
    }
}
