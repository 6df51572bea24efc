/*
 * Binds a list of DBPointer entries to row layouts and copies user edits back into each entry's
 * DataRow. A FieldMap array decides which view shows which field; getView builds a viewHolder per
 * inflated row and tags every control with it, and the listeners made in the constructor read that
 * tag to find the row's position. Rows are filled from one shared DBRow reloaded by ID, or else
 * from each pointer's own DataRow. Edits are saved when an EditText loses focus or a check control
 * changes, then passed to optional caller listeners; lastView and selectedPosition hold focus and
 * selection across rows.
 */
package com.elveRel.Data;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class BHDArrayAdapter extends ArrayAdapter<DBPointer> {

    private final String OkayString = "Okay";
    private final String NotOkayString = "Not Okay";
    private LayoutInflater inflater;
    private onViewChangedListener viewChanged;
    public View.OnFocusChangeListener ofcl;
    public View.OnClickListener ocl;
    public View.OnLongClickListener olcl;
    public View.OnClickListener obcl;
    private OnRowCheckChangedListener checkChanged;
    private OnRowClickedListener rowClicked;
    private OnFormatCompleteListener formatListener;
    private OnButtonClickedListener btnClicked;
    public CompoundButton.OnCheckedChangeListener occl;
    private OnRowLongClickedListener longClicked;
    private beforeRowSaveListener beforeSave;
    private int layout;
    /**
     * Same list handed to the ArrayAdapter superclass; every holder position indexes into it, and
     * getCount reads its size directly.
     */
    public DBPointers data;
    /**
     * One entry per bound field, read in order by getView both to build each row's viewInfo list
     * and to fill its views.
     */
    private FieldMap[] maps;
    /**
     * Optional shared DBRow; when set, getView reloads it for each position and fills views from
     * it instead of from the pointer's own DataRow.
     */
    private DBRow row;
    /**
     * Holder whose EditText last gained focus or whose row was last clicked; the focus-loss save
     * only runs while it still equals the holder losing focus.
     */
    private viewHolder lastView;
    /**
     * Starts at 0, so a recycled view shown at position 0 is marked selected until a click moves
     * the selection.
     */
    private int selectedPosition;
    private boolean useColors = false;

    private int callingActivity = 0;

    @Override
    public int getCount() {
        int ret = 0;
        // A null data list yields a count of 0 instead of throwing.
        try {
            ret = data.size();
        } catch (NullPointerException ex) {

        }
        return ret;
    }

    public BHDArrayAdapter(Context context, int textViewResourceId, DBPointers data, DBRow row, FieldMap[] maps, boolean useColors) {
        super(context, textViewResourceId, data);
        this.ofcl = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                try {
                    viewHolder holder = (viewHolder) view.getTag();
                    // On gain, the holder becomes current and the focused field's whole text is
                    // selected, so typing replaces it.
                    if (hasFocus) {
                        //on focus
                        lastView = holder;
                        for (viewInfo info : holder.views) {

                            if (info.et != null) {
                                if (info.et == view) {
                                    info.et.selectAll();
                                }
                            }
                        }
                    } else {
                        // If lastView was moved or cleared meanwhile, by a row click or
                        // removeLastFocus, this focus loss saves nothing.
                        if (lastView != null && lastView == holder) {

                            //just lost focus!
                            //save values
                            if (holder != null) {
                                // Cleared before saving, so a second focus-loss event for the same
                                // holder finds no match and does not save twice.
                                lastView = null;
                                for (viewInfo info : holder.views) {
                                    if (info.et != null) {
                                        if (info.et == view) {
                                            try {
                                                // The before-save hook can veto; with no hook,
                                                // fireBeforeRowSave returns true. The saved row is
                                                // the pointer's DataRow at the holder's current
                                                // position, and viewChanged receives the EditText's
                                                // id in its position parameter.
                                                if (fireBeforeRowSave(info.et, BHDArrayAdapter.this.data.get(holder.position).row, holder.view)) {
                                                    saveRowValues(BHDArrayAdapter.this.data.get(holder.position).row, holder);
                                                    fireViewChangedListener(info.et.getId(), BHDArrayAdapter.this.data.get(holder.position).row, holder.view);
                                                }
                                            } catch (Exception ex) {
                                                String s = ex.getMessage();
                                            }

                                        }
                                    }
                                }
                            }


                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // Moves the selection to the clicked row: the previous holder loses its flag, the new one
        // gains it, and selectedPosition follows so getView can mark recycled views correctly.
        this.ocl = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                viewHolder holder = (viewHolder) view.getTag();
                if (holder != null) {
                    if (lastView != holder && lastView != null) {
                        lastView.isSelected = false;
                        holder.isSelected = true;
                        selectedPosition = holder.position;
                        if (useColors) {
                            lastView.arrow.setVisibility(View.INVISIBLE);
                            holder.arrow.setVisibility(View.VISIBLE);
                        }
                        lastView = holder;
                    } else {
                        lastView = holder;
                        lastView.isSelected = true;
                        selectedPosition = lastView.position;
                    }

                    fireRowClickedListener(holder.view, holder.position);

                }


            }
        };
        // Returns false, so the long click is reported as not consumed.
        this.olcl = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                viewHolder holder = (viewHolder) view.getTag();
                if (holder != null) {
                    fireLongClickListener(holder.view, holder.position);
                }
                return false;
            }
        };
        // Shared by all BUTTON views; the button itself is passed on so one listener can tell
        // apart several buttons in the same row.
        this.obcl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder holder = (viewHolder) view.getTag();
                if (holder != null) {
                    fireButtonClick(holder.position, view);
                }
            }
        };

        // Shared by every CHECK and TOGGLE view. The row is saved before anything else, so the
        // stored values are those typed before the change.
        this.occl = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                viewHolder holder = (viewHolder) compoundButton.getTag();
                if (holder != null) {
                    saveRowValues(BHDArrayAdapter.this.data.get(holder.position).row, holder);

                    // Checking locks the row: each EditText loses focus, is blanked and can no
                    // longer be focused or edited. Unchecking re-enables them but does not restore
                    // the blanked text.
                    if (b) {
                        compoundButton.setBackgroundColor(Color.GREEN);
                        for (viewInfo info : holder.views) {
                            if (info.et != null) {
                                info.et.clearFocus();
                                info.et.setText("");
                                info.et.setEnabled(false);
                                info.et.setFocusable(false);
                                info.et.setFocusableInTouchMode(false);
                                info.et.setClickable(false);
                            }

                        }
                    } else {
                        compoundButton.setBackgroundColor(Color.TRANSPARENT);
                        for (viewInfo info : holder.views) {
                            if (info.et != null) {
                                info.et.setEnabled(true);
                                info.et.setFocusable(true);
                                info.et.setFocusableInTouchMode(true);
                                info.et.setClickable(true);
                            }
                        }
                    }

                    // Fires only after the row is saved and its fields locked or unlocked.
                    fireCheckChanged(holder.position, b);

                }
            }
        };

        this.lastView = null;
        this.data = data;
        this.layout = textViewResourceId;
        this.maps = maps;
        this.inflater = LayoutInflater.from(context);
        this.row = row;
        this.useColors = useColors;
    }

    /**
     * Clears only the flag on lastView; selectedPosition is kept, so getView marks a recycled view
     * at that position selected again.
     */
    public void unSelect() {
        if (lastView != null) {
            lastView.isSelected = false;
        }
    }

    /**
     * Saves the row whose field most recently took focus, letting a caller store an edit whose
     * focus-loss save has not run yet.
     */
    public void updateLastEdit() {
        if (lastView != null) {
            saveRowValues(data.get(lastView.position).row, lastView);
        }

    }

    /**
     * With lastView null, the next focus loss finds no match and skips its save.
     */
    public void removeLastFocus() {
        this.lastView = null;
    }

    /**
     * Copies CheckBox and EditText values into the DataRow under each map's field name; toggles,
     * buttons and TEXT entries are not read. A checkbox stores 1 or 0. Text is parsed by the map's
     * field type, and a parse failure leaves that field as it was: an empty INTEGER field makes
     * parseInt throw, and nothing is written. A null row or holder does nothing.
     */
    public void saveRowValues(DataRow row, viewHolder holder) {

        if (row != null && holder != null) {
            for (viewInfo info : holder.views) {
                if (info.cb != null) {
                    try {
                        boolean checked = info.cb.isChecked();
                        int ret = checked ? 1 : 0;
                        row.putInteger(info.map.getFieldName(), ret);
                    } catch (Exception e) {}

                }

                if (info.et != null) {
                    String temp = info.et.getText().toString();

                    try {

                        switch (info.map.getFieldType()) {
                            case DOUBLE:
                                double d = GlobalMethods.doubleValueof(temp);
                                row.putDouble(info.map.getFieldName(), d);
                                break;
                            case INTEGER:
                                int i = Integer.parseInt(temp);
                                row.putInteger(info.map.getFieldName(), i);
                                break;
                            case STRING:
                                row.putString(info.map.getFieldName(), temp);
                                break;
                        }
                    } catch (Exception ex) {
                    }
                }
            }

        }
    }

    /**
     * Fills every mapped view from the DataRow; a null field is written as an empty string, so a
     * recycled view does not keep the previous row's value.
     */
    public void showValues(View view, DataRow row) {
        for (FieldMap map : maps) {
            if (row.isNull(map.getFieldName())) {
                map.setValue(view, "");
            } else {
                map.setField(view, row);
            }
        }
    }

    public void fireCheckChanged(int position, boolean isChecked) {
        if (checkChanged != null) {
            checkChanged.changed(position, isChecked);
        }
    }

    public void fireButtonClick(int position, View view) {
        if (btnClicked != null) {
            btnClicked.clicked(view, position);
        }
    }

    /**
     * With no listener set this reports true.
     */
    public boolean fireViewChangedListener(int position, DataRow row, View view) {
        if (viewChanged != null) {
            return viewChanged.viewChanged(position, row, view);
        }
        return true;
    }

    public void fireRowClickedListener(View view, int position) {
        if (rowClicked != null) {
            rowClicked.rowClicked(view, position);
        }

    }

    public void fireLongClickListener(View view, int position) {
        if (longClicked != null) {
            longClicked.rowLongClicked(view, position);
        }
    }

    /**
     * With no hook set, every save is allowed.
     */
    public boolean fireBeforeRowSave(EditText field, DataRow row, View view) {
        if (beforeSave != null) {
            return beforeSave.beforeSave(field, row, view);
        }
        return true;
    }

    public void setOnRowCheckChangedListener(OnRowCheckChangedListener listener) {
        checkChanged = listener;
    }

    public void setOnViewChangedListener(onViewChangedListener listener) {
        viewChanged = listener;
    }

    public void setOnRowClickedListener(OnRowClickedListener clickListener) {
        rowClicked = clickListener;
    }

    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        btnClicked = listener;

    }

    public void setOnRowLongClickedListener(OnRowLongClickedListener listener) {
        longClicked = listener;
    }

    public void setOnFormatListener(OnFormatCompleteListener listener) {
        formatListener = listener;
    }

    public void setBeforeRowSaveListener(beforeRowSaveListener listener) {
        beforeSave = listener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on every call, but it is replaced by the tagged one when
        // convertView is reused.
        viewHolder holder = new viewHolder();
        View v = null;
        DBPointer pointer = this.data.get(position);

        if (convertView == null) {
            v = inflater.inflate(layout, null);
            //Set up holder information
            v.setTag(holder);

            //Set up holder
            for (FieldMap map : maps) {
                // Each known map type gets its own viewInfo. EDIT, BUTTON, TOGGLE and CHECK
                // controls are found by the map's view id, tagged with the holder so the shared
                // listeners can find the row, and given the matching listener. A map of any other
                // type gets no entry.
                if (map.getViewType() == FieldMap.ViewType.EDIT) {
                    viewInfo info = new viewInfo();
                    info.map = map;
                    info.et = (EditText) v.findViewById(map.getViewId());
                    info.et.setTag(holder);
                    info.et.setOnFocusChangeListener(ofcl);
                    holder.views.add(info);
                }

                if (map.getViewType() == FieldMap.ViewType.BUTTON) {
                    viewInfo info = new viewInfo();
                    info.map = map;
                    info.btn = (Button) v.findViewById(map.getViewId());
                    info.btn.setTag(holder);
                    info.btn.setOnClickListener(obcl);
                    holder.views.add(info);
                }

                if (map.getViewType() == FieldMap.ViewType.TOGGLE) {
                    viewInfo info = new viewInfo();
                    info.map = map;
                    info.tb = (ToggleButton) v.findViewById(map.getViewId());
                    info.tb.setOnCheckedChangeListener(this.occl);
                    info.tb.setTag(holder);
                    holder.views.add(info);
                }

                if (map.getViewType() == FieldMap.ViewType.CHECK) {
                    viewInfo info = new viewInfo();
                    info.map = map;
                    info.cb = (CheckBox) v.findViewById(map.getViewId());
                    info.cb.setOnCheckedChangeListener(this.occl);
                    info.cb.setTag(holder);
                    holder.views.add(info);
                }

                // TEXT entries keep only the map; with no control set, saveRowValues and the focus
                // listener pass over them.
                if (map.getViewType() == FieldMap.ViewType.TEXT) {
                    viewInfo info = new viewInfo();
                    info.map = map;
                    holder.views.add(info);
                }
            }

            // Position is set here and again on each reuse, so the listeners act on the row
            // currently shown.
            holder.position = position;
            holder.view = v;
            holder.isSelected = false;
            // Row clicks and long clicks go through ocl and olcl, which read the same holder from
            // the tag.
            v.setOnClickListener(ocl);
            v.setOnLongClickListener(olcl);

        } else {
            //Get holder information back
            v = convertView;
            holder = (viewHolder) v.getTag();
            // The recycled holder is moved to the new position, and its selection flag is
            // recomputed from selectedPosition.
            holder.position = position;
            if (holder.position == this.selectedPosition) {
                holder.isSelected = true;
            } else {
                holder.isSelected = false;
                if (useColors) {
                    holder.arrow.setVisibility(View.INVISIBLE);
                }

            }
        }


        // Two binding modes: a shared DBRow reloaded by ID, or the pointer's own DataRow. If
        // neither is set, the view's content is left untouched.
        if (this.row != null) {
            //bind values from the database
            if (this.row.getID() == null || this.row.getID().compareTo(pointer.ID) != 0) {
                //IDs differ, load the pointed row
                this.row.readFromID(pointer.ID);
            }

            // Every map is filled straight from the DBRow, without the null check that showValues
            // applies.
            for (FieldMap map : this.maps) {
                map.setField(v, this.row);
            }
            // Exactly one of the two row arguments is non-null, which tells the listener which
            // mode filled the view.
            if (this.formatListener != null) {
                this.formatListener.complete(v, null, this.row);
            }
        } else if (pointer.row != null) {
            showValues(v, pointer.row);
            if (this.formatListener != null) {
                this.formatListener.complete(v, pointer.row, null);
            }
        }

        return v;
    }

    public void setActivity(int type) {
        this.callingActivity = type;
    }


    /**
     * Per-row state, stored as the tag of the row view and of each of its controls.
     */
    public class viewHolder {

        public View RowView;

        public View arrow;

        /**
         * Entries in maps order, one per map of a known view type.
         */
        public ArrayList<viewInfo> views;

        public View view;

        /**
         * Current list position; rewritten whenever the view is recycled.
         */
        public int position;

        /**
         * Set by row clicks, and by getView from selectedPosition.
         */
        public boolean isSelected;

        public viewHolder() {
            this.views = new ArrayList<viewInfo>();
        }
    }

    /**
     * Pairs a FieldMap with its control; at most one of the view fields is set, matching the map's
     * view type, and none is set for TEXT.
     */
    public class viewInfo {
        public EditText et;

        public CheckBox cb;

        public FieldMap map;

        public ToggleButton tb;

        public Button btn;

    }

    /**
     * Called after a focus-loss save; the first argument is the id of the saved EditText, and the
     * focus listener ignores the boolean result.
     */
    public interface onViewChangedListener {

        boolean viewChanged(int position, DataRow row, View view);

    }

    /**
     * Called by the check listener after the row has been saved.
     */
    public interface OnRowCheckChangedListener {

        void changed(int position, boolean isChecked);

    }

    public interface OnRowClickedListener {

        void rowClicked(View view, int position);

    }

    public interface OnRowLongClickedListener {
        void rowLongClicked(View view, int position);
    }

    /**
     * Exactly one of row and dbRow is non-null, depending on which source getView used.
     */
    public interface OnFormatCompleteListener {

        void complete(View view, DataRow row, DBRow dbRow);
    }

    public interface OnButtonClickedListener {
        void clicked(View view, int position);
    }

    /**
     * Returning false cancels both the save and the viewChanged call for that focus loss.
     */
    public interface beforeRowSaveListener {

        boolean beforeSave(EditText field, DataRow row, View view);

    }
}
