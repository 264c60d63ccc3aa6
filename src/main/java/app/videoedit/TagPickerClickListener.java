/*
 * Handles taps on cells of the rename dialog's two tag grids, telling them apart by the parent's
 * id. In the friends grid a tap toggles a "checked" view tag, recolors every cell and rebuilds the
 * title from the checked labels. In the tags grid a tap copies the cell's full tag into the tag
 * input, which reruns the owner's suggestions.
 */
package app.videoedit;

import android.view.View;
import android.widget.TextView;

import de.talbelor.R;

import app.helpers.AppPrefs;

final public class TagPickerClickListener implements View.OnClickListener {
  @Override
  public void onClick(View v) {
    owner.inputMethods.hideSoftInputFromWindow(owner.titleInput.getWindowToken(), 0);

    int id = ((View) v.getParent()).getId();

    if(id == R.id.friends_picker) {
      if("checked".equals(v.getTag())) {
        v.setTag("unchecked");
      } else {
        v.setTag("checked");
      }

      for(int i = 0; i < owner.friendsPicker.getChildCount(); i++) {
        TextView tag = (TextView) owner.friendsPicker.getChildAt(i);
        tag.setBackgroundResource("checked".equals(tag.getTag()) ? R.color.light_blue : android.R.color.transparent);
      }

      String newTitle = "";
      for(int i = 0; i < owner.friendsPicker.getChildCount(); i++) {
        TextView tag = (TextView) owner.friendsPicker.getChildAt(i);
        if("checked".equals(tag.getTag())) {
          newTitle += tag.getText().toString() + " ";
        }
      }
      // With nothing checked, the title falls back to the display name.
      if(!newTitle.isEmpty()) {
        owner.titleInput.setText(newTitle.trim());
      } else {
        owner.titleInput.setText(AppPrefs.getDisplayName());
      }
    } else if(id == R.id.tags_picker) {
      // A blanked cell carries an empty tag, so tapping it clears the tag input.
      String tagValue = ((TextView) v).getTag().toString();
      owner.tagInput.setText(tagValue);
    }
  }

  public final RenameVideoDialog owner;

  public TagPickerClickListener(RenameVideoDialog owner) {
    this.owner = owner;
  }
}
