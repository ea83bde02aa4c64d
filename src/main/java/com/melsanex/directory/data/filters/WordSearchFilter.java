/*
 * Ranks named items against a multi-word query, where each query word must be a prefix of some
 * word in the item's display name. performFiltering records, for each matching item, which query
 * word hit which name word. It then sorts the hits with MatchComparator and returns them with the
 * query and match map in a SearchResults bundle. publishResults copies that bundle into the
 * fields, and applyFilteredStyling later reads those fields to bold the matched words, so all
 * three values must come from the same pass.
 */
package com.melsanex.directory.data.filters;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsanex.directory.data.Named;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.SortedBag;
import org.apache.commons.collections.bag.TreeBag;

public class WordSearchFilter<T extends Named> extends BaseFilter<T> {

    /**
     * Keyed by display name, so items that share a name share one entry.
     */
    private Map<String, MatchData<T>> mMatchData = Collections.emptyMap();
    private String mLastSearchString = "";
    private String[] mLastSearchTerms = {};

    public WordSearchFilter() {
        super();
    }

    public WordSearchFilter(List<T> items, BaseAdapter adapter) {
        super(items, adapter);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Trimmed and lowercased in the US locale, so " Eye " and "eye" are the same query. The
        // constraint must not be null.
        String searchString = constraint.toString().trim().toLowerCase(Locale.US);
        // A repeat of the last non-empty query returns null, and publishResults then leaves
        // everything as it is.
        if (mLastSearchString.length() != 0 && searchString.equals(mLastSearchString)) {
            return null;
        }

        List<T> filteredItems = new ArrayList<T>();
        // Insertion-ordered, so items enter the list in source order before sorting. A later item
        // with the same display name replaces the earlier entry.
        Map<String, MatchData<T>> matchCounts = new LinkedHashMap<String, MatchData<T>>();

        // Filter the list of items based on how many of the search terms they match and the
        // order of those matches
        if (searchString.length() != 0) {
            long start = new Date().getTime();

            for (T item : mAllItems) {
                String itemName = item.getDisplayName();
                String lowerCaseName = itemName.toLowerCase(Locale.US);
                // Preprocess names to replace parentheses and divider symbols with spaces
                // Ex: (eye) -> eye, Eye/Nose & Ear -> eye nose ear
                final Pattern specialCharacters = Pattern.compile("[\\\\()/&-]");
                Matcher matcher = specialCharacters.matcher(lowerCaseName);
                // For example, "Eye/Nose & Ear" becomes "eye nose   ear", which splits into eye,
                // nose and ear. A name starting with one of these symbols gets an empty first
                // word, which still counts in the word total.
                lowerCaseName = matcher.replaceAll(" ");
                String[] itemWords = lowerCaseName.split("\\s+");
                String[] searchWords = searchString.split("\\s+");

                // Match all the search words to the item name
                int maxNumMatches = searchWords.length;
                MatchData<T> matchData = null;
                boolean maxReached = false;
                // Each name word is tried against every query word not yet matched, so one name
                // word can satisfy several query words. Both loops stop once every query word has
                // a match. For example, query "ea n" against eye, nose, ear finds n at word 1 and
                // then ea at word 2, which completes the match.
                for (int itemIdx = 0; itemIdx < itemWords.length && !maxReached; itemIdx++) {
                    String itemWord = itemWords[itemIdx];
                    for (int searchIdx = 0; searchIdx < searchWords.length && !maxReached; searchIdx++) {
                        if (matchData != null && matchData.hasMatchedSearchWordOrdinal(searchIdx)) {
                            continue;
                        }

                        if (itemWord.startsWith(searchWords[searchIdx])) {
                            boolean firstMatch = (matchData == null);
                            if (firstMatch) {
                                // Created only on the first hit, so items with no hit never enter
                                // the map.
                                matchData = new MatchData<T>(item, maxNumMatches, itemWords.length);
                                matchCounts.put(item.getDisplayName(), matchData);
                            }

                            matchData.addMatch(searchIdx, itemIdx);
                            maxReached = matchData.hasReachedMaxMatches();
                        }
                    }
                }
            }

            // Sort the filtered items
            for (MatchData<T> matches : matchCounts.values()) {
                filteredItems.add(matches.getItem());
            }
            // Every item in the list has an entry in matchCounts, which the comparator depends on.
            Collections.sort(filteredItems, new MatchComparator<T>(matchCounts));

            long end = new Date().getTime();
            EPOCLogger.d("Search and sort took " + (end - start) + "ms");
        }

        FilterResults results = new FilterResults();
        SearchResults<T> searchResults = new SearchResults<T>();
        searchResults.filteredItems = filteredItems;
        searchResults.searchString = searchString;
        searchResults.matchData = matchCounts;

        results.values = searchResults;
        results.count = filteredItems.size();
        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Null means performFiltering skipped a repeated query.
        if (results != null) {
            SearchResults<T> searchResults = (SearchResults<T>) results.values;
            mFilteredItems = searchResults.filteredItems;
            mLastSearchString = searchResults.searchString;
            mMatchData = searchResults.matchData;
            // Split with the same pattern as the query words, so index i here is the same word as
            // search index i in the match data.
            mLastSearchTerms = mLastSearchString.split("\\s+");
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void applyFilteredStyling(final TextView textView, final int position) {
        // XXX TODO - refactor if statements?
        List<T> items = mFilteredItems;
        Map<String, MatchData<T>> matchData = mMatchData;
        String[] searchTerms = mLastSearchTerms;

        // Empty match data means no non-empty query has been published yet, so the text is left
        // unstyled.
        if (!matchData.isEmpty() && !items.isEmpty()) {
            Named item = items.get(position);
            MatchData<T> data = matchData.get(item.getDisplayName());

            // Offsets found in the lowercased display name are applied to the view's current text,
            // so that text is expected to begin with the display name.
            SpannableStringBuilder spanBuilder = new SpannableStringBuilder(textView.getText());
            for (Integer searchIndex : data.matchOccurances.keySet()) {
                // Bold the first word in the name that starts with this search term
                String matchPattern = "\\b" + Pattern.quote(searchTerms[searchIndex]);
                // The \b anchors the term at the start of a word. For the query word "ea" in
                // "Eye/Nose & Ear", the first such match is the "Ea" of "Ear", and that span is
                // bolded.
                Matcher matches = Pattern.compile(matchPattern).matcher(item.getDisplayName().toLowerCase(Locale.US));
                if (matches.find()) {
                    int spanStart = matches.start();
                    int spanEnd = matches.end();
                    spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            textView.setText(spanBuilder);
        }
    }

    /**
     * Per-item record of one pass. matchOccurances maps each matched query-word index to the
     * name-word index it hit. The bag holds those name-word indexes in ascending order and keeps
     * duplicates when one name word matched several query words.
     */
    protected static class MatchData<T> {
        private final T item;
        private final Map<Integer, Integer> matchOccurances;
        private final SortedBag itemWordOrdinals;
        private final int maxMatches;
        private final int itemWordCount;

        public MatchData(T item, int maxNumMatches, int itemWordCount) {
            this.item = item;
            matchOccurances = new TreeMap<Integer, Integer>();
            itemWordOrdinals = new TreeBag();
            maxMatches = maxNumMatches;
            this.itemWordCount = itemWordCount;
        }

        public boolean hasMatchedSearchWordOrdinal(int searchOrdinal) {
            return matchOccurances.containsKey(searchOrdinal);
        }

        public void addMatch(int searchIdx, int itemOrdinal) {
            matchOccurances.put(searchIdx, itemOrdinal);
            itemWordOrdinals.add(itemOrdinal);
        }

        /**
         * True once every query word has a match, which ends both search loops for that item.
         */
        public boolean hasReachedMaxMatches() {
            return (matchOccurances.size() == maxMatches);
        }

        public T getItem() {
            return item;
        }
    }

    /**
     * Carries one pass's output from performFiltering, which Filter runs off the main thread, to
     * publishResults on the main thread.
     */
    private static class SearchResults<T> {
        List<T> filteredItems;
        String searchString;
        Map<String, MatchData<T>> matchData;
    }

    protected static class MatchComparator<T extends Named> implements Comparator<T> {

        private final Map<String, MatchData<T>> matchData;

        public MatchComparator(Map<String, MatchData<T>> matchData) {
            this.matchData = matchData;
        }

        public int compare(T lhs, T rhs) {
            MatchData<T> lhsData = matchData.get(lhs.getDisplayName());
            MatchData<T> rhsData = matchData.get(rhs.getDisplayName());

            SortedBag lhsOrdinals = lhsData.itemWordOrdinals;
            SortedBag rhsOrdinals = rhsData.itemWordOrdinals;

            // Items with more matched query words sort first, because the bag size equals that
            // count.
            int result = rhsOrdinals.size() - lhsOrdinals.size();
            // Items with the same number of matches are prioritized by the order of the values
            // of the matching words.
            if (result == 0) {
                // When both items matched the same name-word positions, names with fewer words
                // come first, then names ordered ignoring case. For example, "Eye" (1 word) sorts
                // before "Eye Surgery" (2 words).
                if (lhsOrdinals.equals(rhsOrdinals)) {
                    // ... To prioritize shorter items with the same matching words, sort by the
                    // total difference in word count.
                    result = lhsData.itemWordCount - rhsData.itemWordCount;

                    // If it's still a tie, sort by name
                    if (result == 0) {
                        result = lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
                    }
                } else {
                    // Otherwise the ascending positions are compared pair by pair, so earlier
                    // matches win: {0,2} sorts before {1,2} because 0 < 1. Both bags are the same
                    // size here, so the iterators run out together.
                    Iterator<Integer> lhsIter = lhsOrdinals.iterator();
                    Iterator<Integer> rhsIter = rhsOrdinals.iterator();

                    while (lhsIter.hasNext() && result == 0) {
                        result = lhsIter.next().compareTo(rhsIter.next());
                    }
                }
            }

            return result;
        }
    }
}
