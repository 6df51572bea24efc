/*
 * Holds one database record as two layers: originalValues is the baseline read from a cursor, and
 * currentValues holds pending edits or new-row values, which win over the baseline on every read.
 * The getters parse the stored strings into typed values and fall back to a default. The put
 * methods skip an edit that matches the baseline, so currentValues keeps only real changes.
 * Columns named in encryptable are passed through Encrypt.decrypt as they are read from a cursor.
 * getProviderValues merges both layers and the id for writing back, and FieldMap arrays move
 * values between views and the row.
 */
package com.elveRel.Data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataRow {

    /**
     * Baseline values keyed by column name; a null column from a cursor is left out rather than
     * stored as null.
     */
    protected HashMap<String, String> originalValues = new HashMap<String, String>();
    /**
     * Pending values; a key here hides the same key in originalValues, even when its value is
     * null.
     */
    protected ContentValues currentValues = new ContentValues();

    public String idFieldName;
    /**
     * Column names, matched case-insensitively, whose cursor values go through Encrypt.decrypt;
     * null or empty entries are ignored.
     */
    public String[] encryptable;
    /**
     * Stays null until read from the id column; DataRows gives a row without an id a negative
     * temporary one.
     */
    public Long id = null;
    public boolean isNewRow;

    public DataRow() {
        this(null);
    }

    public DataRow(String idFieldName) {
        this.idFieldName = idFieldName;
        encryptable = null;
        isNewRow = true;
    }

    /**
     * Tried in this order by getDate, so the first pattern that parses wins: patterns with a zone
     * suffix come before the plain ones, and those with milliseconds come before those without.
     */
    private static final String[] dateFormats = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss" };

    public void clear() {
        originalValues.clear();
        currentValues.clear();
        id = null;

        isNewRow = true;
    }

    /**
     * Rebuilds the baseline from the cursor's current row. The id column goes only to id, and null
     * columns are skipped, so isNull reports true for them later.
     */
    public void readFromCursor(Cursor data) {
        clear();
        isNewRow = false;

        for (int i = 0; i < data.getColumnCount(); i++) {
            String colName = data.getColumnName(i);

            if (idFieldName != null && idFieldName.equalsIgnoreCase(colName)) {
                id = data.getLong(i);
            } else if (!data.isNull(i)) {
                String val = data.getString(i);
                if (encryptable != null) {
                    for (String s : encryptable) {
                        if (s != null
                                && s.length() > 0
                                && s.compareToIgnoreCase(colName) == 0) {
                            val = Encrypt.decrypt(val);
                            break;
                        }
                    }

                }
                originalValues.put(colName, val);
            }
        }
    }

    /**
     * Merges a newer cursor row into currentValues. A row whose id is negative is treated as new
     * and takes every non-null column. Any other row records a column only when it differs,
     * ignoring case, from the value it sees now: an old "abc" against a new "ABC" is not recorded.
     * The id column is never overwritten.
     */
    public DataRow updateFromCursor(Cursor data) {
        if (id != null && id < 0) {
            isNewRow = true;
        }

        for (int i = 0; i < data.getColumnCount(); i++) {
            String colName = data.getColumnName(i);

            if (idFieldName != null && idFieldName.equalsIgnoreCase(colName)) {
                continue;
            }

            if (data.isNull(i)) {
                continue;
            }

            String newVal = data.getString(i);
            String oldVal = getString(colName, "");

            if (encryptable != null) {
                for (String s : encryptable) {
                    if (s != null && s.length() > 0
                            && s.compareToIgnoreCase(colName) == 0) {
                        newVal = Encrypt.decrypt(newVal);
                    }
                }
            }

            if (isNewRow) {
                currentValues.put(colName, newVal);
            } else {
                if (!oldVal.equalsIgnoreCase(newVal)) {
                    currentValues.put(colName, newVal);
                }
            }
        }

        return this;
    }

    /**
     * Loads the cursor row as an unsaved row. Values go into currentValues rather than the
     * baseline, so every column counts as changed; the id column still sets id.
     */
    public DataRow makeNewFromCursor(Cursor data) {
        clear();
        isNewRow = true;

        for (int i = 0; i < data.getColumnCount(); i++) {
            String colName = data.getColumnName(i);

            if (idFieldName != null && idFieldName.equalsIgnoreCase(colName)) {
                id = data.getLong(i);
                continue;
            }

            if (data.isNull(i)) {
                continue;
            }

            String newVal = data.getString(i);

            if (encryptable != null) {
                for (String s : encryptable) {
                    if (s != null && s.length() > 0
                            && s.compareToIgnoreCase(colName) == 0) {
                        newVal = Encrypt.decrypt(newVal);
                    }
                }
            }

            currentValues.put(colName, newVal);
        }

        return this;
    }

    public ContentValues getCurrentValues() {
        return currentValues;
    }

    /**
     * Starts from currentValues and then adds only those baseline keys that have no pending value,
     * so an edited column is written with its new value and an untouched one with its original.
     */
    public ContentValues getProviderValues() {
        ContentValues rval = new ContentValues();

        rval.putAll(currentValues);

        for (String key : originalValues.keySet()) {
            if (!rval.containsKey(key))
                rval.put(key, originalValues.get(key));
        }

        rval.put(idFieldName, id);

        return rval;
    }

    /**
     * Writes straight into the baseline, which changes the value a later put compares against
     * without recording a change.
     */
    public void changeHash(String key, String val) {
        originalValues.put(key, val);
    }

    /**
     * Each JSON member is read as a string and put into currentValues; a member that cannot be
     * read is skipped without stopping the loop.
     */
    public void parseFromJson(JSONObject data) {
        JSONArray array = data.names();
        if (array == null)
            return;
        for (int i = 0; i < array.length(); i++) {
            try {
                String colName = array.getString(i);

                currentValues.put(colName, data.getString(colName));
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Fills both layers, so the values form the baseline and are also marked as pending.
     */
    public void buildFromContentValues(ContentValues data) {
        try {
            for (String key : data.keySet()) {
                originalValues.put(key, data.getAsString(key));
            }

            currentValues.putAll(data);
        } catch (Exception e) {
            // Ignore
        }
    }

    public boolean isNullOrEmpty(String fieldname) {
        String val = getString(fieldname, null);

        if (val == null || val.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * The current layer decides first: a putNull makes the field null even when the baseline has a
     * value. A field in neither layer also counts as null.
     */
    public boolean isNull(String fieldname) {
        if (currentValues.containsKey(fieldname)) {
            return (currentValues.get(fieldname) == null);
        } else if (originalValues.containsKey(fieldname)) {
            return (originalValues.get(fieldname) == null);
        } else {
            return true;
        }
    }

    public String getString(String fieldname) {
        return getString(fieldname, null);
    }

    /**
     * Because isNull is checked first, a field that is missing or set to null returns def, not
     * null.
     */
    public String getString(String fieldname, String def) {
        if (isNull(fieldname))
            return def;

        if (currentValues.containsKey(fieldname))
            return currentValues.getAsString(fieldname);
        else if (originalValues.containsKey(fieldname))
            return originalValues.get(fieldname);
        else
            return def;
    }

    public Date getDate(String fieldname) {
        return getDate(fieldname, new Date());
    }

    /**
     * Tries each pattern in dateFormats. When a pattern fails, the value is read as epoch
     * milliseconds through getLong. For example, "1700000000000" matches no pattern, so getLong
     * gives 1700000000000. A result of zero or below, including a null field or text that matches
     * no pattern and is not a number, gives the current time, not def.
     */
    public Date getDate(String fieldname, Date def) {
        if (isNull(fieldname))
            return def;

        long val = 0;
        String strVal;
        if (currentValues.containsKey(fieldname)) {
            strVal = getString(fieldname);

            for (String format : dateFormats) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat(format);
                    val = fmt.parse(strVal).getTime();
                    break;
                } catch (Exception e) {
                    val = getLong(fieldname);
                }
            }
        } else {
            strVal = getString(fieldname);

            for (String format : dateFormats) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat(format);
                    val = fmt.parse(strVal).getTime();
                    break;
                } catch (Exception e) {
                    val = getLong(fieldname);
                }
            }
        }

        if (val > 0)
            return new Date(val);
        else
            return new Date();
    }

    /**
     * The current value is tried first and returned as soon as it parses; otherwise the baseline
     * branch runs, and any value that does not parse yields def.
     */
    public double getDouble(String fieldname, double def) {
        double rval;
        String strVal;
        if (currentValues.containsKey(fieldname)) {
            strVal = getString(fieldname);

            try {
                rval = GlobalMethods.parseDouble(strVal);
                return rval;
            } catch (Exception e) {
                rval = def;
            }
        }

        if (originalValues.containsKey(fieldname)) {
            strVal = getString(fieldname);

            try {
                rval = GlobalMethods.parseDouble(strVal);
            } catch (Exception e) {
                rval = def;
            }
        } else {
            rval = def;
        }

        return rval;
    }

    public double getDouble(String fieldname) {
        return getDouble(fieldname, 0D);
    }

    public long getLong(String fieldname) {
        return getLong(fieldname, 0);
    }

    /**
     * Long.parseLong rejects decimals, so "2.5" returns def. A null pending value also makes the
     * parse fail and returns def.
     */
    public long getLong(String fieldname, long def) {
        long rval;
        String strVal;

        if (currentValues.containsKey(fieldname)) {
            strVal = currentValues.getAsString(fieldname);

            try {
                rval = Long.parseLong(strVal);
            } catch (Exception e) {
                rval = def;
            }
        } else if (originalValues.containsKey(fieldname)) {
            strVal = getString(fieldname);

            try {
                rval = Long.parseLong(strVal);
            } catch (Exception e) {
                rval = def;
            }
        } else {
            rval = def;
        }

        return rval;
    }

    public byte[] getByteArray(String fieldname) {
        String data = getString(fieldname);

        if (data == null || data.length() <= 0) {
            return null;
        } else {
            // Decodes with NO_WRAP, the same flag putByteArray uses to encode.
            return Base64.decode(data, Base64.NO_WRAP);
        }
    }

    public int getInt(String fieldname) {
        return getInt(fieldname, 0);
    }

    /**
     * Same order as getDouble: a parsed current value is returned at once. Integer.parseInt
     * rejects anything outside the int range or with a decimal point, and def is returned instead.
     */
    public int getInt(String fieldname, int def) {
        int rval;
        String strVal;

        if (currentValues.containsKey(fieldname)) {
            strVal = getString(fieldname);

            try {
                rval = Integer.parseInt(strVal);
                return rval;
            } catch (Exception e) {
                String msg = e.getMessage();
                rval = def;
            }
        }

        if (originalValues.containsKey(fieldname)) {
            strVal = getString(fieldname);

            try {
                rval = Integer.parseInt(strVal);
            } catch (Exception e) {
                String msg = e.getMessage();
                rval = def;
            }
        } else {
            rval = def;
        }

        return rval;
    }

    /**
     * True only for a value that parses to exactly 1; "true", 2 or a missing field all give false.
     */
    public boolean getBoolean(String fieldname) {
        return (getInt(fieldname, 0) == 1);
    }

    /**
     * Only a field that has a baseline value and no pending edit is compared, so setting an
     * unchanged value does not mark the field dirty. Once a field is pending, each call overwrites
     * it.
     */
    public void putString(String fieldname, String value) {
        if ((!currentValues.containsKey(fieldname))
                && originalValues.containsKey(fieldname)) {
            String cur = getString(fieldname);

            if (cur == null && value == null)
                return;

            if (cur != null && value != null && cur.equals(value))
                return;
        }

        if (value == null) {
            currentValues.putNull(fieldname);
        } else {
            currentValues.put(fieldname, value);
        }
    }

    /**
     * The new value is stored as epoch milliseconds, which getDate reads back through its getLong
     * fallback when no pattern matches.
     */
    public void putDate(String fieldname, Date value) {
        if ((!currentValues.containsKey(fieldname))
                && originalValues.containsKey(fieldname)) {
            Date cur = getDate(fieldname);

            if (cur == null && value == null)
                return;

            if (cur != null && cur.equals(value))
                return;
        }

        if (value == null) {
            currentValues.putNull(fieldname);
        } else {
            currentValues.put(fieldname, value.getTime());
        }
    }

    /**
     * Null always becomes a pending null, even when the field has a baseline value.
     */
    public void putDouble(String fieldname, Double value) {
        if ((!currentValues.containsKey(fieldname))
                && originalValues.containsKey(fieldname)) {
            double cur = getDouble(fieldname);

            if (value != null && cur == value)
                return;
        }

        if (value == null) {
            currentValues.putNull(fieldname);
        } else {
            currentValues.put(fieldname, value);
        }

    }

    public void putLong(String fieldname, Long value) {
        if ((!currentValues.containsKey(fieldname))
                && originalValues.containsKey(fieldname)) {
            long cur = getLong(fieldname);

            if (value != null && cur == value)
                return;
        }

        if (value == null) {
            currentValues.putNull(fieldname);
        } else {
            currentValues.put(fieldname, value);
        }
    }

    /**
     * A null or empty array is stored as an empty string, which getByteArray turns back into null.
     */
    public void putByteArray(String fieldname, byte[] array) {
        if (array == null || array.length <= 0)
            putString(fieldname, "");
        else
            putString(fieldname, Base64.encodeToString(array, Base64.NO_WRAP));
    }

    public void putInteger(String fieldname, Integer value) {
        if ((!currentValues.containsKey(fieldname))
                && originalValues.containsKey(fieldname)) {
            int cur = getInt(fieldname);

            if (value != null && cur == value)
                return;
        }

        if (value == null) {
            currentValues.putNull(fieldname);
        } else {
            currentValues.put(fieldname, value);
        }
    }

    /**
     * Stored as 1 or 0 so getBoolean, which tests for exactly 1, can read it back.
     */
    public void putBoolean(String fieldname, boolean value) {
        if ((!currentValues.containsKey(fieldname))
                && originalValues.containsKey(fieldname)) {
            boolean cur = getBoolean(fieldname);

            if (cur == value)
                return;
        }

        currentValues.put(fieldname, (value ? 1 : 0));
    }

    /**
     * Each FieldMap writes this row's value into its view under parent.
     */
    public void showValues(View parent, FieldMap[] map) {
        for (FieldMap fmap : map) {
            fmap.setField(parent, this);
        }
    }

    public void putNull(String fieldname) {
        currentValues.putNull(fieldname);
    }

    /**
     * True when either layer has the key, even if its value is null.
     */
    public boolean hasColumn(String colname) {
        boolean rval = currentValues.containsKey(colname);

        if (rval)
            return rval;

        if (originalValues.containsKey(colname))
            return true;

        return rval;
    }

    /**
     * A field whose name matches the source row's id field also copies the source id. Each field
     * the source row holds is then copied as a string through putString, so values equal to this
     * row's baseline are not marked as changed.
     */
    public void cloneFromDataRow(DataRow item, String[] fields) {
        if (fields == null || fields.length == 0)
            return;

        for (String f : fields) {
            if (f.equalsIgnoreCase(item.idFieldName))
                putLong(f, item.id);

            if (item.hasColumn(f))
                putString(f, item.getString(f));
        }
    }

    /**
     * Each mapped view value is stored through the put method for its field type. A null view
     * value is skipped, and a CHECK view on an INTEGER field is stored as a boolean. A failed cast
     * or parse is caught and printed, so the remaining mappings are still saved.
     */
    public void saveValues(View parent, FieldMap[] map) {
        for (FieldMap fmap : map) {
            Object rval = fmap.getValue(parent);

            if (rval == null)
                continue;

            try {
                switch (fmap.getFieldType()) {
                case STRING:
                    String rval_s = (String) rval;
                    putString(fmap.getFieldName(), rval_s);
                    break;
                case DOUBLE:
                    double rval_d = GlobalMethods.doubleValueof(rval.toString());
                    putDouble(fmap.getFieldName(), rval_d);
                    break;
                case INTEGER:
                    if (fmap.getViewType() == FieldMap.ViewType.CHECK) {
                        boolean rval_b = (Boolean) rval;
                        putBoolean(fmap.getFieldName(), rval_b);
                    } else {
                        int rval_i = (Integer) rval;
                        putInteger(fmap.getFieldName(), rval_i);
                    }
                    break;

                case DATE:
                    Date rval_g = (Date) rval;
                    putDate(fmap.getFieldName(), rval_g);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Empty here; a subclass can override it.
     */
    public void beforeSave() {

    }

    /**
     * Returns true here; a subclass can override it.
     */
    public boolean updateLinked() {
        return true;
    }

    /**
     * Empty here; a subclass can override it.
     */
    public void deleteLinked() {

    }
}
