/*
 * Stand-in for the LitePal library (org.litepal), which no registry here serves: only the members
 * that this app calls, over Android's SQLite. Each model's table is made from its fields on first
 * use; conditions are "column = ? and ..." with their values as parameters.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {
    private static Context context;
    private static SQLiteDatabase database;
    private static final Set<String> tables = new HashSet<>();

    /**
     * This stub's initialize also closes the open database and forgets which tables it made, while
     * LitePal's initialize only keeps the context.
     */
    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
        if (database != null) {
            database.close();
        }
        database = null;
        tables.clear();
    }

    public static Query where(String... conditions) {
        return new Query(conditions);
    }

    public static int deleteAll(Class<?> model, String... conditions) {
        Query query = where(conditions);
        return db(model).delete(table(model), query.clause, query.args);
    }

    public static class Query {
        final String clause;
        final String[] args;

        Query(String[] conditions) {
            clause = conditions.length == 0 ? null : conditions[0];
            args = conditions.length <= 1 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
        }

        public <T> List<T> find(Class<T> model) {
            List<T> result = new ArrayList<>();
            try (Cursor c = db(model).query(table(model), null, clause, args, null, null, "id")) {
                while (c.moveToNext()) {
                    T row = model.getDeclaredConstructor().newInstance();
                    for (Field f : fields(model)) {
                        int i = c.getColumnIndexOrThrow(f.getName());
                        Class<?> t = f.getType();
                        if (t == String.class) f.set(row, c.getString(i));
                        else if (t == boolean.class) f.set(row, c.getInt(i) != 0);
                        else if (t == long.class) f.set(row, c.getLong(i));
                        else f.set(row, c.getInt(i));
                    }
                    result.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }
    }

    /** The model's table: its simple name, lower case. */
    public static String table(Class<?> model) {
        return model.getSimpleName().toLowerCase();
    }

    /** The stored fields: every non-static field of the model, "id" first. */
    public static List<Field> fields(Class<?> model) {
        List<Field> fields = new ArrayList<>();
        for (Field f : model.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.getName().equals("id")) fields.add(0, f);
            else fields.add(f);
        }
        return fields;
    }

    public static ContentValues values(Object row) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(row.getClass())) {
                if (f.getName().equals("id")) continue;
                // Quoted, since a field may be named like an SQL word ("order").
                String column = "\"" + f.getName() + "\"";
                Object v = f.get(row);
                if (v instanceof Boolean) values.put(column, (Boolean) v ? 1 : 0);
                else if (v instanceof Number) values.put(column, ((Number) v).longValue());
                else values.put(column, (String) v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public static synchronized SQLiteDatabase db(Class<?> model) {
        if (database == null) {
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        String table = table(model);
        // This stub creates a table from the model's fields on its first use, rather than from the
        // mapping LitePal reads from litepal.xml.
        if (tables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(model)) {
                if (f.getName().equals("id")) continue;
                sql.append(", \"").append(f.getName()).append("\" ").append(f.getType() == String.class ? "TEXT" : "INTEGER");
            }
            database.execSQL(sql.append(")").toString());
        }
        return database;
    }
}
