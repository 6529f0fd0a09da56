/*
 * Lists tag filter entries from a SearchableList, one row per entry, and edits them through a
 * dialog, reporting every add, update and removal to a TagFilterListener. getView builds each row
 * from a recycled ViewHolder and wires its clicks: the filter icon toggles the entry, the pattern
 * or sound text opens showEditDialog, and the delete icon removes it. showEditDialog adds a new
 * entry when position is -1 and otherwise rewrites the entry at that position. While the dialog is
 * open, the soundUri and soundLabel fields hold the chosen ringtone and its on-screen view, so
 * updateSoundTitle can change both before OK saves them. setListener must be called before any row
 * or dialog click, because the handlers call the listener without checking it.
 */
package com.garrobex.serialdevicemanager.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

public class TagFilterAdapter extends ArrayAdapter<TagFilterEntry> {

    public interface TagFilterListener {
        void onItemAdded(TagFilterEntry item);
        void onItemRemoved(TagFilterEntry item);
        void onItemUpdated(TagFilterEntry item);
    }


    /**
     * Set only while the edit dialog is open; it then points at the dialog's sound value view, and
     * updateSoundTitle writes the ringtone title into it.
     */
    public TextView soundLabel = null;
    /**
     * Keeps a second edit dialog from opening while one is already shown; it is cleared by OK,
     * Cancel or the dismiss listener.
     */
    boolean dialogShowing = false;
    Activity activity;
    SearchableList<TagFilterEntry> items;
    DataFilterSingleton dataFilter;
    int filterId = 0;
    /**
     * Ringtone URI string picked in the open dialog; OK copies it into the entry's name field, and
     * every exit path resets it to empty.
     */
    String soundUri = "";
    TagFilterListener listener = null;
    public TagFilterAdapter(Activity activity,  SearchableList<TagFilterEntry> items, DataFilterSingleton dataFilter,int filterId) {

        // The layout given to super is not used for rows, because getView inflates its own row
        // layout and never calls super.getView.
        super(activity, R.layout.activity_tag_filters_settings_sdm, items);
        this.activity = activity;
        this.items = items;
        this.dataFilter = dataFilter;
        this.filterId = filterId;

    }

    public void setListener(TagFilterListener aListener){
        listener = aListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TagFilterAdapter.ViewHolder holder;

        // Row views are reused, so the findViewById lookups run once per new view and are then
        // cached in the ViewHolder through setTag.
        if (convertView == null) {

            convertView = activity.getLayoutInflater().inflate(
                    R.layout.row_filter_item_sdm, parent, false);
            holder = new TagFilterAdapter.ViewHolder();
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.TVN);
            holder.filterIcon = (ImageView) convertView
                    .findViewById(R.id.IVfilter);
            holder.epcView = (TextView) convertView
                    .findViewById(R.id.ET_EPC);
            holder.deleteIcon = (ImageView) convertView
                    .findViewById(R.id.IVdel);
            holder.soundView = (TextView) convertView
                    .findViewById(R.id.tv_tag_sound);
            convertView.setTag(holder);
        } else {
            holder = (TagFilterAdapter.ViewHolder) convertView.getTag();
        }

