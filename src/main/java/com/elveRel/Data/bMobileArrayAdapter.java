/*
 * Binds a list of DBPointer records to row views built from one layout, using FieldMap entries to
 * choose which child views are shown and how their values are written back. getView inflates a row
 * once, gathers its edit, check, toggle and spinner children into a viewHolder, and stores that
 * holder as the tag of the root and of every control. It then fills the fields from the shared
 * DBRow when one was given, or else from the pointer's own DataRow. The shared focus, checked and
 * item-selected listeners find the holder's current position and call saveRowValues to write user
 * edits into pointer.row. lastFocus tracks the row whose edit text has focus, so its pending edits
 * can be flushed by updateLastEdit or before its view is recycled.
 */
package com.elveRel.Data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.elveRel.Keyboard.bMobileEditText;
import com.elveRel.Keyboard.bMobileKBLayout;

import java.util.ArrayList;

public class bMobileArrayAdapter extends ArrayAdapter<DBPointer>{
	
	/**
	 * Only edit texts created after this is set are attached to the keyboard; rows inflated
	 * earlier are not reattached.
	 */
	public bMobileKBLayout customKeyboard;

	private int layout;
	private DBPointers data;
	/**
	 * Shared read cursor; when it is non-null it takes priority over pointer.row, and getView
	 * rereads it only when its ID differs from the pointer's ID.
	 */
	private DBRow row;
	private FieldMap[] maps;
	private LayoutInflater inflater;
	private OnFormatListener listener;
	/**
	 * Holder of the row whose edit text last gained focus; it is cleared after a blur save or when
	 * that holder is recycled for another position.
	 */
	private viewHolder lastFocus;
	private OnRowClickedListener clickListener;
	private OnRowLongClickedListener longClickListener;
	private OnViewChangedListener ovcListener;

	public bMobileArrayAdapter(Context context, int layout, DBPointers data, DBRow row, FieldMap[] maps) {
		super(context, layout, data);
		this.row = row;
		this.layout = layout;
		this.maps = maps;
		this.data = data;
		this.listener = null;
		this.inflater = LayoutInflater.from(context);
		this.lastFocus = null;
		this.longClickListener = null;
		this.ovcListener = null;
	}

	/**
	 * Passing a null view makes saveRowValues write every control of the focused row, which
	 * captures text still being typed before the blur save has run.
	 */
	public void updateLastEdit() {
		if (this.lastFocus != null)  {
			this.saveRowValues(this.data.get(this.lastFocus.position), this.lastFocus, null);
		}
	}
	
	/**
	 * Returns 0 both for row 0 and when nothing has focus.
	 */
	public int getCurrentViewPosition() {
		if (this.lastFocus != null)
			return this.lastFocus.position;
		return 0;
	} 
	
	public void unfocusAll()  {
		if (this.lastFocus != null)  {
			this.lastFocus.view.clearFocus();
		}
	}

	/**
	 * Returns what the listener returns, or false when there is none.
	 */
	private boolean fireLongClickListener(int position)  {
		if (this.longClickListener != null)  {
			return this.longClickListener.longClicked(position);
		}
		return false;
	}
	
	private void fireClickListener(int position) {
		if (this.clickListener != null)  {
			this.clickListener.clicked(position);
		}
	}
	
	public void setOnRowClickedListener(OnRowClickedListener listener) {
		this.clickListener = listener;
	}
	
