/*
 * Lists the image search engines on offer, each with a logo, display label, id and flags for size
 * filter and safe search, and maps an id to its MediaFeed. The ids in engines are the keys
 * createSearchFeed compares; any id with no branch, null included, falls back to the Google feed.
 * "mixem" builds one composite feed by calling the same method for each engine MixemConfigManager
 * reports as selected.
 */
package org.dalvavo.models.feeds;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.LinkedList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.search.AjaxGoogleImageFeed;
import org.dalvavo.models.feeds.search.DeviantArtFeed;
import org.dalvavo.models.feeds.search.FlickrFeed;
import org.dalvavo.models.feeds.search.MixemConfigManager;
import org.dalvavo.models.feeds.search.MixemSearchFeed;
import org.dalvavo.models.feeds.search.PicasaFeed;
import org.dalvavo.models.feeds.search.SearchFeed;
import org.dalvavo.models.feeds.search.TumblrFeed;
import org.dalvavo.models.feeds.search.VisualizeusFeed;
import org.dalvavo.models.feeds.search.WikiMediaFeed;
import org.dalvavo.models.feeds.search.YoutubeV3MediaFeed;
import org.dalvavo.models.feeds.search._500PxFeed;

public class SearchEngineInfo {

	public int logoResId;

	public String label;

	/**
	 * Id used as the lookup key by findByEngine and createSearchFeed.
	 */
	public String engine;

	/**
	 * Only the Google entry sets this to true.
	 */
	public boolean acceptSizeFilter;

	public boolean hasSafeSearch;

	SearchEngineInfo(int logoResId, String label, String engine, boolean acceptSizeFilter, boolean hasSafeSearch) {
		this.logoResId = logoResId;
		this.label = label;
		this.engine = engine;
		this.acceptSizeFilter = acceptSizeFilter;
		this.hasSafeSearch = hasSafeSearch;
	}

	public static SearchEngineInfo[] engines = {
			new SearchEngineInfo(R.drawable.google_small, "Google", "google", true, true),
			new SearchEngineInfo(R.drawable.wikimedia, "Wikimedia", "wikim", false, false),
			new SearchEngineInfo(R.drawable.flickr, "Flickr", "flickr", false, true),
			new SearchEngineInfo(R.drawable.picasa, "Picasa", "pica", false, true),
			new SearchEngineInfo(R.drawable.youtube_logo, "Youtube", "youtube", false, true),
			new SearchEngineInfo(R.drawable.deviantart, "deviantART", "deviant", false, false),
			new SearchEngineInfo(R.drawable.visualizeus_logo, "Vi.sualize.us", "visualizeus", false, true),
			new SearchEngineInfo(R.drawable.logo_500px, "500px", "500px", false, false),
			new SearchEngineInfo(R.drawable.tumblr_logo, "Tumblr", "tumblr", false, false),
			new SearchEngineInfo(R.drawable.icon, "Mix'em all !", "mixem", false, true) };

	/**
	 * Linear scan comparing ids with equals; returns null when nothing matches, and a null id
	 * never matches.
	 */
	public static SearchEngineInfo findByEngine(String id) {
		for (SearchEngineInfo info : engines) {
			if (info.engine.equals(id))
				return info;
		}

		return null;
	}

	public static MediaFeed createSearchFeed(String engine, String filter, boolean safeOn, String sizeFilter, Context context) {

		// Read from default shared preferences under "colorFilter", defaulting to "all"; only the
		// Google branch and the fallback pass it on.
		String colorFilter = PreferenceManager.getDefaultSharedPreferences(context).getString("colorFilter", "all");

		if ("google".equals(engine)) {
			return new AjaxGoogleImageFeed(filter, true, safeOn, sizeFilter, colorFilter);
		} else if ("visualizeus".equals(engine)) {
			return new VisualizeusFeed(filter);
		} else if ("youtube".equals(engine)) {
			return new YoutubeV3MediaFeed(filter, safeOn);
		} else if ("bing".equals(engine)) {
			// "bing" has no entry in engines yet still gets the Google feed, with the color filter
			// forced to "all".
			return new AjaxGoogleImageFeed(filter, true, safeOn, sizeFilter, "all");
		} else if ("flickr".equals(engine)) {
			return new FlickrFeed(filter, safeOn);
		} else if ("pica".equals(engine)) {
			return new PicasaFeed(filter);
		} else if ("deviant".equals(engine)) {
			return new DeviantArtFeed(filter);
		} else if ("500px".equals(engine)) {
			return new _500PxFeed(filter);
		} else if ("wikim".equals(engine)) {
			return new WikiMediaFeed(filter);
		} else if ("tumblr".equals(engine)) {
			return new TumblrFeed(filter);
		} else if("mixem".equals(engine)) {
			List<SearchFeed> list = new LinkedList<SearchFeed>();
			for(String selectedEngine : MixemConfigManager.getSelectedEngines(context)) {
				// Each selected id goes through this same method, so the same fallbacks apply;
				// every result is cast to SearchFeed, which throws ClassCastException for a feed
				// that is not one.
				list.add((SearchFeed)SearchEngineInfo.createSearchFeed(selectedEngine, filter, safeOn, sizeFilter, context));
			}
			
			return new MixemSearchFeed(filter, list);
		}

		// default
		return new AjaxGoogleImageFeed(filter, true, safeOn, sizeFilter, colorFilter);
	};

}