        // Listeners are attached again on every call because a reused view may now show a
        // different row; each handler captures that row's position.
        holder.filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagFilterEntry item = items.get(position);
                // Flips the flag on the stored entry itself, so storing it back and notifying the
                // listener pass along the same object.
                item.enabled = !item.enabled;
                SdmHandler.gLogger.putt("OnClick.Filter pos:%d Enable:%B  EPC:%s\n",position,item.enabled,item.pattern);
                items.set(position,item);
                listener.onItemUpdated(item);
            }
        });

        View.OnClickListener editListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TagFilterEntry item = items.get(position);
                showEditDialog(position,item.pattern, item.name, item.enabled);
            }
        };
        holder.epcView.setOnClickListener(editListener);
        holder.soundView.setOnClickListener(editListener);

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the captured position against the list's current size, because it may be
                // stale if the list shrank after the row was bound.
                if (position >= 0 && position < items.size()) {
                    TagFilterEntry item = items.get(position);
                    SdmHandler.gLogger.putt("OnClick.Remove pos:%d Enable:%B  EPC:%s\n", position, item.enabled, item.pattern);
                    // The listener is notified before the entry leaves the list, so it still sees
                    // the item at its old position.
                    listener.onItemRemoved(item);
                    items.remove(position);
                }
            }
        });

        TagFilterEntry entry = items.get(position);
        // Shows a one-based row number: position 0 is displayed as "1".
        holder.nameView.setText(String.format("%s", position + 1));
        if (entry.enabled) {
            holder.filterIcon.setImageResource(R.drawable.ic_action_filter_black1_sdm);
        } else
            holder.filterIcon.setImageResource(R.drawable.ic_action_filter_data_off_sdm);

        holder.epcView.setText("Tag:"+entry.pattern);
        holder.deleteIcon.setImageResource(R.drawable.ic_action_remove_sdm);

        // A null name is replaced with "" in the entry itself, so later code can call length() on
        // it.
        if ( entry.name==null){
            entry.name = "";
        }
        String soundTitle = "";
        // The name field holds a ringtone URI string, as the dialog stores it; when it is not
        // empty, RingtoneManager resolves it to a title for display.
        if ( entry.name.length() > 0){
            Uri soundUri = Uri.parse(entry.name);
            Ringtone ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), soundUri);
            soundTitle = ringtone.getTitle(activity.getApplicationContext());
            holder.soundView.setText("Sound:" + soundTitle);
        }
        else {
            holder.soundView.setText("");
        }
        return convertView;
    }
    static class ViewHolder {
        private TextView nameView;
        private ImageView filterIcon;
        private TextView epcView;
        private ImageView deleteIcon;
        private TextView soundView;
    }

    /**
     * Records the picked URI, so a later OK saves it, and updates the dialog's sound text only
     * while the dialog is open.
     */
    public void updateSoundTitle(Uri alarmSoundUri)
    {
        soundUri = alarmSoundUri.toString();
        Ringtone ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), alarmSoundUri);
        String soundTitle = ringtone.getTitle(activity.getApplicationContext());
        if ( soundLabel != null) {
            soundLabel.setText(soundTitle);
        }
    }
    /**
     * Marks the method for API 17, the level that added setOnDismissListener to
     * AlertDialog.Builder; the runtime check below guards that call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showEditDialog(int position, String epcValue,String soundUri,boolean filterEnable) {

        // If a dialog is already showing, the call does nothing, so a second tap cannot open a
        // second editor.
        if ( !dialogShowing) {
            dialogShowing = true;
            if ( epcValue==null) epcValue="";
            if ( soundUri==null) soundUri="";

            SdmHandler.gLogger.putt("TagFilterAdaptor.showAlertEgit[position: %d] %s, %s, %B\n", position,epcValue,soundUri,filterEnable );

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // A non-cancelable dialog cannot be dismissed by back or outside touches, so OK and
            // Cancel are the normal ways out and both reset the shared state.
            builder.setCancelable(false);

            LayoutInflater inflater = (LayoutInflater) activity
                    .getLayoutInflater();
            LinearLayout mdialogView = (LinearLayout) inflater.inflate(
                    R.layout.filter_edit_dialog, null);

            builder.setView(mdialogView);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        dialogShowing = false;
                        soundLabel = null;
                        TagFilterAdapter.this.soundUri = "";
                    }
                });
            }
            final TextView soundLabel = (TextView) mdialogView.findViewById(R.id.tv_tag_sound_label);
            final EditText epcEdit = (EditText) mdialogView
                    .findViewById(R.id.et_tag_value);
            final TextView soundValue = (TextView) mdialogView.findViewById(R.id.tv_tag_value_sound);
            final CheckBox chkbEnble = (CheckBox) mdialogView
                    .findViewById(R.id.chb_enabled);

            // The AllCaps filter upper-cases typed text as it is entered, so a typed "e200"
            // appears as "E200".
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.AllCaps();
            epcEdit.setFilters(filters);

            chkbEnble.setChecked(filterEnable);
            epcEdit.setText(epcValue);

            // Starts the dialog with the entry's current sound, so pressing OK without picking a
            // new ringtone keeps it.
            this.soundUri = soundUri;
            String soundName="";
            if (soundUri.length() > 0) {

                Uri alarmSoundUri = Uri.parse(soundUri);
                Ringtone ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), alarmSoundUri);
                soundName = ringtone.getTitle(activity.getApplicationContext());

            }
            soundValue.setText(soundName);
            // The field takes the value view, not the local label view of the same name, so picker
            // results replace the shown title.
            this.soundLabel = soundValue;

            View.OnClickListener soundPickerListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the hosting activity to be TagFiltersSettings; the picker
                    // is launched from there, not by the adapter.
                    TagFiltersSettings tagsFiltersSettings = (TagFiltersSettings) activity;
                    tagsFiltersSettings.launchRingtonePicker();
                }
            };
            soundValue.setOnClickListener(soundPickerListener);
            soundLabel.setOnClickListener(soundPickerListener);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogShowing = false;
                    TagFilterAdapter.this.soundLabel = null;
                    // Empty input closes the dialog without adding or changing anything and only
                    // clears the picked sound.
                    String newEpcValue = epcEdit.getText().toString().toUpperCase();
                    if (newEpcValue == null || newEpcValue.length() == 0){
                        TagFilterAdapter.this.soundUri = "";
                        return ;
                    }
                    // Position -1 means a new entry: a pattern already present for this filterId,
                    // as reported by dataFilter, shows a toast and is not added.
                    if ( position == -1){
                        if ( dataFilter.isTagInTagFilrer(filterId,newEpcValue)){
                            Toast toast  = Toast.makeText(activity,String.format("'%s' is already in list",newEpcValue),Toast.LENGTH_SHORT);
                            toast.show();
                            TagFilterAdapter.this.soundUri = "";
                            return;
                        }
                        TagFilterEntry item = new TagFilterEntry();
                        item.enabled = chkbEnble.isChecked();
                        item.pattern = newEpcValue;
                        item.name= TagFilterAdapter.this.soundUri;
                        items.add(item);
                        listener.onItemAdded(item);

                    }  else if (position >= 0) {
                        TagFilterEntry item = items.get(position);
                        item.enabled = chkbEnble.isChecked();
                        item.pattern = epcEdit.getText().toString();
                        item.name = TagFilterAdapter.this.soundUri;
                        items.set(position,item);
                        listener.onItemUpdated(item);
                    }
                    // Clears the picked sound so the next dialog starts from the entry's own value
                    // instead of this one.
                    TagFilterAdapter.this.soundUri = "";
                }
            });
            // Cancel discards the edit and resets the same shared fields that OK and the dismiss
            // listener reset.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TagFilterAdapter.this.soundLabel = null;
                    dialogShowing = false;
                    TagFilterAdapter.this.soundUri = "";
                }
            });

            builder.show();
        }
    }
}