	public void setOnRowLongClickedListener(OnRowLongClickedListener listener) {
		this.longClickListener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View thisView = null;
		// A new holder is built on every call, but it is kept only when a view is inflated; a
		// recycled view's holder is taken from its tag instead.
		viewHolder holder = new viewHolder();
		
		DBPointer pointer = data.get(position);
		if (convertView == null ) {
			thisView = this.inflater.inflate(this.layout, null);
			// The tag on the root is how the click listeners and the recycling branch find the
			// row's holder.
			thisView.setTag(holder);
			// Only maps whose view visibility is VISIBLE have their child shown and registered;
			// controls of other maps are never saved back.
			for (FieldMap map : this.maps) {
				if (map.getViewVis() == View.VISIBLE) {
					if (map.getViewType() == FieldMap.ViewType.EDIT) {
						viewInfo vi = new viewInfo();
						vi.et = (bMobileEditText) thisView.findViewById(map.getViewId());
						if (this.customKeyboard != null) {
							vi.et.attachToKeyboard(this.customKeyboard);
						}
						
						thisView.findViewById(map.getViewId()).setVisibility(View.VISIBLE);
						
						vi.et.setSelectAllOnFocus(true);
						// Every control shares the row's holder as its tag, so the shared
						// listeners can reach the row position from whichever child fired.
						vi.et.setTag(holder);
						vi.et.setOnFocusChangeListener(this.ofcl);
						vi.map = map;
						holder.views.add(vi);
					}
					
					if (map.getViewType() == FieldMap.ViewType.CHECK) {
						viewInfo vi = new viewInfo();
						vi.cb = (CheckBox) thisView.findViewById(map.getViewId());
						thisView.findViewById(map.getViewId()).setVisibility(View.VISIBLE);
						vi.cb.setTag(holder);
						vi.cb.setOnCheckedChangeListener(this.occl);
						vi.map = map;
						holder.views.add(vi);
					}
					
					// TEXT maps are shown but store no control, so saveRowValues skips them and
					// they are only filled by setField.
					if (map.getViewType() == FieldMap.ViewType.TEXT) {
						viewInfo vi = new viewInfo();
						thisView.findViewById(map.getViewId()).setVisibility(View.VISIBLE);
						vi.map = map;
						holder.views.add(vi);
					}
					
					if (map.getViewType() == FieldMap.ViewType.TOGGLE) {
						viewInfo vi = new viewInfo();
						vi.tb = (ToggleButton) thisView.findViewById(map.getViewId());
						thisView.findViewById(map.getViewId()).setVisibility(View.VISIBLE);
						vi.tb.setTag(holder);
						vi.tb.setOnCheckedChangeListener(this.occl);
						vi.map = map;
						holder.views.add(vi);
					}			
					
					if (map.getViewType() == FieldMap.ViewType.SPINNER) {
						viewInfo vi = new viewInfo();
						vi.sp = (Spinner) thisView.findViewById(map.getViewId());
						thisView.findViewById(map.getViewId()).setVisibility(View.VISIBLE);
						vi.sp.setTag(holder);
						vi.sp.setOnItemSelectedListener(this.oisl);
						vi.map = map;
						holder.views.add(vi);
					}
				}
			}
			holder.position = position;
			holder.view = thisView;

			
			thisView.setOnClickListener(this.ocl);	
			thisView.setOnLongClickListener(this.olcl);
		} else  {
			thisView = convertView;
			holder = (viewHolder) thisView.getTag();
			if (holder.position != position)  {
				if (holder == this.lastFocus) {
					//the recycled view still holds edits of its previous row, save them first
					this.saveRowValues(this.data.get(holder.position), holder,  null);
					this.lastFocus = null;					
				}
				// From here on, listener callbacks from these controls write to the new position's
				// row.
				holder.position = position;
			}
		}

		// When both the shared DBRow and pointer.row are null, no field is set, and a recycled
		// view keeps the values of its previous row.
		if (this.row != null)  {
			// For example, two calls in a row for the same pointer ID skip readFromID on the
			// second call.
			if (this.row.getID() == null || this.row.getID().compareTo(pointer.ID) != 0) {
				this.row.readFromID(pointer.ID);
			} 
			for (FieldMap map : this.maps) {
				map.setField(thisView, this.row);
			}
			if (this.listener != null) {
				// The DataRow argument is null in this branch and the DBRow argument is null in
				// the other, which tells the listener which source was used.
				this.listener.formatComplete(thisView, null, this.row);
			} 
		} else if (pointer.row != null) {
			for (FieldMap map : this.maps) {
				map.setField(thisView, pointer.row);
			}
			if (this.listener != null) {
				this.listener.formatComplete(thisView, pointer.row, null);
			}
		}
		
		return thisView;
	} 
	
	
	public void setOnFormatListener(OnFormatListener listener) {
		this.listener = listener;
	}
	
	public void setOnViewChangedListener(OnViewChangedListener listener)  {
		this.ovcListener = listener;
	}
	
