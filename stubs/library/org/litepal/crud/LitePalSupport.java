/*
 * Stand-in for LitePal's model base class (org.litepal.crud.LitePalSupport): save, saveOrUpdate and
 * delete of one row, by its "id" field. See org.litepal.LitePal.
 */
package org.litepal.crud;

import org.litepal.LitePal;

import java.lang.reflect.Field;

public abstract class LitePalSupport {

    /** Inserts the row, or updates it when it has an id. */
    public boolean save() {
        long id = getId();
        if (id > 0) {
            return LitePal.db(getClass()).update(LitePal.table(getClass()), LitePal.values(this),
                    "id = ?", new String[]{String.valueOf(id)}) > 0;
        }
        long rowId = LitePal.db(getClass()).insert(LitePal.table(getClass()), null, LitePal.values(this));
        setId(rowId);
        return rowId > 0;
    }

    /** Updates the rows that match the conditions, or inserts this one when none does. */
    public boolean saveOrUpdate(String... conditions) {
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        int updated = LitePal.db(getClass()).update(LitePal.table(getClass()), LitePal.values(this), conditions[0], args);
        return updated > 0 || save();
    }

    public int delete() {
        long id = getId();
        if (id <= 0) {
            return 0;
        }
        int deleted = LitePal.db(getClass()).delete(LitePal.table(getClass()), "id = ?", new String[]{String.valueOf(id)});
        setId(0);
        return deleted;
    }

    private Field idField() throws NoSuchFieldException {
        Field f = getClass().getDeclaredField("id");
        f.setAccessible(true);
        return f;
    }

    private long getId() {
        try {
            return ((Number) idField().get(this)).longValue();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setId(long id) {
        try {
            idField().set(this, (int) id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
