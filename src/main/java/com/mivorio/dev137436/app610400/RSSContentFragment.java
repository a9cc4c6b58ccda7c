/*
 * Shows one feed item in a web view built from the arguments that newInstance packs into a Bundle,
 * which the fragment manager keeps when the fragment is recreated. With openLinkInApp set, the
 * view loads the item's link; otherwise it renders a small page of title, date line and content.
 */
package com.mivorio.dev137436.app610400;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One item of a feed: its title, date line and content in an ExtendedWebView, or the page at its
 * link when links open in the app.
 */
public class RSSContentFragment extends Fragment {

    public static RSSContentFragment newInstance(final String title, final String link, final String content,
                                                 final String dateLine, final boolean openLinkInApp) {
        final Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("LINK", link);
        args.putString("CONTENT", content);
        args.putString("DATE_LINE", dateLine);
        // onCreateView reads these same keys, so a key renamed here must be renamed there too.
        args.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);
        final RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ExtendedWebView webView = new ExtendedWebView(inflater.getContext());
        // With the flag set, the content is not used at all. Otherwise the title and date line are
        // escaped, so "A & B" becomes "A &amp; B", while the content goes in as markup.
        if (args.getBoolean("OPEN_LINK_IN_APP")) {
            webView.loadUrl(args.getString("LINK"));
        } else {
            // Relative links and images in the content resolve against the item's link.
            final String html = "<h3>" + TextUtils.htmlEncode(args.getString("TITLE")) + "</h3><p><small>"
                    + TextUtils.htmlEncode(args.getString("DATE_LINE")) + "</small></p>" + args.getString("CONTENT");
            webView.loadDataWithBaseURL(args.getString("LINK"), html, "text/html", "utf-8", null);
        }
        return webView;
    }
}