	/**
	 * With a null view every control is written; otherwise only the control that is the same
	 * object as view. Nothing is saved when pointer.row is null.
	 */
	private void saveRowValues(DBPointer pointer, viewHolder holder, View view)  {
		DataRow dRow = pointer.row;
		if (dRow != null && holder != null)  {
			for (viewInfo vi : holder.views) {
				if (vi.cb != null) {
					if (view == null || view == vi.cb) {
						boolean checked;
						try {
							checked = vi.cb.isChecked();
							// Checked state is stored as 1 or 0.
							dRow.putInteger(vi.map.getFieldName(), checked ? 1 : 0);
						} catch (Exception e) {}
					}
				}
				
				if (vi.sp != null) {
					if (view == null || view == vi.sp) {
						int selected;
						String selectedItem;
						
						try {
							selected = vi.sp.getSelectedItemPosition();
							
							// An INTEGER field stores the index, and any other type stores the
							// item text; choosing the third entry "Box" stores 2 or "Box".
							if (vi.map.getFieldType() == FieldMap.FieldType.INTEGER) {
								dRow.putInteger(vi.map.getFieldName(), selected);
							} else {
								// If there is no selected item, toString throws, the exception is
								// swallowed and the field is left unchanged.
								selectedItem = vi.sp.getSelectedItem().toString();
								dRow.putString(vi.map.getFieldName(), selectedItem);
							}
						} catch (Exception e) {}
					}
				}
				
				if (vi.tb != null) {
					if (view == null || view == vi.tb) {
						boolean checked;
						try {
							checked= vi.tb.isChecked();						
							dRow.putInteger(vi.map.getFieldName(), checked ? 1 : 0);
						} catch (Exception e) {}
					}
				}
				if (vi.et != null) {
					if (view == null || view == vi.et)  {
						String value = vi.et.getText().toString();
						try {
							// A parse failure, such as empty text in an INTEGER field, throws; the
							// field is left unchanged and the change listener is skipped. Field
							// types other than these three write nothing.
							switch (vi.map.getFieldType()) {
								case STRING: 
									dRow.putString(vi.map.getFieldName(), value);
									break;
								case DOUBLE: 
									double dNum = GlobalMethods.parseDouble(value);
									dRow.putDouble(vi.map.getFieldName(), dNum);
									break;
								case INTEGER:
									int iNum = Integer.parseInt(value);
									dRow.putInteger(vi.map.getFieldName(), iNum);
									break;
							}
							// Only single-view saves from an edit text reach the listener. A true
							// result rebinds the whole row from dRow, so fields the listener
							// recomputed appear at once.
							if (view != null && this.ovcListener != null)  {
								if (this.ovcListener.viewChanged(view, vi.map.getFieldName(), pointer))  {
									for (FieldMap map : this.maps) {
										map.setField(holder.view, dRow);
									}
									if (this.listener != null) {
										this.listener.formatComplete(holder.view, dRow, null);
									}
								}
							}
						} catch(Exception e) {}
							
					}
				} 
			}
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	/**
	 * Every row is reported enabled, so any row can be clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * On focus gain it records the row as lastFocus; on focus loss it saves only that edit text
	 * into its row and clears lastFocus.
	 */
	private View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			try  {
				viewHolder holder = (viewHolder)v.getTag();
				
				if (hasFocus ) {			
					lastFocus = holder;
					for (viewInfo vi : holder.views)  {
						if (vi.et != null )  {
							if(vi.et == v)  {
								vi.et.selectAll();
							}
						}
					}
				} else {
					//process transient values				
					if (holder != null)  {
						// holder.position is kept current during recycling, so a blur saves to the
						// row the view now shows.
						DBPointer pointer = (DBPointer)data.get(holder.position);
						saveRowValues(pointer, holder, v);
						lastFocus = null;
					}
				}
			} catch (Exception e) {}
		}
	};

	/**
	 * Shared by check boxes and toggle buttons; only the button that changed is saved.
	 */
	private CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			viewHolder holder = (viewHolder)buttonView.getTag();
			if (holder != null) {
				DBPointer pointer = (DBPointer)data.get(holder.position);
				saveRowValues(pointer, holder, buttonView);	
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener oisl = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner itself is parent here and carries the holder tag.
			viewHolder holder = (viewHolder)parent.getTag();
			if (holder != null) {
				DBPointer pointer = (DBPointer)data.get(holder.position);
				saveRowValues(pointer, holder, parent);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private View.OnClickListener ocl = new View.OnClickListener() {
		
		@Override
		public void onClick(View view)  {
			try {
				viewHolder holder = (viewHolder)view.getTag();
				if (holder != null) {
					//OK, we have position...
					fireClickListener(holder.position);
				}
			} catch (Exception e) {}
		}
	};
	
	/**
	 * Returns the listener's result, so true consumes the long click; it returns false when there
	 * is no holder or listener.
	 */
	private View.OnLongClickListener olcl = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			try {
				viewHolder holder = (viewHolder)view.getTag();
				if (holder != null)  {
					//OK, we have position
					return fireLongClickListener(holder.position);
				}
			} catch (Exception e) {}
			return false;
		}
	};
	
	/**
	 * One registered child and its map; for edit, check, toggle and spinner maps exactly one
	 * control field is set, and none is set for TEXT.
	 */
	class viewInfo {
		public FieldMap map;
		public bMobileEditText et;
		public CheckBox cb;
		public ToggleButton tb;
		public Spinner sp;
	}
	
	/**
	 * Per-view state: the root view, the position it is currently bound to, and its registered
	 * controls.
	 */
	class viewHolder  {
		public View view;
		public int position;
		public boolean isSelected = false;
		public ArrayList<viewInfo> views = new ArrayList<viewInfo>();
	}
	
	public interface OnRowClickedListener  {
		public void clicked(int position);
	}
	
	public interface OnRowLongClickedListener  {
		public boolean longClicked(int position);
	}
	
	public interface OnFormatListener {
		public void formatComplete(View view, DataRow dRow, DBRow dbRow);
	}
	
	/**
	 * Returning true asks the adapter to refresh the whole row from its DataRow.
	 */
	public interface OnViewChangedListener {
		public boolean viewChanged(View view, String fieldName, DBPointer pointer);
	}
}
