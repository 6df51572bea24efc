/*
 * Keeps a list of active rows and a list of removed rows that still need to be deleted in storage,
 * handing out negative temporary ids to rows added without one. Sorting and select return new
 * DataRows that share the same row objects, so an edit to a row in a sorted or filtered result
 * also changes it here. The deleted list is left out of those results.
 */
package com.elveRel.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DataRows {

    /**
     * Lowest id seen so far, never above 0. The next temporary id is one below it, so a temporary
     * id never repeats one already in use.
     */
    private long counter = 0;

    protected ArrayList<DataRow> active;
    protected ArrayList<DataRow> deleted;

    public DataRows() {
        active = new ArrayList<DataRow>();
        deleted = new ArrayList<DataRow>();
    }

    /**
     * An id of null or 0 gets counter minus one: the first such row gets -1, the next -2. A row
     * that arrives with its own negative id, such as -7, moves counter down to -7, so the next
     * temporary id is -8.
     */
    public void add(DataRow obj) {
        // Rows without an id get a negative temporary one
        if (obj.id == null || obj.id.longValue() == 0) {
            counter--;
            obj.id = counter;
        }

        if (obj.id != null && obj.id < counter) {
            counter = obj.id;
        }

        active.add(obj);
    }

    /**
     * Only rows with a non-negative id go to deleted, since a row with a temporary id has nothing
     * to delete in storage and is simply dropped.
     */
    public void delete(DataRow obj) {
        active.remove(obj);

        if (obj.id >= 0) {
            deleted.add(obj);
        }
    }

    public void clear() {
        active.clear();
        deleted.clear();
    }

    /**
     * Searches only the active rows in list order and returns null when no row matches; a deleted
     * row is never found.
     */
    public DataRow findByID(Long id) {
        for (int i = 0; i < active.size(); i++) {
            DataRow dObj = active.get(i);

            if (dObj.id.equals(id))
                return dObj;
        }

        return null;
    }

    public DataRow item(int i) {
        return active.get(i);
    }

    public int size() {
        return active.size();
    }

    public ArrayList<DataRow> getActive() {
        return active;
    }

    public ArrayList<DataRow> getDeleted() {
        return deleted;
    }

    public DataRows bMobilesortString(final String fName) {
        return this.bMobilesortString(fName, false);
    }

    /**
     * Rows keep the ids they got when added here, so copying them into the new list assigns no new
     * temporary ids. The comparison ignores case and treats a missing value as an empty string.
     */
    public DataRows bMobilesortString(final String fName, boolean inverted) {
        DataRows rVal = new DataRows();

        for (DataRow dr : active) {
            rVal.add(dr);
        }

        if (inverted) {
            Collections.sort(rVal.active, Collections.reverseOrder(new Comparator<DataRow>() {
                @Override
                public int compare(DataRow arg0, DataRow arg1) {
                    String fVal1 = arg0.getString(fName, "");
                    String fVal2 = arg1.getString(fName, "");

                    return fVal1.compareToIgnoreCase(fVal2);
                }
            }));
        } else {
            Collections.sort(rVal.active, new Comparator<DataRow>() {
                @Override
                public int compare(DataRow arg0, DataRow arg1) {
                    String fVal1 = arg0.getString(fName, "");
                    String fVal2 = arg1.getString(fName, "");

                    return fVal1.compareToIgnoreCase(fVal2);
                }
            });
        }

        return rVal;
    }

    public DataRows bMobilesort(final String fName) {
        return this.bMobilesort(fName, false);
    }

    /**
     * getDouble returns 0 for a missing or non-numeric value, so such rows sort as 0.
     * Collections.sort is stable, so rows with equal keys keep their current order.
     */
    public DataRows bMobilesort(final String fName, boolean inverted) {
        DataRows rVal = new DataRows();

        for (DataRow dr : active) {
            rVal.add(dr);
        }

        if (inverted) {
            Collections.sort(rVal.active, Collections.reverseOrder(new Comparator<DataRow>() {
                @Override
                public int compare(DataRow arg0, DataRow arg1) {
                    try {
                        Double fVal1 = arg0.getDouble(fName, 0);
                        Double fVal2 = arg1.getDouble(fName, 0);

                        return Double.compare(fVal1, fVal2);
                    } catch (Exception e) {
                        String fVal1 = arg0.getString(fName, "");
                        String fVal2 = arg1.getString(fName, "");

                        return fVal1.compareToIgnoreCase(fVal2);
                    }
                }
            }));
        } else {
            Collections.sort(rVal.active, new Comparator<DataRow>() {
                @Override
                public int compare(DataRow arg0, DataRow arg1) {
                    try {
                        Double fVal1 = arg0.getDouble(fName, 0);
                        Double fVal2 = arg1.getDouble(fName, 0);

                        return Double.compare(fVal1, fVal2);
                    } catch (Exception e) {
                        String fVal1 = arg0.getString(fName, "");
                        String fVal2 = arg1.getString(fName, "");

                        return fVal1.compareToIgnoreCase(fVal2);
                    }
                }
            });
        }

        return rVal;
    }

    /**
     * Same ordering as bMobilesort with inverted set to true.
     */
    public DataRows bMobilesortDesc(final String fName) {
        DataRows rVal = new DataRows();

        for (DataRow dr : active) {
            rVal.add(dr);
        }

        Collections.sort(rVal.active, Collections.reverseOrder(new Comparator<DataRow>() {
            @Override
            public int compare(DataRow arg0, DataRow arg1) {
                try {
                    Double fVal1 = arg0.getDouble(fName, 0);
                    Double fVal2 = arg1.getDouble(fName, 0);

                    return Double.compare(fVal1, fVal2);
                } catch (Exception e) {
                    String fVal1 = arg0.getString(fName, "");
                    String fVal2 = arg1.getString(fName, "");

                    return fVal1.compareToIgnoreCase(fVal2);
                }
            }
        }));
        return rVal;
    }

    public DataRows select(Filter filter) {
        return select(new Filter[] {filter});
    }

    /**
     * A row is kept only when every non-null filter accepts it, and checking stops at the first
     * filter that rejects it. An empty array, or one holding only nulls, selects every active row.
     */
    public DataRows select(Filter[] f) {
        DataRows rVal = new DataRows();

        for (DataRow row : active) {
            boolean found = true;

            for (Filter aF : f) {
                if (aF == null) {
                    continue;
                }

                if (!aF.compare(row)) {
                    found = false;
                    break;
                }
            }

            if (found) {
                rVal.add(row);
            }
        }

        return rVal;
    }

}
