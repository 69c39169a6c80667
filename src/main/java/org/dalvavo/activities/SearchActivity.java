/*
 * Shows a search screen where the user types or speaks a query, picks an engine from
 * SearchEngineInfo.engines, sets safe search, size and color filters, and can reuse past queries.
 * onCreate wires the views, restores earlier choices through loadPrefs, and puts the engine list,
 * filters and history pages into a ViewPager switched by three tab buttons. The field
 * selectedEngineIndex is shared by the engine list adapter, onSelectedEngineUpdated and
 * performSearch. The preference keys query, engine, safe, sizeFilter and colorFilter are read in
 * loadPrefs and written in performSearch. performSearch then finishes with RESULT_OK and attaches
 * no Intent data.
 */
package org.dalvavo.activities;

import static org.dalvavo.models.feeds.SearchEngineInfo.engines;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.content.SearchRecentSuggestionsProvider;
import android.speech.RecognizerIntent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.misc.CompatibilityUtils;
import org.dalvavo.models.feeds.SearchEngineInfo;
import org.dalvavo.models.feeds.search.MixemConfigManager;

public class SearchActivity extends Activity {

	/**
	 * Lists every entry of the static engines array in order, so a row position is also an index
	 * into engines and a value for selectedEngineIndex.
	 */
	class SearchEngineAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return engines.length;
		}
		@Override
		public Object getItem(int position) {
			return engines[position];
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView = View.inflate(SearchActivity.this, R.layout.engine_listitem, null);
			
			final SearchEngineInfo engine = engines[position];
			
			ImageView image = (ImageView) convertView.findViewById(R.id.engine_listitem_image);
			CheckedTextView ctv = (CheckedTextView) convertView.findViewById(R.id.engine_listitem_checkedtextview);
			ImageButton buttonPrefs = (ImageButton) convertView.findViewById(R.id.buttonPrefs);
			
			image.setImageResource(engine.logoResId);
			ctv.setText(engine.label);
			// The check mark comes from selectedEngineIndex, not from the ListView's own choice
			// state, so clicks must call notifyDataSetChanged to move it.
			ctv.setChecked(position==selectedEngineIndex);
			
			if (position == engines.length-1) {
				// last mixem row: show preferences button
				buttonPrefs.setVisibility(View.VISIBLE);
				buttonPrefs.setOnClickListener(buttonPrefsClickedListener);
			}
			else {
				// Rows are recycled, so the button is hidden explicitly here; otherwise a reused
				// last row would keep showing it.
				buttonPrefs.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	EditText searchEditText;
	ImageButton searchVoiceButton;
	CheckBox safeSearchCheckBox;
	private ViewPager pager;
	private View filtersView;
	private ListView enginesListView;
	private ImageButton searchButton;
	private View historyView;
	private ListView historyListView;
	private Button clearHistoryButton;
	private Button[] tabButtons;
	private View[] tabViews;
	private Spinner sizeFilterSpinner;
	private Spinner colorFilterSpinner;

	/**
	 * Defaults to 0, so the first engine is used whenever loadPrefs finds no engine whose id
	 * matches the stored one.
	 */
	int selectedEngineIndex = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		searchEditText = (EditText) findViewById(R.id.search_edit_text);
		// Newer platforms get the search IME action, and older ones get a Go action with the label
		// "Go!"; both reach the same listener.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		else {
			searchEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
			searchEditText.setImeActionLabel("Go!", EditorInfo.IME_NULL);
		}
		searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action starts a search, whatever actionId is. Returning true consumes
				// the event, and performSearch does nothing for an empty query.
				performSearch();
				return true;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The search button is enabled only while there is text. This watcher first runs
				// when loadPrefs sets the saved query, so searchButton must already be assigned by
				// then.
				searchButton.setEnabled(searchEditText.getText().length()>0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		searchVoiceButton = (ImageButton) findViewById(R.id.search_voice_button);
		
		// Check to see if a recognition activity is present
	    PackageManager pm = getPackageManager();
	    // The voice button stays usable only if at least one installed activity handles
	    // ACTION_RECOGNIZE_SPEECH; otherwise it is removed from the layout with GONE.
	    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	    if (activities.size() != 0) {
	        searchVoiceButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                startVoiceRecognitionActivity();
	            }
	        });
	    } else {
	        searchVoiceButton.setVisibility(View.GONE);
	    }
	    
		// search button
		searchButton = (ImageButton) findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});
		
		// filter view
		filtersView = findViewById(R.id.filters_view);
		safeSearchCheckBox = (CheckBox) filtersView.findViewById(R.id.safe_search_checkbox);
		
		// history view
		historyView = findViewById(R.id.history_view);
		historyListView = (ListView) historyView.findViewById(R.id.history_listview);

		clearHistoryButton = (Button) historyView.findViewById(R.id.clear_history_button);
		clearHistoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClearSearchHistory();
			}
		});
		
		sizeFilterSpinner = (Spinner) findViewById(R.id.spinnerSizeFilter);
		ArrayAdapter<CharSequence> sizeFilterSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.filter_by_size, android.R.layout.simple_spinner_item);
		sizeFilterSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeFilterSpinner.setAdapter(sizeFilterSpinnerAdapter);
		
		colorFilterSpinner = (Spinner) findViewById(R.id.spinnerColorFilter);
		ColorAdapter colorFilterSpinnerAdapter = new ColorAdapter();
		// Each entry's first argument is the value stored under colorFilter. The first four
		// entries have no color and show text; the rest show only a color swatch. Entry 0, "all",
		// is also what the clear button and the fallback in getColorFilter return to.
		colorFilterSpinnerAdapter.addColors(
				new ColorFilterEntry("all", getString(R.string.all_colors)),
				new ColorFilterEntry("color", getString(R.string.colors_only)),
				new ColorFilterEntry("gray", getString(R.string.black_and_white)),
				new ColorFilterEntry("trans", getString(R.string.translucent)),
				new ColorFilterEntry("c:red", "Red", 0xffcc0000),
				new ColorFilterEntry("c:orange", "Orange", 0xfffb940b),
				new ColorFilterEntry("c:yellow", "Yellow", 0xffffff00),
				new ColorFilterEntry("c:green", "Green", 0xff00cc00),
				new ColorFilterEntry("c:teal", "Teal", 0xff03c0c6),
				new ColorFilterEntry("c:blue", "Blue", 0xff0000ff),
				new ColorFilterEntry("c:purple", "Purple", 0xff762ca7),
				new ColorFilterEntry("c:pink", "Pink", 0xffff98bf),
				new ColorFilterEntry("c:white", "White", 0xffffffff),
				new ColorFilterEntry("c:gray", "Gray", 0xff999999),
				new ColorFilterEntry("c:black", "Black", 0xff000000),
				new ColorFilterEntry("c:brown", "Brown", 0xff885418)
				);
		colorFilterSpinner.setAdapter(colorFilterSpinnerAdapter);
		
		View clearSizeFilterButton = findViewById(R.id.clear_size_filter_btn);
		clearSizeFilterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Position 0 is the first item of R.array.filter_by_size, which getSizeFilter maps
				// to "a".
				sizeFilterSpinner.setSelection(0);
			}
		});
		View clearColorFilterButton = findViewById(R.id.clear_color_filter_btn);
		clearColorFilterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				colorFilterSpinner.setSelection(0);
			}
		});
		sizeFilterSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The clear button is shown only while a non-default item is selected, for example
				// position 2 ("m"). It is INVISIBLE rather than GONE, so the row layout keeps its
				// space.
				clearSizeFilterButton.setVisibility(position!=0?View.VISIBLE:View.INVISIBLE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		colorFilterSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				clearColorFilterButton.setVisibility(position!=0?View.VISIBLE:View.INVISIBLE);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// This must run after both spinners have adapters, because setColorFilter casts and scans
		// the color adapter. It also runs before the engine adapter is created, so the first rows
		// are already checked against the restored engine.
		loadPrefs();
		
		// engines view
		enginesListView = (ListView) findViewById(R.id.engine_listview);
		final SearchEngineAdapter searchEngineAdapter = new SearchEngineAdapter();
		enginesListView.setAdapter(searchEngineAdapter);
		enginesListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedEngineIndex = position;
				// The adapter is redrawn first to move the check mark, and then the filter rows
				// are shown or hidden for the new engine.
				searchEngineAdapter.notifyDataSetChanged();
				onSelectedEngineUpdated();
			}
		});
		
		// history
		Uri uri = Uri.parse( "content://"+getString(R.string.suggestion_provider)+"/suggestions");
		// Reads the recent-suggestions provider named by R.string.suggestion_provider. Column 1 of
		// each row is taken as the query text.
		Cursor c = getContentResolver().query(uri, null, null, null, null);
		
		ArrayList<String> strings = new ArrayList<String>();
		while (c.moveToNext())
			strings.add(c.getString(1));

		c.close();
		
		// Reversed so that the last row returned by the provider is shown at the top of the list.
		Collections.reverse(strings);

		historyListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, strings));
		historyListView.setOnItemClickListener( new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String value = (String) parent.getAdapter().getItem(position);
				// Tapping a past query only fills the text field; the user still has to start the
				// search.
				searchEditText.setText(value);
			}
		});
		
		final Button buttonEngines = (Button)findViewById(R.id.tab_engines);
		// The tab buttons may be missing from the layout, so each one is set up only if found.
		// onTabClicked(0), which uses tabButtons and pager, is called only when buttonEngines
		// exists.
		if (buttonEngines!=null) {
			buttonEngines.setText(R.string.engine);
			buttonEngines.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClicked(0);
				}
			});
		}
		final Button buttonFilters = (Button)findViewById(R.id.tab_filters);
		if (buttonFilters!=null) {
			buttonFilters.setText(R.string.filter);
			buttonFilters.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClicked(1);
				}
			});
		}
		final Button buttonHistory = (Button)findViewById(R.id.tab_history);
		if (buttonHistory!=null) {
			buttonHistory.setText(R.string.history);
			buttonHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClicked(2);
				}
			});
		}
		
		pager = (ViewPager) findViewById(android.R.id.tabcontent);
		if(pager!=null) {
			// With three pages and a limit of 2, every page stays attached, so the engine, filter
			// and history views are not removed during normal swiping.
			pager.setOffscreenPageLimit(2);
			pager.setAdapter(new PagerAdapter() {
				@Override
				public boolean isViewFromObject(View view, Object object) {
					return view==object;
				}
				@Override
				public int getCount() {
					return 3;
				}
				// Page order 0, 1, 2 matches the tab buttons and tabViews: engines, filters,
				// history.
				private Object getView(int position) {
					if (position==0)
						return enginesListView;
					else if (position==1)
						return filtersView;
					else
						return historyView;
				}
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					View view = (View) getView(position);
					view.setVisibility(View.VISIBLE);
					// Each page view already sits in the inflated layout. A view can have only one
					// parent, so it is detached before being added to the pager. It is made
					// visible first because onCreate sets all tab views INVISIBLE before opening
					// tab 0.
					ViewGroup parent = (ViewGroup) view.getParent();
					parent.removeView(view); // detach view from its current parent
					container.addView(view);
					return view;
				}
				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					container.removeView((View) object);
				}
			});
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageScrollStateChanged(int position) {
				}
				@Override
				public void onPageSelected(int position) {
					// Keeps the tab highlight in step when the user swipes instead of tapping a
					// tab.
					for (int i=0; i<3; ++i)
						tabButtons[i].setSelected(false);
					tabButtons[position].setSelected(true);
				}
			});
		}
		
		// Both arrays use the same index order as the pager pages, so index i refers to the same
		// tab in all three.
		tabViews = new View[] { enginesListView, filtersView, historyView };
		tabButtons = new Button[] { buttonEngines, buttonFilters, buttonHistory };
		
		if (buttonEngines!=null) {
			for (View view: tabViews)
				view.setVisibility(View.INVISIBLE);
			onTabClicked(0);
		}
		
		if(CompatibilityUtils.isHoneycomb() && getActionBar()!=null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Clears the highlight on all three buttons, then sets it on the chosen one and scrolls the
	 * pager to the same index with animation. The matching onPageSelected call repeats the same
	 * highlighting.
	 */
	private void onTabClicked(int index) {
		for (int i=0; i<3; ++i)
			tabButtons[i].setSelected(false);
		tabButtons[index].setSelected(true);
		pager.setCurrentItem(index, true);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Applies an exit animation after finish unless CompatibilityUtils.isICS() returns true.
		// It covers both performSearch and the Up button.
		if(!CompatibilityUtils.isICS())
			overridePendingTransition(R.anim.idle,R.anim.push_up_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action bar Up button closes the screen without saving. Other items return false
		// without calling super.
		if (itemId==android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	private void loadPrefs() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults are an empty query, safe search on, engine id "google", size "a" and color
		// "all". For example, if "bing" is stored and no engine has that id, selectedEngineIndex
		// keeps its earlier value.
		String query = sharedPrefs.getString("query", "");
		searchEditText.setText(query);
		
		boolean safe = sharedPrefs.getBoolean("safe", true);
		safeSearchCheckBox.setChecked(safe);
		
		String engine = sharedPrefs.getString("engine", "google");
		for (int i=0; i<engines.length; ++i) {
			if (engines[i].engine.equals(engine)) {
				selectedEngineIndex = i;
				break;
			}
		}
		// Called here so the filter rows match the restored engine even before the user taps the
		// engine list.
		onSelectedEngineUpdated();
		
		setSizeFilter(sharedPrefs.getString("sizeFilter", "a"));
		setColorFilter(sharedPrefs.getString("colorFilter", "all"));
	}
	
	protected String getSizeFilter() {
		// The spinner position is used directly as the index, so these codes must match the order
		// of R.array.filter_by_size. For example, position 1 returns "l".
		String[] itemnames = new String[] { "a", "l", "m", "s" };
		int selectedPosition = sizeFilterSpinner.getSelectedItemPosition();
		return itemnames[selectedPosition];
	}
	
	/**
	 * This is the inverse of getSizeFilter. An unknown code leaves the current selection
	 * unchanged.
	 */
	private void setSizeFilter(String item) {
		if ("a".equals(item))
			sizeFilterSpinner.setSelection(0);
		else if ("l".equals(item))
			sizeFilterSpinner.setSelection(1);
		else if ("m".equals(item))
			sizeFilterSpinner.setSelection(2);
		else if ("s".equals(item))
			sizeFilterSpinner.setSelection(3);
	}
	
	protected String getColorFilter() {
		ColorFilterEntry colorEntry = (ColorFilterEntry) colorFilterSpinner.getSelectedItem();
		// If nothing is selected, "all" is returned, the same value as entry 0.
		return colorEntry!=null?colorEntry.name:"all";
	}
	
	private void setColorFilter(String item) {
		if(item==null)
			return;
		ColorAdapter adapter = (ColorAdapter) colorFilterSpinner.getAdapter();
		// Selects the first entry whose name equals the stored value. A stored name not in the
		// list, or null, keeps the current selection.
		for (int i=0; i<adapter.colors.size(); ++i) {
			String colorname = adapter.colors.get(i).name;
			if (item.equals(colorname)) {
				colorFilterSpinner.setSelection(i);
				break;
			}
		}
	}

	private void onSelectedEngineUpdated() {
		SearchEngineInfo engine = engines[selectedEngineIndex];
		// The checkbox is shown only when engine.hasSafeSearch is true, and the size row only when
		// engine.acceptSizeFilter is true. The color row appears only for the engine id "google".
		safeSearchCheckBox.setVisibility(engine.hasSafeSearch?View.VISIBLE:View.GONE);
		findViewById(R.id.table_row_filters).setVisibility(engine.acceptSizeFilter?View.VISIBLE:View.GONE);
		findViewById(R.id.table_row_colors).setVisibility("google".equals(engine.engine)?View.VISIBLE:View.GONE);
		boolean hasfilters = engine.hasSafeSearch || engine.acceptSizeFilter;
		// The no_filters message appears only when the engine has neither safe search nor a size
		// filter.
		findViewById(R.id.no_filters).setVisibility(hasfilters?View.GONE:View.VISIBLE);
	}

	protected void performSearch() {
		final String query = searchEditText.getText().toString();
		// With an empty query, nothing is saved and the activity stays open.
		if (query.length() > 0) {
			String engine = SearchEngineInfo.engines[selectedEngineIndex].engine;
			String sizeFilter = getSizeFilter();
			
			// commit writes the preferences synchronously, so all five values are stored before
			// setResult and finish run. These preferences are the only place the choices are
			// recorded, since the result has no Intent.
			PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putString("query", query)
				.putString("engine", engine)
				.putBoolean("safe", safeSearchCheckBox.isChecked())
				.putString("sizeFilter", sizeFilter)
				.putString("colorFilter", getColorFilter())
				.commit();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Holds one color-filter option. name is the value saved under colorFilter, and label is the
	 * text shown. color is an Integer, so the two-argument constructor leaves it null, which means
	 * the option is shown as text without a swatch.
	 */
	public static class ColorFilterEntry {
		public String name, label;
		public Integer color;
		public ColorFilterEntry(String name, String label, int color) {
			this.name = name;
			this.label = label;
			this.color = color;
		}
		public ColorFilterEntry(String name, String label) {
			this.name = name;
			this.label = label;
		}
	}
	
	/**
	 * Adapter for the color filter entries.
	 */
	public static class ColorAdapter extends BaseAdapter {
		List<ColorFilterEntry> colors = new ArrayList<ColorFilterEntry>();
		String selectedColor = null;
		
		/**
		 * Appends the entries in the order given and redraws, so spinner positions follow the
		 * argument order.
		 */
		public void addColors(ColorFilterEntry ... colors) {
			for (ColorFilterEntry color: colors)
				this.colors.add(color);
			notifyDataSetChanged();
		}
		
		public void setSelectedColor(String colorname) {
			selectedColor = colorname;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return colors!=null?colors.size():0;
		}
		@Override
		public Object getItem(int position) {
			return colors.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			}
			TextView textview = (TextView)convertView.findViewById(android.R.id.text1);
			ColorFilterEntry entry = colors.get(position);
			textview.setText(entry.label);
			// For a colored entry, the swatch is drawn 6 times as wide as it is tall, using the
			// height CompatibilityUtils.convertDipToPx returns for 20, and the text is cleared.
			// setCompoundDrawables needs bounds already set, which is why setBounds runs first.
			if (entry.color!=null) {
				ColorDrawable colorDrawable = new ColorDrawable(entry.color);
				int height = CompatibilityUtils.convertDipToPx(parent.getContext(), 20);
				colorDrawable.setBounds(0, 0, 6*height, height);
				textview.setText(null);
				textview.setCompoundDrawables(colorDrawable, null, null, null);
			}
			else
				textview.setCompoundDrawables(null, null, null, null);
			return convertView;
		}
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Inflates the dropdown layout and then lets getView fill it. getView looks up
			// android.R.id.text1, so that layout needs a view with that id.
			if (convertView==null)
				convertView = View.inflate(parent.getContext(), R.layout.color_dropdown_item, null);
			return getView(position, convertView, parent);
		}
	}

	private void startVoiceRecognitionActivity() {
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
	    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak");
	    // Request code 0 is the value onActivityResult checks for.
	    startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 0 && resultCode == RESULT_OK)
	    {
	        ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        // Only the first recognition result is used, and it replaces the current query text
	        // without starting a search.
	        if (thingsYouSaid.size() > 0)
	        	searchEditText.setText(thingsYouSaid.get(0));
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks for confirmation first. Only the Yes button clears anything.
	 */
	private void onClearSearchHistory() {
		final Context context = this;
		new AlertDialog.Builder(context)
			.setTitle(R.string.confirmation)
			.setMessage(R.string.clear_search_history_now_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// clear history
					SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, getString(R.string.suggestion_provider), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
					// Clears the stored queries through SearchRecentSuggestions. The list is then
					// given an empty adapter rather than being queried again from the provider.
					suggestions.clearHistory();
					historyListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, new String[] {}));
					Toast.makeText(context, R.string.search_history_cleared, Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Created with the activity instance, so it already exists when the engine adapter binds the
	 * last row. It passes this activity to MixemConfigManager.showConfigDialog.
	 */
	View.OnClickListener buttonPrefsClickedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// show mixem preferences
			MixemConfigManager.showConfigDialog(SearchActivity.this);
		}
	};
}
