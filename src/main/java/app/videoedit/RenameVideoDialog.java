/*
 * Builds and runs a non-cancelable dialog for editing a video's title, tag, category, audience and
 * publication choice, then hands a rebuilt Video to a RenameCallback. show2 inflates the layout,
 * wires this object as text, spinner, radio and button listener, adapts the visible controls to
 * the mode, prefills fields and shows the dialog. Typing a tag or changing the category reruns
 * refreshSuggestions, which fills the tag grid that TagPickerClickListener reads back. onClick
 * validates the input, builds the new Video, saves the last choices for two mode ordinals and
 * reports onRenamed or onCancelled. show2 must run before the other methods, since it assigns the
 * view fields they use.
 */
package app.videoedit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.talbelor.R;


import app.db.VidemicDatabase;
import app.db.Venue;
import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.mode.ModeUtil;
import app.places.ListItem;
import app.places.PlaceManager;
import app.places.VideoFilter;
import app.videos.Video;
import program.list.ProgramEntry;
import program.list.ProgramGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RenameVideoDialog implements TextWatcher, DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {
  /**
   * onClick calls exactly one of these on each OK or Cancel press.
   */
  public interface RenameCallback {
    void onRenamed(Video video);
    void onCancelled();
  }
  
  public final Activity activity;
  public final PlaceManager videoRepository;
  public final VidemicDatabase channelStore;
  // 1-based mode value: 3 = live clipping, 4 = import
  public final int mode;
  
  public final ArrayAdapter<String> categoryAdapter;
  public final SharedPreferences preferences;
  /**
   * tagsPicker is cut down to maxTags cells in show2. friendsPicker is assigned only when the mode
   * is neither 3 nor 4.
   */
  public GridLayout tagsPicker, friendsPicker;
  public AutoCompleteTextView tagInput;
  public EditText titleInput;
  public Video video;
  public Spinner categorySpinner;
  public Spinner programSpinner;
  public ArrayAdapter<String> programAdapter;
  public RadioGroup sharedWithGroup, publishModeGroup;
  public RadioButton localOfflineButton;
  public TextView p2pWarning, programLabel;
  public RenameCallback callback;
  /**
   * Replaced in the constructor: 8 cells for mode 3, 4 for every other mode.
   */
  public int maxTags = 4;
  
  /**
   * Assigned in show2; onClick and TagPickerClickListener use it to hide the keyboard.
   */
  public InputMethodManager inputMethods;

  /**
   * Each key in ChannelListAdapter.categories is turned into its display label, and the labels are
   * sorted alphabetically. Spinner positions therefore follow label order, not key order, and
   * other code converts with getCategoryLabel and getCategoryKey.
   */
  public RenameVideoDialog(Activity activity, int mode) {
    this.activity = activity;
    this.channelStore = new VidemicDatabase(activity);
    this.videoRepository = new PlaceManager(activity);
    this.mode = mode;
    preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    maxTags = mode == 3 ? 8 : 4;

    ArrayList<String> c = new ArrayList<>();
    for (String category : ChannelListAdapter.categories) {
	    c.add(ConnectivityUtils.getCategoryLabel(this.activity, category));
	  }
    Collections.sort(c);
    categoryAdapter = new ArrayAdapter<>(this.activity, R.layout.spinner_item_categories);
    categoryAdapter.addAll(c);
    categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  }
  
  /**
   * Writes tags into the grid's TextView cells in order until either the cells or the tags run
   * out. The full tag goes into the view tag, which TagPickerClickListener copies back, while the
   * visible label may be shortened.
   */
  public final void fillTagPicker(GridLayout tagsPicker, ArrayList<String> tags) {
    int i;
    for (i = 0; i < tagsPicker.getChildCount() && i < tags.size(); i++) {
      TextView tag = (TextView) tagsPicker.getChildAt(i);
      final String t = tags.get(i);
      // Labels are cut after 10 characters: "basketballs" (11) shows as "#basketball ...", while
      // "basketball" (10) shows whole.
      String trimmedt = t.length() > 10 ? t.substring(0, 10) + " ..." : t;
      tag.setText("#"+trimmedt);
      tag.setTag(t);
      // Highlights the cell whose full tag equals the current tag input, so tagInput must already
      // be assigned.
      tag.setBackgroundResource(t.equals(tagInput.getText().toString()) ? R.color.light_blue : android.R.color.transparent);
    }
    
    // Cells past the last tag are blanked, so a shorter list leaves no stale suggestions behind.
    for (; i < tagsPicker.getChildCount(); i++) {
      TextView tag = (TextView) tagsPicker.getChildAt(i);
      tag.setText("");
      tag.setTag("");
      tag.setBackgroundResource(android.R.color.transparent);
    }
  }
  
  public final void refreshSuggestions() {
    // Mode ordinals 2 and 3 always show the advertiser tags, whatever is typed. Other ordinals
    // match the typed tag against the places of the selected category.
    switch(ModeUtil.ordinal(mode)) {
      case 3:
      case 2:
        ArrayList<String> tags = new ArrayList<String>();
        tags.addAll(AppPrefs.getAdvertiserTags());
        fillTagPicker(tagsPicker, tags);
        break;
      default:
        final String tag = tagInput.getText().toString();
        // With no spinner selection the category falls back to "friends", and "my_videos" is
        // redirected there too.
        String category = categorySpinner.getSelectedItem() != null ? ConnectivityUtils.getCategoryKey(activity, (String) categorySpinner.getSelectedItem()) : "friends";
        if(category.equals("my_videos")) {
          category = "friends";
        }
        
        final List<ListItem> places = videoRepository.getItems(category);

        VideoFilter filter = new VideoFilter(places);
        filter.filter(tag, new Filter.FilterListener() {
          @Override
          public void onFilterComplete(int count) {
            ArrayList<ListItem> results = filter.filteredItems;
            // More than one match shows the matches. Zero or one match falls back to the
            // category's first places, at most 4; for example, 10 places and 1 match shows places
            // 0 to 3.
            if(results.size() > 1) {
              showSuggestions(results);
            } else {
              showSuggestions(places.subList(0, Math.min(4, places.size())));
            }
          }
        });
	      break;
    }
  }
  
  /**
   * Only each item's getContent string reaches the grid; the list may be a subList view of the
   * category's places.
   */
  public final void showSuggestions(List<ListItem> list) {
   ArrayList<String> tags = new ArrayList<String>();
    for(ListItem r : list) {
      tags.add(r.getContent());
    }
    
    fillTagPicker(tagsPicker, tags);
  }

  /**
   * Every text change reruns refreshSuggestions, so the setText calls in show2 and
   * TagPickerClickListener also refresh the grid.
   */
  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {
    refreshSuggestions();
  }
  
  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  @Override
  public final void afterTextChanged(Editable s) {}
  
  /**
   * Resolves every view field before any listener can fire. The later setText calls trigger
   * onTextChanged, which needs tagInput, categorySpinner and tagsPicker already set.
   */
  public final void show2(Video v, RenameCallback callback) {
    this.video = v;
    this.callback = callback;

    LayoutInflater inflater = LayoutInflater.from(activity);
    View s = inflater.inflate(R.layout.dialog_rename, null);
    
    sharedWithGroup = s.findViewById(R.id.shared_with);
    titleInput = s.findViewById(R.id.name);
    categorySpinner = s.findViewById(R.id.categories);
    categorySpinner.setAdapter(categoryAdapter);
    categorySpinner.setOnItemSelectedListener(this);
    tagInput = s.findViewById(R.id.tags);
    tagInput.addTextChangedListener(this);
    tagsPicker = (GridLayout) s.findViewById(R.id.tags_picker);
    programLabel = s.findViewById(R.id.program_label);
    programSpinner = s.findViewById(R.id.program_spinner);
    publishModeGroup = s.findViewById(R.id.publish_mode);
    localOfflineButton = s.findViewById(R.id.local_offline_transmission);
    p2pWarning = s.findViewById(R.id.p2p_warning);
    RadioButton recordingOnlyButton = s.findViewById(R.id.video_recording_without_publication);
    final RadioButton worldwideButton = s.findViewById(R.id.worldwide_live_broadcast);
    // remove from the end so no child is skipped
    for (int i = tagsPicker.getChildCount() - 1; i >= maxTags; i--) {
	    tagsPicker.removeView(tagsPicker.getChildAt(i));
	  }
	  
    inputMethods = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    
    GridLayout tagGrid = (GridLayout) tagsPicker;
    // Listeners are attached after trimming, so only the kept cells get one.
    for(int i = 0; i < tagGrid.getChildCount(); i++) {
      tagGrid.getChildAt(i).setOnClickListener(new TagPickerClickListener(this));
    }
    categorySpinner.setVisibility(View.VISIBLE);
    s.findViewById(R.id.categories_label).setVisibility(View.VISIBLE);

    // The friends grid is wired only for modes other than 3 and 4, and only then is friendsPicker
    // assigned.
    if(mode != 3 && mode != 4) {
      GridLayout friendTagGrid = (GridLayout) s.findViewById(R.id.friends_picker);
      friendsPicker = friendTagGrid;
      for (int i = 0; i < friendTagGrid.getChildCount(); i++) {
	      friendTagGrid.getChildAt(i).setOnClickListener(new TagPickerClickListener(this));
	    }
    }

    // The publish mode group starts hidden, and only the mode 3 branch shows it again. Its
    // listener is set now, so later check calls reach onCheckedChanged.
    s.findViewById(R.id.publish_mode).setVisibility(View.GONE);
    publishModeGroup.setVisibility(View.GONE);
    publishModeGroup.setOnCheckedChangeListener(this);
    
    programLabel.setVisibility(View.GONE);
    programSpinner.setVisibility(View.GONE);
    p2pWarning.setVisibility(View.GONE);
    
    // Mode 4 hides the tag and category inputs and the followers option. It relabels the other two
    // audience buttons as local publication on and off.
    if(ModeUtil.matches(mode, 4)) {
      tagInput.setVisibility(View.GONE);
      s.findViewById(R.id.dialog_rename_tagLabel).setVisibility(View.GONE);
      s.findViewById(R.id.tags_preceding_tag).setVisibility(View.GONE);
      categorySpinner.setVisibility(View.GONE);
      s.findViewById(R.id.categories_label).setVisibility(View.GONE);
      ((TextView)s.findViewById(R.id.dialog_rename_tagLabel)).setText(R.string.channel_colon);
      TextView tagsLabel = (TextView)s.findViewById(R.id.dialog_rename_tagsLabel);
      tagsLabel.setText(R.string.videmic_my_channels);
      tagsLabel.setVisibility(View.GONE);
      tagsPicker.setVisibility(View.GONE);
      ((EditText)s.findViewById(R.id.tags)).setInputType(0);
      
      ((RadioButton)s.findViewById(R.id.shared_with_followers)).setVisibility(View.GONE);
	    ((RadioButton)s.findViewById(R.id.shared_with_all)).setText(R.string.videmic_locally_published);
	    ((RadioButton)s.findViewById(R.id.shared_with_private)).setText(R.string.videmic_locally_published_off);
      } else if(ModeUtil.matches(mode, 3)) {
        tagInput.setVisibility(View.GONE);
        s.findViewById(R.id.dialog_rename_tagLabel).setVisibility(View.GONE);
        s.findViewById(R.id.tags_preceding_tag).setVisibility(View.GONE);
        categorySpinner.setVisibility(View.GONE);
        s.findViewById(R.id.categories_label).setVisibility(View.GONE);
        ((TextView)s.findViewById(R.id.dialog_rename_tagLabel)).setText(R.string.channel_colon);
        TextView tagsLabel = (TextView)s.findViewById(R.id.dialog_rename_tagsLabel);
        tagsLabel.setText(R.string.videmic_my_channels);
        tagsLabel.setVisibility(View.GONE);
        tagsPicker.setVisibility(View.GONE);
        
        // Mode 3 swaps the audience group for the publish mode group.
        sharedWithGroup.setVisibility(View.GONE);
        publishModeGroup.setVisibility(View.VISIBLE);
        
        // Without P2P the local offline option is disabled and the warning is shown.
        if(!ConnectivityUtils.isP2pAvailable(activity)) {
	        s.findViewById(R.id.local_offline_transmission).setEnabled(false);
	        p2pWarning.setVisibility(View.VISIBLE);
	      }
	      
      // Program titles are offered only when the video's tag finds a channel and the category is
      // "live". Only entries flagged live are collected, across all groups of the channel's
      // program sections.
      Venue venue = this.channelStore.getChannelByTag(this.video.tags);
	    if(venue!=null && this.video.category.equals("live")) {
	      ArrayList<String> programs = new ArrayList<>();
	       if(venue.programSections != null) {
		        for (final ProgramGroup group : venue.programSections.groups) {
			        for (final ProgramEntry entry : group.entries) {
			          if(entry.live){
			            programs.add(entry.title);
            }
          }
        }
      }
      
      if(!programs.isEmpty()){
	      // A prompt is inserted at index 0, so real programs start at position 1 and picking the
	      // prompt leaves the title unchanged.
	      programs.add(0, activity.getString( R.string.videmic_select_program_entry));
	      programLabel.setVisibility(View.VISIBLE);
	      programSpinner.setVisibility(View.VISIBLE);
	      programAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, programs);
	      programAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      programSpinner.setAdapter(programAdapter);
	      programSpinner.setSelection(0);
        programSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int i, long id){
            if(i>0){//because filled with "select program entry" string
	            titleInput.setText(programAdapter.getItem(i));
						}
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parent){};
	      });
      }
      }
    }
    
    // Prefill depends on the mode ordinal; any ordinal other than 0 to 3 throws before the dialog
    // is built.
    switch(ModeUtil.ordinal(mode)) {
      case 0: {
        titleInput.setText(this.video.title);
        tagInput.setText(this.video.tags);
        categorySpinner.setSelection(categoryAdapter.getPosition(ConnectivityUtils.getCategoryLabel(activity, video.category)));
        break;
      }
      case 1: {
        // Restores the record_video_* values that onClick saved last time, falling back to the
        // video's own fields.
        titleInput.setText(preferences.getString("record_video_title", this.video.title));
        tagInput.setText(preferences.getString("record_video_tag", this.video.tags));
        categorySpinner.setSelection(categoryAdapter.getPosition(ConnectivityUtils.getCategoryLabel(activity, preferences.getString("record_video_category", this.video.category))));
        this.video.setSharedWith(preferences.getString("record_video_shared_with", this.video.getSharedWith()));
	    
        break;
      }
      case 2: {
        // A non-empty existing title wins over the saved live clipping title.
        titleInput.setText(this.video.title.isEmpty() ? preferences.getString("live_clipping_title", this.video.title) : this.video.title);
        tagInput.setText(this.video.tags);
        categorySpinner.setSelection(categoryAdapter.getPosition(ConnectivityUtils.getCategoryLabel(activity, preferences.getString("live_clipping_category", this.video.category))));
        this.video.setSharedWith(preferences.getString("live_clipping_shared_with", this.video.getSharedWith()));
        // A saved or existing "friends" audience becomes "all".
        if(this.video.getSharedWith().equals("friends")) {
          this.video.setSharedWith("all");
        }
        // The saved upload flag overrides the video's published value.
        this.video.published = preferences.getBoolean("live_clipping_upload", this.video.published);

        // Button texts switch between live broadcast and import wording by category.
        if(this.video.category.equals("live")) {
          recordingOnlyButton.setText(R.string.videmic_video_recording_without_publication);
          worldwideButton.setText(R.string.videmic_worldwide_live_broadcast);
        } else {
          recordingOnlyButton.setText(R.string.videmic_video_import_without_publication);
          worldwideButton.setText(R.string.videmic_worldwide);
        }
        
        break;
      }
      case 3: {
        titleInput.setText(this.video.title);
        // Keeps the video's tag only if it is one of the advertiser tags. Otherwise the first
        // advertiser tag is used, and with none the field is left untouched.
        if (AppPrefs.getAdvertiserTags().contains(this.video.tags)) {
          tagInput.setText(this.video.tags);
        } else if (!AppPrefs.getAdvertiserTags().isEmpty()) {
          tagInput.setText(AppPrefs.getAdvertiserTags().iterator().next());
        }
        categorySpinner.setSelection(categoryAdapter.getPosition(ConnectivityUtils.getCategoryLabel(activity, this.video.category)));
        if (this.video.getSharedWith().equals("friends")) {
          this.video.setSharedWith("all");
        }
        break;
      }
      default:
        throw new RuntimeException("Unsupported mode");
    }
    
    // Any audience value other than "private" or "friends" selects the "all" button.
    switch(this.video.getSharedWith()) {
      case "private":
        sharedWithGroup.check(R.id.shared_with_private);
        break;
      case "friends":
        sharedWithGroup.check(R.id.shared_with_followers);
        break;
      case "all":
	      default:
	        sharedWithGroup.check(R.id.shared_with_all);
	        break;
    }
    // Already published videos select worldwide. Otherwise local offline is chosen only for
    // audience "all" with P2P available, else recording only. Because the group's listener is
    // attached already, checking local offline here runs onCheckedChanged at once.
    if(video.published) {
      publishModeGroup.check(R.id.worldwide_live_broadcast);
    } else {
      if(this.video.getSharedWith().equals("all") && ConnectivityUtils.isP2pAvailable(activity)) {
        publishModeGroup.check(R.id.local_offline_transmission);
      } else {
        publishModeGroup.check(R.id.video_recording_without_publication);
      }
    }
    // Fills the grid for the final category and tag state after all prefills.
    refreshSuggestions();
    
    int stringRes = R.string.rename_video;
    
    // The live clipping title is used only for mode 3 with category "live".
    if(mode == 3 && this.video.category.equals("live")) {
      stringRes = R.string.rename_liveclipping;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
           // Back presses and outside taps cannot close the dialog. OK and Cancel both route to
           // onClick, which always reports to the callback.
           builder.setTitle(stringRes)
                 .setView(s)
                 .setPositiveButton(android.R.string.ok, this)
	               .setNegativeButton(android.R.string.cancel, this)
	               .setOnDismissListener(new DialogInterface.OnDismissListener() {
		               @Override
		               public void onDismiss(DialogInterface dialog) {
			             }
		             })
	               .setCancelable(false)
	               .show();
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Default audience, replaced below in every case except mode 3 with local offline checked.
    String publisMode = "all";
    
    // The keyboard is hidden before any result is reported, for both buttons.
    inputMethods.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
    if (which == DialogInterface.BUTTON_POSITIVE) {
	    final String sharedWith =
	    sharedWithGroup.getCheckedRadioButtonId() == R.id.shared_with_private  ? "private" :
	    sharedWithGroup.getCheckedRadioButtonId() == R.id.shared_with_followers ? "friends" :
	    "all";
	    
	    // Only the first word is kept, with a toast: "#cats dogs" becomes "#cats".
	    String tag = tagInput.getText().toString().trim();
	    int i = tag.indexOf(" ");
	    if(i!=-1) {
	      Toast.makeText(activity, R.string.toast_video_only_one_hashtag, Toast.LENGTH_SHORT).show();
	      tag=tag.substring(0,i);
	    }
	    
	    // Then "#" and spaces are stripped, so "#cats" becomes "cats".
	    tag = tag.replaceAll("[# ]", "");
	    String title = titleInput.getText().toString().trim();
	    // Modes 3 and 4 keep the video's own category, since their spinner is hidden. In other
	    // modes a null key falls back to "friends".
	    String category = ConnectivityUtils.getCategoryKey(activity, (String) categorySpinner.getSelectedItem());
	    if(mode == 4 || mode == 3) {
	      category = this.video.category;
	    } else if (category == null) {
	      category = "friends";
	    }
      
      // An empty title or a tag shorter than 2 characters fails; for example, "#a" strips to "a"
      // and is rejected.
      if(!title.isEmpty() && !tag.isEmpty() && tag.length()>=2) {
        // The new Video copies identity, counts and owner from the old one and takes the edited
        // title, tag and category.
        Video v = new Video(video.fingerprint, video.addedTime, video.views, video.creationTime, video.owner, video.ownerId, title, tag, category, 1);

	      if(mode == 3) {
	        // Worldwide gives published with audience "private", local offline gives unpublished
	        // with "all", and recording only gives unpublished with "private".
	        if(publishModeGroup.getCheckedRadioButtonId() == R.id.worldwide_live_broadcast) {
	          v.published = true;
	          publisMode = "private";
	        } else if(publishModeGroup.getCheckedRadioButtonId() == R.id.local_offline_transmission) {
	          v.published = false;
	        } else {
	          v.published = false;
	          publisMode = "private";
	        }
	      } else {
	        // Every mode except 3 takes the audience straight from the radio group.
	        publisMode = sharedWith;
	      }
	      // Mode 4 always keeps the original published flag, whatever was computed above.
	      if(mode == 4) {
		      v.published = this.video.published;
	      }
      
	      // Attributes are copied key by key onto the new video.
	      for(String key: video.attributes.keySet()) {
	        v.setAttribute(key, video.attributes.get(key));
	      }
	      
	      v.setSharedWith(publisMode);
			
	      // Only ordinals 1 and 2 save their choices, so show2 can prefill from them next time.
	      switch(ModeUtil.ordinal(mode)) {
		      case 1:
		        preferences.edit()
		          .putString("record_video_title", v.title)
		          .putString("record_video_tag", v.tags)
		          .putString("record_video_category", v.category)
		          .putString("record_video_shared_with", v.getSharedWith())
		          .apply();
		        break;
		      case 2:
		        preferences.edit()
		          .putString("live_clipping_title", v.title)
		          .putString("live_clipping_tag", v.tags)
		          .putString("live_clipping_category", v.category)
		          .putString("live_clipping_shared_with", v.getSharedWith())
		          .putBoolean("live_clipping_upload", v.published)
		          .apply();
	      }
	      
        callback.onRenamed(v);
	      }
      else {
	      // Closes the rename dialog, shows a separate error dialog and reports cancellation,
	      // discarding the edited values.
	      dialog.dismiss();
	      AlertDialog.Builder b = new AlertDialog.Builder(activity);
	      b.setTitle(R.string.rename_error);
	      b.setMessage(R.string.rename_error_message);
	      b.setPositiveButton(android.R.string.ok, null).show();
	
        callback.onCancelled();
        }

    } else {
        callback.onCancelled();
    }
  }

  /**
   * A category change reruns suggestions, so the grid matches the new category's places.
   */
  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    refreshSuggestions();
  }

  @Override
  public final void onNothingSelected(AdapterView<?> parent) {}
  
  /**
   * Runs on every change in the publish mode group, including checks made in show2. P2P setup
   * starts only when local offline ends up checked and P2P is not ready yet.
   */
  @Override
  public final void onCheckedChanged(RadioGroup group, int checkedId) {
    if(localOfflineButton.isChecked()) {
      if(!ConnectivityUtils.isP2pReady(false,activity)){
        ConnectivityUtils.setupP2p(0,activity);
      }
    }
  }
}
